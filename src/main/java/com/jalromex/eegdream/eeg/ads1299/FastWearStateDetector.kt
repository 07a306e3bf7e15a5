package com.jalromex.eegdream.eeg.ads1299

import kotlin.math.abs

/**
 * Worn or not, packet by packet. The firmware's lead-off status decides at once when known.
 * Otherwise the last few packets must look like skin contact (not railed, not flat); a decided
 * state flips only after SWITCH_PACKETS packets in a row say otherwise.
 */
class FastWearStateDetector {
    private val recent = ArrayDeque<Int>()
    private var worn: Boolean? = null
    private var contraryPackets = 0

    fun accept(packet: Ads1299Packet, leadOff: Boolean?): Boolean {
        packet.samples.forEach { raw ->
            recent.addLast(raw)
            if (recent.size > RECENT_SAMPLES) recent.removeFirst()
        }
        val current = worn
        val looksWorn = leadOff?.not() ?: looksLikeContact()
        if (leadOff != null || current == null || looksWorn == current) {
            contraryPackets = 0
            worn = looksWorn
        } else if (++contraryPackets >= SWITCH_PACKETS) {
            contraryPackets = 0
            worn = looksWorn
        }
        return worn ?: false
    }

    /**
     * With [preserveState] the last decision stays (across a reconnect) until packets overturn it.
     */
    fun reset(preserveState: Boolean) {
        recent.clear()
        contraryPackets = 0
        if (!preserveState) worn = null
    }

    private fun looksLikeContact(): Boolean {
        if (recent.isEmpty()) return false
        if (recent.any { abs(it) >= Ads1299SignalProcessor.RAILED_COUNTS }) return false
        return recent.max() - recent.min() >= FLAT_RANGE_COUNTS
    }

    private companion object {
        /**
         * The last 5 packets, 100 ms.
         */
        const val RECENT_SAMPLES = 25
        const val SWITCH_PACKETS = 3
        /**
         * Under about 1 µV peak to peak in 100 ms the input is taken as flat.
         */
        val FLAT_RANGE_COUNTS = (1.0 / Ads1299SignalProcessor.MICROVOLTS_PER_COUNT).toInt()
    }
}
