// A stand-in for the phone's built-in speaker, so that the app's own PhoneSpeakerAudioController
// runs under Robolectric. Robolectric's AudioTrack returns 0 from write(short[]) (its native method
// has no shadow); this shadow accepts the written samples as a speaker would, taking about as long
// as they last to play, and reports the built-in speaker as the track's routed device.
// Attach it with @Config(shadows = [SpeakerStandIn::class]) or, in robolectric.properties,
// shadows=com.jalromex.eegdream.stubs.SpeakerStandIn
package com.jalromex.eegdream.stubs

import android.media.AudioDeviceInfo
import android.media.AudioTrack
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class SpeakerStandIn : ShadowAudioTrack() {

    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(
        audioData: ShortArray,
        offsetInShorts: Int,
        sizeInShorts: Int,
        format: Int,
        isBlocking: Boolean,
    ): Int {
        if (isBlocking) {
            val frames = sizeInShorts / track.channelCount
            TimeUnit.NANOSECONDS.sleep(frames * 1_000_000_000L / track.sampleRate)
        }
        return sizeInShorts
    }

    @Implementation
    protected override fun getRoutedDevice(): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
}
