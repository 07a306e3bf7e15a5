/*
 * Reads and writes one RememberedTgamConnection; load's result is nullable.
 */
package com.jalromex.eegdream.eeg.bluetooth

interface TgamConnectionStore {
    fun load(): RememberedTgamConnection?

    fun save(connection: RememberedTgamConnection)
}
