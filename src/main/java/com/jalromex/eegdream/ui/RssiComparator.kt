/*
 * Breaks ties left by a wrapped comparator by signal strength, strongest rssi first; a missing
 * rssi counts as Int.MIN_VALUE, so those devices sort after devices with a reading.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo

internal class RssiComparator(private val previous: Comparator<TgamDeviceInfo>) : Comparator<TgamDeviceInfo> {
    override fun compare(a: TgamDeviceInfo, b: TgamDeviceInfo): Int {
        val previousOrder = previous.compare(a, b)
        if (previousOrder != 0) return previousOrder
        return compareValues(
            b.rssi ?: Int.MIN_VALUE,
            a.rssi ?: Int.MIN_VALUE,
        )
    }
}
