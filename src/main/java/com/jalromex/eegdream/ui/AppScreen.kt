/*
 * Builds the single top-level screen from AppViewModel's one state flow. Every part reads the same
 * collected AppUiState snapshot, and each user action goes back as a call on the view model, which
 * emits a new state and so recomposes this tree. The bottom bar switches AppSection. The column
 * shows the connection bar, an optional error card and the selected section's screen. The two
 * dialogs are drawn after the Scaffold so they sit above it. Connecting and opening the picker
 * come in as callbacks from the caller rather than as view-model calls.
 */
package com.jalromex.eegdream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The whole app on one screen: the connection bar and the current error above the selected
 * section, the sections in the bottom bar, and the device picker and brain-music dialogs on top.
 */
@Composable
fun AppScreen(
    viewModel: AppViewModel,
    onConnect: () -> Unit,
    onOpenDevicePicker: () -> Unit,
    onExit: () -> Unit,
) {
    // collectAsState recomposes the screen on every new state, and the delegate always reads the
    // latest snapshot.
    val state by viewModel.state.collectAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                // There is one item per AppSection entry, in declaration order. An item is
                // selected when it equals state.section, and a tap only asks the view model to
                // switch.
                AppSection.entries.forEach { section ->
                    NavigationBarItem(
                        selected = state.section == section,
                        onClick = { viewModel.selectSection(section) },
                        icon = {},
                        label = { Text(section.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ConnectionBar(state, onConnect, onOpenDevicePicker)
            // The card exists only while errorMessage is non-null, and its button hands dismissal
            // to clearError.
            state.errorMessage?.let { message ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the message the leftover width, which keeps the button
                        // at the right end however long the text is.
                        Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = viewModel::clearError) { Text("知道了") }
                    }
                }
            }
            // Exactly one section screen is drawn, chosen by state.section.
            when (state.section) {
                AppSection.HOME -> HomeScreen(state, viewModel) { summary ->
                    // Opens the session in the diary: its section, its day, then the session itself.
                    viewModel.selectSection(AppSection.DIARY)
                    // The day is derived with the same localDate that DiaryScreen filters by, so
                    // going back from the detail lists the day that holds this session.
                    viewModel.selectDate(localDate(summary.startUtcMillis))
                    viewModel.selectSession(summary.id)
                }
                AppSection.DIARY -> DiaryScreen(state, viewModel)
                AppSection.PROFILE -> ProfileScreen(state.nickname, viewModel::setNickname, onExit)
            }
        }
    }
    // The picker is drawn after the Scaffold so it overlays the screen, and it stays up for as
    // long as showDevicePicker is true.
    if (state.showDevicePicker) DevicePickerDialog(state, viewModel)
    // The dialog shows both while generation runs and once an output file exists. Both a tap
    // outside and the content's own close action go through dismissDreamSoundscape.
    if (state.dreamSoundscape.isGenerating || state.dreamSoundscape.outputUri != null) {
        Dialog(onDismissRequest = viewModel::dismissDreamSoundscape) {
            Surface(shape = MaterialTheme.shapes.large) {
                // The content object is built anew on each recomposition and drawn by calling its
                // Content().
                DreamSoundscapeDialogContent(state.dreamSoundscape, viewModel::dismissDreamSoundscape).Content()
            }
        }
    }
}
