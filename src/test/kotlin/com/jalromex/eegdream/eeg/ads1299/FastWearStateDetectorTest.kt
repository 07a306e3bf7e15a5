/*
 * Tests FastWearStateDetector's per-packet worn decision. A firmware lead-off flag decides at
 * once. Without one, the detector votes over recent packets, which the tests fill with a 10 Hz
 * rhythm, a flat line or railed samples. reset can either keep the last decision or clear it.
 */
package com.jalromex.eegdream.eeg.ads1299

import org.junit.Assert.assertEquals
import org.junit.Test

class FastWearStateDetectorTest {
    /**
     * 50 packets each, one second of a 20 µV 10 Hz rhythm and of a constant level.
     */
    private val eeg = packets(1.0, microvolts = sine(10.0, 20.0))
    private val flat = packets(1.0) { 1_000.0 }

    private fun FastWearStateDetector.decisions(packets: List<Ads1299Packet>, leadOff: Boolean? = null) =
        packets.map { accept(it, leadOff) }

    @Test
    fun `firmware lead-off decides at once`() {
        val detector = FastWearStateDetector()
        // A given lead-off flag wins over the signal: flat input counts as worn when the flag is
        // false, and the rhythm counts as not worn when it is true.
        assertEquals(listOf(true), detector.decisions(flat.take(1), leadOff = false))
        assertEquals(listOf(false), detector.decisions(eeg.take(1), leadOff = true))
    }

    @Test
    fun `without lead-off status, skin-like signal is worn and flat or railed input turns it off within a few packets`() {
        val detector = FastWearStateDetector()
        assertEquals(true, detector.accept(eeg[0], null))
        // Flat packets must fill the 5-packet history, then outvote the worn state 3 times.
        assertEquals(List(6) { true } + List(4) { false }, detector.decisions(flat.take(10)))

        // Ten rhythm packets bring the detector back to the worn state before the railed check.
        detector.decisions(eeg.take(10))
        val railed = eeg[0].copy(samples = IntArray(5) { -0x800000 })
        // Railed packets turn the state off on the third packet, faster than the seven that flat
        // input needed.
        assertEquals(listOf(true, true, false), detector.decisions(List(3) { railed }))
    }

    @Test
    fun `a reconnect keeps the last state only when asked`() {
        val detector = FastWearStateDetector()
        detector.decisions(eeg.take(5))
        detector.reset(preserveState = true)
        // With the state kept, the worn decision survives two flat packets and turns off on the
        // third.
        assertEquals(listOf(true, true, false), detector.decisions(flat.take(3)))

        detector.reset(preserveState = false)
        // A full reset starts from not worn, so the first flat packet already reads false.
        assertEquals(listOf(false), detector.decisions(flat.take(1)))
    }
}
