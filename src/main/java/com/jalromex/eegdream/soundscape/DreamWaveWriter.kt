/*
 * Serializes a rendered soundscape to a 16-bit stereo PCM WAV file: it writes a 44-byte RIFF
 * header built from the sample rate and the sample count, then every sample in little-endian
 * order. DataOutputStream writes big-endian, so the private helpers emit the bytes in reverse
 * order.
 */
package com.jalromex.eegdream.soundscape

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

object DreamWaveWriter {
    fun write(file: File, rendered: RenderedSoundscape) {
        val channelCount = 2
        val bitsPerSample = 16
        // Each 16-bit sample takes two bytes.
        val dataSize = rendered.interleavedStereoPcm.size * 2
        DataOutputStream(file.outputStream().buffered()).use { stream ->
            stream.writeBytes("RIFF")
            // RIFF size excludes its first 8 bytes: 4 ("WAVE") + 24 (fmt chunk) + 8 (data header)
            // + dataSize.
            stream.writeIntLe(36 + dataSize)
            stream.writeBytes("WAVE")
            // 16-byte fmt chunk describing uncompressed PCM (format tag 1)
            stream.writeBytes("fmt ")
            stream.writeIntLe(16)
            stream.writeShortLe(1)
            stream.writeShortLe(channelCount)
            stream.writeIntLe(rendered.sampleRate)
            // Byte rate; at 44100 Hz this gives 176400.
            stream.writeIntLe(rendered.sampleRate * channelCount * bitsPerSample / 8)
            // Block align: 4 bytes per stereo frame.
            stream.writeShortLe(channelCount * bitsPerSample / 8)
            stream.writeShortLe(bitsPerSample)
            stream.writeBytes("data")
            stream.writeIntLe(dataSize)
            // Samples must already alternate left, right.
            rendered.interleavedStereoPcm.forEach { sample ->
                stream.writeShortLe(sample.toInt())
            }
        }
    }

    /**
     * Low byte first; masking keeps only the intended byte.
     */
    private fun DataOutputStream.writeIntLe(value: Int) {
        writeByte(value and 0xff)
        writeByte((value ushr 8) and 0xff)
        writeByte((value ushr 16) and 0xff)
        writeByte((value ushr 24) and 0xff)
    }

    /**
     * Writes the low two bytes, so a sign-extended -1 becomes ff ff.
     */
    private fun DataOutputStream.writeShortLe(value: Int) {
        writeByte(value and 0xff)
        writeByte((value ushr 8) and 0xff)
    }
}
