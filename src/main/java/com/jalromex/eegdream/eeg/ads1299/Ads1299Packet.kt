/*
 * One decoded frame: the first sample's sequence and timestamp, then signed sample values.
 */
package com.jalromex.eegdream.eeg.ads1299

data class Ads1299Packet(
    val firstSequence: Int,
    val firstTimestampMicros: Long,
    val samples: IntArray
)
