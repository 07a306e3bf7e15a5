package com.jalromex.eegdream.eeg.bluetooth

/**
 * Default store that remembers nothing: load always returns null and save is dropped.
 */
object NoOpTgamConnectionStore : TgamConnectionStore {
    override fun load(): RememberedTgamConnection? = null
    override fun save(connection: RememberedTgamConnection) = Unit
}
