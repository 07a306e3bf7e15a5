// A stand-in for the phone's media player under Robolectric, whose MediaPlayer only plays media it
// has been told about: any WAV that the app opens by its content URI plays for as long as its
// header says (the player's position then runs with the app's clock).
package com.jalromex.eegdream.stubs

import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

object MediaPlayerStandIn {
    fun attach(context: Context) {
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val uri = Uri.parse(ReflectionHelpers.getField<String>(source, "dataSource"))
            val header = context.contentResolver.openInputStream(uri)!!.use { it.readNBytes(44) }
            val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            // Data bytes (offset 40) over bytes a second (offset 28).
            ShadowMediaPlayer.MediaInfo((wav.getInt(40) * 1_000L / wav.getInt(28)).toInt(), 0)
        }
    }
}
