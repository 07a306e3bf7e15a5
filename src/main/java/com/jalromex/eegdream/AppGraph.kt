/*
 * Bundles the app's long-lived collaborators into one immutable value so they can be built once
 * and handed around together.
 */
package com.jalromex.eegdream

import com.jalromex.eegdream.audio.AudioController
import com.jalromex.eegdream.data.RoomDreamRepository
import com.jalromex.eegdream.eeg.bluetooth.AndroidCollectionForegroundController
import com.jalromex.eegdream.eeg.bluetooth.DefaultBluetoothTgamDataSource
import com.jalromex.eegdream.soundscape.DreamSoundscapeGenerator

/**
 * As a data class, two graphs are equal when all five references are equal, and copy() can replace
 * one collaborator while keeping the others.
 */
data class AppGraph(
    val tgamSource: DefaultBluetoothTgamDataSource,
    val collectionForegroundController: AndroidCollectionForegroundController,
    val audioController: AudioController,
    val dreamSoundscapeGenerator: DreamSoundscapeGenerator,
    val repository: RoomDreamRepository,
)
