/*
 * Tests AlphaClosedLoopProcessor on a quiet background followed by a 10.5 Hz burst, checking when
 * events fire, the frequency they report and their spacing. It also checks that flat input or a
 * lead-off flag suppresses all events. Packets are numbered 20 ms apart from zero, so event times
 * line up with signal time.
 */
package com.jalromex.eegdream.eeg.ads1299

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlphaClosedLoopProcessorTest {
    private fun events(packets: List<Ads1299Packet>, leadOff: Boolean? = null) =
        AlphaClosedLoopProcessor().let { processor ->
            packets.flatMapIndexed { i, packet -> processor.accept(packet, i * 20L, leadOff) }
        }

    /**
     * 4 s of ±4 µV noise, then 3 s of a 25 µV 10.5 Hz sine over the same noise, starting at 4 s.
     * Seed 11 makes it repeatable.
     */
    private fun backgroundThenBurst(): List<Ads1299Packet> {
        val random = Random(11)
        val burst = sine(10.5, 25.0)
        return packets(4.0) { random.nextDouble(-4.0, 4.0) } +
            packets(3.0, startSecond = 4.0) { t -> burst(t) + random.nextDouble(-4.0, 4.0) }
    }

    @Test
    fun `an alpha burst above the background gives events at its frequency, spaced by the refractory period`() {
        val events = events(backgroundThenBurst())

        assertTrue(events.isNotEmpty())
        // The first event lands within 600 ms of the burst's onset at 4,000 ms.
        assertTrue(events.first().timestampUtcMillis in 4_000L..4_600L)
        events.forEach { assertEquals(10.5, it.alphaFrequencyHz, 0.3) }
        // Consecutive events are at least 1,500 ms apart.
        assertTrue(events.zipWithNext().all { (a, b) -> b.timestampUtcMillis - a.timestampUtcMillis >= 1_500L })
    }

    @Test
    fun `a flat signal or lead-off gives no event`() {
        assertEquals(emptyList<AlphaStimulusEvent>(), events(packets(6.0) { 2_000.0 }))
        // The same burst with lead-off flagged gives nothing.
        assertEquals(emptyList<AlphaStimulusEvent>(), events(backgroundThenBurst(), leadOff = true))
    }
}
