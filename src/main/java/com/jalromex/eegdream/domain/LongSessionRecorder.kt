/*
 * Records one EEG session from a stream of samples. It splits the samples into fixed-length
 * activity segments summarized by BrainActivityAnalyzer, and records a beta-power point at most
 * every 10 seconds. Raw waveform values are packed as int16 into 30-second chunks and into a
 * 5-minute rolling preview. Nothing is recorded until start is called. accept returns a chunk when
 * one fills, snapshot reads progress without changing state, and finish closes the open segment
 * and flushes the partial chunk. start calls reset, so starting again discards the previous
 * session.
 */
package com.jalromex.eegdream.domain

import kotlin.math.roundToInt

class LongSessionRecorder(
    private val maxWaveformSamples: Int = MAX_WAVEFORM_SAMPLES,
) {
    private var sessionId: String? = null
    private var sessionStartUtcMillis = 0L
    private var segmentStartUtcMillis = 0L
    private var segmentIndex = 0
    private var chunkIndex = 0
    private var chunkStartUtcMillis = 0L
    private var chunkSize = 0
    /**
     * Holds up to 1,500 encoded values (50 Hz × 30 s), and chunkSize counts how many are filled.
     */
    private val chunkBuffer = ShortArray(CHUNK_SAMPLE_COUNT)
    /**
     * Ring buffer of the newest 15,000 values (300 s at 50 Hz). previewWriteIndex is the next
     * slot, and previewCount is capped at the capacity.
     */
    private val previewBuffer = ShortArray(PREVIEW_SAMPLE_COUNT)
    private var previewWriteIndex = 0
    private var previewCount = 0
    private var lastWaveformUtcMillis = 0L
    /**
     * Running total for the whole session, compared against maxWaveformSamples; chunk flushes do
     * not reset it.
     */
    private var recordedWaveformSamples = 0

    /**
     * Long.MIN_VALUE means no beta point yet, so the first sample of a session always records one.
     */
    private var lastBetaPointUtcMillis = Long.MIN_VALUE
    private val betaPoints = mutableListOf<BetaWavePoint>()
    private val completedSegments = mutableListOf<BrainActivitySegment>()
    private val currentSegmentSamples = mutableListOf<EegSample>()

    fun start(id: String, startUtcMillis: Long) {
        reset()
        sessionId = id
        sessionStartUtcMillis = startUtcMillis
        segmentStartUtcMillis = startUtcMillis
    }

    fun accept(sample: EegSample): EegWaveformChunk? {
        val id = sessionId ?: return null

        // A sample after a gap closes every elapsed boundary, including empty segments, and each
        // ends exactly one duration after its start, so segments tile without gaps. A sample
        // exactly on the boundary stays in the current segment because the test is strict.
        while (sample.timestampUtcMillis > segmentStartUtcMillis + BrainActivityAnalyzer.SEGMENT_DURATION_MILLIS) {
            completeSegment(segmentStartUtcMillis + BrainActivityAnalyzer.SEGMENT_DURATION_MILLIS)
        }

        // Segment samples drop their waveform lists, because raw values only go to chunks and the
        // preview.
        currentSegmentSamples += sample.copy(waveformMicrovolts = emptyList())

        if (
            lastBetaPointUtcMillis == Long.MIN_VALUE ||
            sample.timestampUtcMillis - lastBetaPointUtcMillis >= BETA_INTERVAL_MILLIS
        ) {
            betaPoints += BetaWavePoint(
                sample.timestampUtcMillis,
                BrainActivityAnalyzer.betaRelativePowerPercent(sample),
            )
            lastBetaPointUtcMillis = sample.timestampUtcMillis
        }

        // Segments and beta points continue after the waveform cap is hit; only raw storage stops.
        if (sample.waveformMicrovolts.isEmpty() || recordedWaveformSamples >= maxWaveformSamples) {
            return null
        }

        if (chunkSize == 0) {
            // The chunk start is set 1,000 ms before the packet time but never before session
            // start; for example, a session starting at 0 with a first packet at 400 gets a chunk
            // start of 0.
            chunkStartUtcMillis = (sample.timestampUtcMillis - 1_000L)
                .coerceAtLeast(sessionStartUtcMillis)
        }
        lastWaveformUtcMillis = sample.timestampUtcMillis

        var completedChunk: EegWaveformChunk? = null
        sample.waveformMicrovolts.forEach { microvolts ->
            if (recordedWaveformSamples < maxWaveformSamples) {
                // Stored as int16 in units of 0.1 µV.
                val encoded = (microvolts * 10f)
                    .roundToInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
                // Encoding example: 12.34 µV becomes 123, and values beyond the int16 range
                // saturate at ±32767/−32768.
                chunkBuffer[chunkSize++] = encoded
                recordedWaveformSamples += 1
                previewBuffer[previewWriteIndex] = encoded
                // After 15,000 writes the index wraps to 0 and overwrites the oldest value.
                previewWriteIndex = (previewWriteIndex + 1) % previewBuffer.size
                previewCount = (previewCount + 1).coerceAtMost(previewBuffer.size)

                if (chunkSize == chunkBuffer.size) {
                    // flushChunk sets chunkSize to 0, so the remaining values of this packet fill
                    // the next chunk.
                    completedChunk = flushChunk(id)
                    // The rest of this packet starts the next chunk where this one ends.
                    chunkStartUtcMillis += CHUNK_SECONDS * 1_000L
                }
            }
        }
        return completedChunk
    }

    fun snapshot(
        nowUtcMillis: Long,
        includeWaveformPreview: Boolean = false,
    ): LongSessionArtifacts {
        // The open segment is summarized up to nowUtcMillis but not closed, so later samples still
        // join it.
        return LongSessionArtifacts(
            betaWavePoints = betaPoints.toList(),
            activitySegments = completedSegments.toList() + listOfNotNull(buildCurrentSegment(nowUtcMillis)),
            waveformPreview = if (includeWaveformPreview) waveformPreview() else null,
        )
    }

    fun finish(endUtcMillis: Long): LongSessionCompletion {
        val id = sessionId
        if (id == null) {
            return LongSessionCompletion(
                LongSessionArtifacts(emptyList(), emptyList(), null),
                null,
            )
        }
        // The open segment is closed if it has samples, or if no segment exists yet, so every
        // finished session reports at least one segment.
        if (currentSegmentSamples.isNotEmpty() || completedSegments.isEmpty()) {
            completeSegment(endUtcMillis)
        }
        // Returns null if the buffer is empty, for example when the last chunk filled exactly.
        val finalChunk = flushChunk(id)
        return LongSessionCompletion(
            LongSessionArtifacts(
                betaWavePoints = betaPoints.toList(),
                activitySegments = completedSegments.toList(),
                waveformPreview = waveformPreview(),
            ),
            finalChunk,
        )
    }

    fun reset() {
        sessionId = null
        sessionStartUtcMillis = 0L
        segmentStartUtcMillis = 0L
        segmentIndex = 0
        chunkIndex = 0
        chunkStartUtcMillis = 0L
        chunkSize = 0
        previewWriteIndex = 0
        previewCount = 0
        lastWaveformUtcMillis = 0L
        recordedWaveformSamples = 0
        lastBetaPointUtcMillis = Long.MIN_VALUE
        betaPoints.clear()
        completedSegments.clear()
        currentSegmentSamples.clear()
    }

    private fun completeSegment(endUtcMillis: Long) {
        // Clamping keeps the span non-negative if the given end is earlier than the segment start.
        val safeEnd = endUtcMillis.coerceAtLeast(segmentStartUtcMillis)
        // The analyzer is asked for just this span and only its first segment is used, so the
        // index and label are renumbered with this recorder's count.
        val base = BrainActivityAnalyzer.segments(
            sessionStartUtcMillis = segmentStartUtcMillis,
            sessionEndUtcMillis = safeEnd,
            samples = currentSegmentSamples,
        ).first()
        val segment = base.copy(
            index = segmentIndex,
            text = base.text.replaceFirst("第1段", "第${segmentIndex + 1}段"),
        )
        completedSegments += segment
        segmentIndex += 1
        // The next segment starts where this one ended.
        segmentStartUtcMillis = safeEnd
        currentSegmentSamples.clear()
    }

    private fun buildCurrentSegment(nowUtcMillis: Long): BrainActivitySegment? {
        if (currentSegmentSamples.isEmpty()) return null
        val safeEnd = nowUtcMillis.coerceAtLeast(segmentStartUtcMillis)
        val base = BrainActivityAnalyzer.segments(
            sessionStartUtcMillis = segmentStartUtcMillis,
            sessionEndUtcMillis = safeEnd,
            samples = currentSegmentSamples,
        ).first()
        return base.copy(
            index = segmentIndex,
            text = base.text.replaceFirst("第1段", "第${segmentIndex + 1}段"),
        )
    }

    private fun flushChunk(id: String): EegWaveformChunk? {
        if (chunkSize == 0) return null
        val chunk = EegWaveformChunk(
            sessionId = id,
            index = chunkIndex,
            waveform = RecordedEegWaveform(
                startUtcMillis = chunkStartUtcMillis,
                sampleRateHz = SAMPLE_RATE_HZ,
                samplesDeciMicrovolts = chunkBuffer.copyOf(chunkSize),
            ),
        )
        chunkIndex += 1
        chunkSize = 0
        return chunk
    }

    private fun waveformPreview(): RecordedEegWaveform? {
        if (previewCount == 0) return null
        val values = ShortArray(previewCount)
        // Once the buffer has wrapped, the oldest value sits at the write index; before that it is
        // at 0.
        val firstIndex = if (previewCount == previewBuffer.size) previewWriteIndex else 0
        for (offset in values.indices) {
            values[offset] = previewBuffer[(firstIndex + offset) % previewBuffer.size]
        }
        // For example, 15,000 values give 300,000 ms, which are counted back from the last
        // waveform timestamp.
        val previewDuration = previewCount * 1_000L / SAMPLE_RATE_HZ
        return RecordedEegWaveform(
            startUtcMillis = (lastWaveformUtcMillis - previewDuration)
                .coerceAtLeast(sessionStartUtcMillis),
            sampleRateHz = SAMPLE_RATE_HZ,
            samplesDeciMicrovolts = values,
        )
    }

    companion object {
        const val SAMPLE_RATE_HZ = 50
        const val CHUNK_SECONDS = 30
        const val CHUNK_SAMPLE_COUNT = SAMPLE_RATE_HZ * CHUNK_SECONDS
        const val MAX_RAW_WAVEFORM_HOURS = 16
        /**
         * At the defaults this is 2,880,000 values.
         */
        const val MAX_WAVEFORM_SAMPLES = SAMPLE_RATE_HZ * 60 * 60 * MAX_RAW_WAVEFORM_HOURS
        private const val PREVIEW_SECONDS = 300
        private const val PREVIEW_SAMPLE_COUNT = SAMPLE_RATE_HZ * PREVIEW_SECONDS
        private const val BETA_INTERVAL_MILLIS = 10_000L
    }
}
