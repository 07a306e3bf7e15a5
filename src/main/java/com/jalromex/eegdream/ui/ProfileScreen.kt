/*
 * Shows an editable nickname field with a save button and an exit button. Typing changes only a
 * local draft. The draft reaches the caller only when the save button passes it to onSaveNickname,
 * and the exit button calls onExit directly.
 */
package com.jalromex.eegdream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The nickname with its save control, and the app's exit. */
@Composable
fun ProfileScreen(nickname: String, onSaveNickname: (String) -> Unit, onExit: () -> Unit) {
    // The remember key is the incoming nickname, so when the caller passes a new value the draft
    // restarts from it and any unsaved typing is dropped.
    var draft by remember(nickname) { mutableStateOf(nickname) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("昵称") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The draft is passed on exactly as typed; nothing here trims it or rejects a blank value.
        Button(onClick = { onSaveNickname(draft) }) { Text("保存昵称") }
        OutlinedButton(onClick = onExit) { Text("退出应用") }
    }
}
