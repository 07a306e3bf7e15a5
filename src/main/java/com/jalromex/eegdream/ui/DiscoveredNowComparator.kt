/*
 * Refines a wrapped comparator: its order wins, and only its ties fall through to the
 * discoveredNow comparison, so comparators can be chained by passing one as previous.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.eeg.bluetooth.TgamDeviceInfo

internal class DiscoveredNowComparator(private val previous: Comparator<TgamDeviceInfo>) : Comparator<TgamDeviceInfo> {
    override fun compare(a: TgamDeviceInfo, b: TgamDeviceInfo): Int {
        val previousOrder = previous.compare(a, b)
        if (previousOrder != 0) return previousOrder
        // Ties only: arguments swapped so the larger discoveredNow sorts first.
        return compareValues(
            b.discoveredNow,
            a.discoveredNow,
        )
    }
}
