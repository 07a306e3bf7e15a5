/*
 * Builds the app's single dependency graph from the Application context on first access and keeps
 * it for the life of the process. The Bluetooth TGAM data source gets a BLE transport, a
 * connection store and the same foreground controller that the graph exposes. Audio, soundscape
 * and the Room-backed repository each receive the application context or its database.
 */
package com.jalromex.eegdream

import android.app.Application
import com.jalromex.eegdream.audio.PhoneSpeakerAudioController
import com.jalromex.eegdream.data.DreamDatabase
import com.jalromex.eegdream.data.RoomDreamRepository
import com.jalromex.eegdream.eeg.bluetooth.AndroidBleTgamTransport
import com.jalromex.eegdream.eeg.bluetooth.AndroidCollectionForegroundController
import com.jalromex.eegdream.eeg.bluetooth.AndroidTgamConnectionStore
import com.jalromex.eegdream.eeg.bluetooth.DefaultBluetoothTgamDataSource
import com.jalromex.eegdream.soundscape.LocalDreamSoundscapeGenerator

class DreamApplication : Application() {
    /**
     * Kotlin's lazy synchronizes by default, so concurrent first reads still build the graph only
     * once, and nothing is built until some code reads graph.
     */
    val graph: AppGraph by lazy {
        // Created once and passed to both the data source and the graph field, so both references
        // point at the same controller.
        val foreground = AndroidCollectionForegroundController(this)
        AppGraph(
            tgamSource = DefaultBluetoothTgamDataSource(
                AndroidBleTgamTransport(this),
                foreground,
                AndroidTgamConnectionStore(this),
            ),
            collectionForegroundController = foreground,
            audioController = PhoneSpeakerAudioController(this),
            dreamSoundscapeGenerator = LocalDreamSoundscapeGenerator(this),
            repository = RoomDreamRepository(DreamDatabase.get(this)),
        )
    }
}
