package com.jalromex.eegdream.eeg.ads1299

import kotlin.math.sqrt

/**
 * Follows the alpha peak (8–12 Hz) of the last second at every packet and asks for a stimulus when
 * it clearly stands above its recent level: large enough, a real share of the signal, and several
 * times the slow running baseline; then waits out a refractory period.
 */
class AlphaClosedLoopProcessor {
    private val filter = DcBlocker()
    private val window = ArrayDeque<Double>()
    private var baselinePower = Double.NaN
    private var lastEventUtcMillis: Long? = null

    fun accept(packet: Ads1299Packet, receivedAtUtcMillis: Long, leadOff: Boolean?): List<AlphaStimulusEvent> {
        // Lead-off input is meaningless, so the window starts afresh once contact is back.
        if (leadOff == true) {
            filter.reset()
            window.clear()
            return emptyList()
        }
        packet.samples.forEach { raw ->
            window.addLast(filter.next(raw * Ads1299SignalProcessor.MICROVOLTS_PER_COUNT))
            if (window.size > WINDOW_SAMPLES) window.removeFirst()
        }
        if (window.size < WINDOW_SAMPLES) return emptyList()

        val signal = window.toDoubleArray()
        val powers = hannPowers(signal, ALPHA_FREQUENCIES_HZ)
        val peakIndex = powers.indices.maxBy { powers[it] }
        val peakPower = powers[peakIndex]
        val mean = signal.average()
        val variance = signal.sumOf { (it - mean) * (it - mean) } / signal.size
        val baseline = baselinePower
        baselinePower = if (baseline.isNaN()) peakPower else baseline + (peakPower - baseline) * BASELINE_WEIGHT
        if (baseline.isNaN()) return emptyList()

        val burst = sqrt(2.0 * peakPower) >= MIN_ALPHA_AMPLITUDE_MICROVOLTS &&
            peakPower >= MIN_ALPHA_SHARE * variance &&
            peakPower >= BURST_RATIO * baseline
        val last = lastEventUtcMillis
        if (!burst || last != null && receivedAtUtcMillis - last < REFRACTORY_MILLIS) return emptyList()
        lastEventUtcMillis = receivedAtUtcMillis
        return listOf(AlphaStimulusEvent(receivedAtUtcMillis, ALPHA_FREQUENCIES_HZ[peakIndex]))
    }

    fun reset() {
        filter.reset()
        window.clear()
        baselinePower = Double.NaN
        lastEventUtcMillis = null
    }

    private companion object {
        const val WINDOW_SAMPLES = Ads1299SignalProcessor.SAMPLE_RATE_HZ
        val ALPHA_FREQUENCIES_HZ = List(17) { 8.0 + it * 0.25 }
        /**
         * Per packet (20 ms), so the baseline follows about the last 5 s.
         */
        const val BASELINE_WEIGHT = 0.004
        const val BURST_RATIO = 2.0
        const val MIN_ALPHA_SHARE = 0.3
        const val MIN_ALPHA_AMPLITUDE_MICROVOLTS = 5.0
        const val REFRACTORY_MILLIS = 1_500L
    }
}
