/*
 * Turns raw notification bytes into Ads1299Packet values with timestamps derived from sequence
 * numbers. feed appends bytes to a shared queue, scans for header-aligned frames, checks each
 * frame's sequence against the one expected after the previous frame, and decodes its samples.
 * Incomplete tails stay queued for the next call. Counters record every skipped byte, gap and late
 * frame and are read through stats, while reset clears the queue and sequence state before a new
 * stream.
 */
package com.jalromex.eegdream.eeg.ads1299

/**
 * Parses the fixed 19-byte ADS1299 packet stream, buffering bytes so that
 * frames split across several notifications are still reassembled.
 */
class Ads1299PacketParser {
    /**
     * Holds bytes as 0..255 ints, and keeps an incomplete frame here between feed calls.
     */
    private val pending = ArrayDeque<Int>()
    /**
     * Null after construction or reset, so the next frame is accepted without a gap check.
     */
    private var expectedSequence: Int? = null
    private var nextTimestampMicros = 0L

    private var bytesReceived = 0L
    private var packetsParsed = 0L
    private var discardedBytes = 0L
    private var unsupportedVersions = 0L
    private var lostSamples = 0L
    private var outOfOrderPackets = 0L

    /**
     * Builds a new snapshot on each read, so later feeds do not change a returned value.
     */
    val stats: Ads1299ParserStats
        get() = Ads1299ParserStats(
            bytesReceived = bytesReceived,
            packetsParsed = packetsParsed,
            discardedBytes = discardedBytes,
            unsupportedVersions = unsupportedVersions,
            lostSamples = lostSamples,
            outOfOrderPackets = outOfOrderPackets
        )

    fun feed(data: ByteArray): List<Ads1299Packet> {
        bytesReceived += data.size
        // Masking maps each signed byte to 0..255 so it can equal HEADER, because 0xA1 as a Kotlin
        // Byte is -95.
        data.forEach { pending.addLast(it.toInt() and 0xFF) }
        val packets = mutableListOf<Ads1299Packet>()
        while (pending.isNotEmpty()) {
            // 0xA1 marks the start of a frame; any other leading byte is skipped.
            if (pending.first() != HEADER) {
                pending.removeFirst()
                discardedBytes++
                continue
            }
            // The header is here but the count byte has not arrived, so wait for more bytes
            // without consuming any.
            if (pending.size < SAMPLE_COUNT_OFFSET + 1) break
            val sampleCount = pending.elementAt(SAMPLE_COUNT_OFFSET)
            // Only the header byte is dropped, so scanning resumes one byte later and skips bytes
            // until the next 0xA1.
            if (sampleCount != SAMPLES_PER_PACKET) {
                pending.removeFirst()
                unsupportedVersions++
                continue
            }
            val frameSize = FRAME_PREFIX_SIZE + sampleCount * BYTES_PER_SAMPLE
            // With 5 samples the frame is 4 + 5 × 3 = 19 bytes, and a shorter tail waits for the
            // next call.
            if (pending.size < frameSize) break
            val raw = IntArray(frameSize) { pending.removeFirst() }
            val sequence = littleEndianUnsigned16(raw, SEQUENCE_OFFSET)
            val timestamp = acceptSequence(sequence, sampleCount)
            // Counted even when a frame is rejected as out of order, so this can exceed the number
            // of packets returned.
            packetsParsed++
            if (timestamp != null) {
                packets += Ads1299Packet(
                    firstSequence = sequence,
                    firstTimestampMicros = timestamp,
                    samples = IntArray(sampleCount) { index ->
                        bigEndianSigned24(raw, SAMPLE_OFFSET + index * BYTES_PER_SAMPLE)
                    }
                )
            }
        }
        return packets
    }

    /**
     * Drops any partial frame and restarts sequence tracking with timestamps
     * from zero; the counters are cleared only when [clearStats] is set.
     */
    fun reset(clearStats: Boolean = false) {
        pending.clear()
        expectedSequence = null
        nextTimestampMicros = 0L
        if (clearStats) {
            bytesReceived = 0L
            packetsParsed = 0L
            discardedBytes = 0L
            unsupportedVersions = 0L
            lostSamples = 0L
            outOfOrderPackets = 0L
        }
    }

    private fun acceptSequence(sequence: Int, sampleCount: Int): Long? {
        val expected = expectedSequence
        if (expected != null) {
            // The 16-bit mask handles wraparound: expected 65534 and sequence 3 give 5, while
            // expected 10 and sequence 5 give 65531.
            val forwardDelta = (sequence - expected) and 0xFFFF
            when {
                // A delta in the upper half means the frame is late. It is dropped and the
                // expected sequence stays unchanged.
                forwardDelta >= 0x8000 -> {
                    outOfOrderPackets++
                    return null
                }
                // Delta 10 adds 10 lost samples and shifts the timestamp by 40000 µs, so later
                // samples keep their spacing.
                forwardDelta > 0 -> {
                    lostSamples += forwardDelta
                    nextTimestampMicros += forwardDelta * SAMPLE_PERIOD_MICROS
                }
            }
        }
        // Sequence numbers count samples, not frames, so the next frame starts sampleCount further
        // on, wrapping at 16 bits.
        expectedSequence = (sequence + sampleCount) and 0xFFFF
        val timestamp = nextTimestampMicros
        // A 5-sample frame advances the time by 20000 µs, and the value returned is its first
        // sample's time.
        nextTimestampMicros += sampleCount * SAMPLE_PERIOD_MICROS
        return timestamp
    }

    private fun littleEndianUnsigned16(bytes: IntArray, offset: Int): Int {
        // The low byte comes first, so 0x34 then 0x12 yield 0x1234.
        return bytes[offset] or (bytes[offset + 1] shl 8)
    }

    private fun bigEndianSigned24(bytes: IntArray, offset: Int): Int {
        val unsigned = (bytes[offset] shl 16) or
                (bytes[offset + 1] shl 8) or
                bytes[offset + 2]
        // If bit 23 is set the value is negative, so the top 8 bits are filled: FF FF FE becomes
        // -2.
        return if (unsigned and 0x800000 != 0) unsigned or -0x1000000 else unsigned
    }

    companion object {
        private const val SAMPLE_PERIOD_MICROS = 4_000L
        const val HEADER = 0xA1
        const val SAMPLES_PER_PACKET = 5
        const val FRAME_SIZE = 19
        private const val SEQUENCE_OFFSET = 1
        private const val SAMPLE_COUNT_OFFSET = 3
        private const val SAMPLE_OFFSET = 4
        private const val BYTES_PER_SAMPLE = 3
        /**
         * This works out to 4: the header, two sequence bytes and the sample count byte.
         */
        private const val FRAME_PREFIX_SIZE = FRAME_SIZE - SAMPLES_PER_PACKET * BYTES_PER_SAMPLE
    }
}
