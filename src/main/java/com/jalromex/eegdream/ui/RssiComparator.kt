package com.jalromex.eegdream.ui

import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo

internal class RssiComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousOrder = previous.compare(a, b)
        if (previousOrder != 0) return previousOrder
        // Ties only: stronger rssi first, and a null rssi counts as Int.MIN_VALUE, so it sorts
        // last.
        return compareValues(
            (b as TgamDeviceInfo).rssi ?: Int.MIN_VALUE,
            (a as TgamDeviceInfo).rssi ?: Int.MIN_VALUE,
        )
    }
}
