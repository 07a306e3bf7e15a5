/*
 * Running parser counters, all zero by default, which Ads1299PacketParser.stats fills as a
 * snapshot.
 */
package com.jalromex.eegdream.eeg.ads1299

data class Ads1299ParserStats(
    val bytesReceived: Long = 0,
    val packetsParsed: Long = 0,
    val discardedBytes: Long = 0,
    val unsupportedVersions: Long = 0,
    val lostSamples: Long = 0,
    val outOfOrderPackets: Long = 0
)
