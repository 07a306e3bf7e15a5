/*
 * Runs LocalDreamSoundscapeGenerator end to end on Robolectric. It renders a one-minute session,
 * reads the stored file back through the content resolver and checks its WAV header and its place
 * in the media store. A second generator must then find the saved piece and return it without
 * rendering again.
 */
package com.jalromex.eegdream.soundscape

import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalDreamSoundscapeGeneratorTest {
    @Test
    fun rendersOneMinuteWavIntoMusicAndFindsItAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's fake media provider, unlike the platform's, refuses a MIME type that its
        // table cannot map to an extension, and that table only knows audio/x-wav.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            clearMappings()
            addExtensionMimeTypeMapping("wav", "audio/wav")
        }
        val generator = LocalDreamSoundscapeGenerator(app)
        // A 60 s session at 9 Hz, long enough for the generator to render.
        val summary = eegSession("session-1", hz = 9.0, microvolts = 30.0)
        val fractions = mutableListOf<Float>()
        val result = runBlocking { generator.generate(summary) { fractions += it.fraction } }

        assertEquals(1f, fractions.last())
        assertTrue(fractions.zipWithNext().all { (a, b) -> b >= a })
        // The result is a content URI, so the bytes are read through the resolver, as another app
        // would read them.
        val bytes = app.contentResolver.openInputStream(result.uri)!!.use { it.readBytes() }
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        // Offset 22 holds the channel count, 34 the bits per sample, 40 the data length and 24 the
        // sample rate, in a 44-byte header.
        assertEquals(2, wav.getShort(22).toInt())
        assertEquals(16, wav.getShort(34).toInt())
        assertEquals(bytes.size - 44, wav.getInt(40))
        // Each stereo 16-bit frame is 4 bytes, so data bytes / (rate × 4) gives seconds; at 44,100
        // Hz, 60 s would be 10,584,000 bytes.
        assertEquals(60.0, wav.getInt(40) / (wav.getInt(24) * 4.0), 0.05)
        app.contentResolver.query(result.uri, arrayOf(MediaStore.Audio.Media.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(0).startsWith("Music/脑波声景"))
        }
        // The display name ends with the session's start time.
        assertTrue(result.displayName.endsWith("_${summary.startUtcMillis}.wav"))

        // A fresh generator finds the saved piece and a second generate reuses it without rendering.
        val again = LocalDreamSoundscapeGenerator(app)
        assertEquals(result, again.findSaved(summary))
        val reused = mutableListOf<Float>()
        assertEquals(result, runBlocking { again.generate(summary) { reused += it.fraction } })
        // Reusing the saved piece reports progress only once, as complete.
        assertEquals(listOf(1f), reused)
        // The copy has the same start time but another id and is not found, so the lookup uses
        // more than the time in the file name.
        assertNull(again.findSaved(summary.copy(id = "session-2")))
    }
}
