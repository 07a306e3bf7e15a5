package com.jalromex.eegdream.ui

import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo

internal class DiscoveredNowComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousOrder = previous.compare(a, b)
        if (previousOrder != 0) return previousOrder
        // Ties only: arguments swapped so the larger discoveredNow sorts first; a
        // non-TgamDeviceInfo item throws on the cast.
        return compareValues(
            (b as TgamDeviceInfo).discoveredNow,
            (a as TgamDeviceInfo).discoveredNow,
        )
    }
}
