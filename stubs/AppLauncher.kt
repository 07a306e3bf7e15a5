// The phone's part for running the app here: Robolectric is the host. This launcher starts
// DreamApplication and MainActivity with the headband (HeadbandStandIn), speaker (SpeakerStandIn)
// and media player (MediaPlayerStandIn) stand-ins attached, answers the app's permission requests
// as a user who allows them, then takes the steps given in the system property app.steps, separated by ';':
//   tap <text>             taps the control showing <text>
//   type <label>=<text>    types <text> into the field labelled <label>
//   wait <seconds>         lets the app run (samples flow, timers tick)
//   headband <state>       the headband and its wearer: off / on (electrodes lose or regain
//                          contact), drop (the link drops), awake / relaxed / drowsy / deep (rhythm)
// After each step it writes a PNG of the screen into app.screens (default target/screens) and
// prints the texts on screen. Started by the README's command through surefire (-Dtest=AppLauncher).
package com.jalromex.eegdream.stubs

import android.webkit.MimeTypeMap
import com.jalromex.eegdream.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakerStandIn::class], qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The phone's media store knows WAV files by this type.
        shadowOf(MimeTypeMap.getSingleton()).apply { clearMappings(); addExtensionMimeTypeMapping("wav", "audio/wav") }
        MediaPlayerStandIn.attach(app)
        val headband = HeadbandStandIn.attach(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = PhoneScreen(activity)
        val folder = File(System.getProperty("app.screens", "target/screens")).absoluteFile
        val steps = listOf("wait 2") + System.getProperty("app.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { index, step ->
            val (verb, argument) = (step.split(' ', limit = 2) + "").let { it[0] to it[1].trim() }
            println("== ${index + 1}. $step")
            when (verb) {
                "tap" -> screen.tap(argument)
                "type" -> argument.split('=', limit = 2).let { screen.type(it[0], it.getOrElse(1) { "" }) }
                "wait" -> screen.run((argument.toDouble() * 1000).toLong())
                "headband" -> when (argument) {
                    "off", "on" -> headband.setLeadOff(argument == "off")
                    "drop" -> headband.dropLink()
                    else -> headband.setRhythm(RHYTHMS[argument] ?: error("unknown headband state '$argument' (${(listOf("off", "on", "drop") + RHYTHMS.keys).joinToString()})"))
                }
                else -> error("unknown step '$step' (tap, type, wait or headband)")
            }
            // A permission request shows the system's dialog: the user allows what the app asks.
            if (screen.allowRequestedPermissions()) {
                println("(permissions allowed)")
                screen.run(500)
            }
            val file = File(folder, "%02d.png".format(index + 1))
            screen.screenshot(file)
            println(screen.texts().joinToString(" | "))
            println("   screen: $file")
        }
        headband.detach()
    }

    private companion object {
        val RHYTHMS = with(HeadbandStandIn.Rhythm) {
            mapOf("awake" to AWAKE, "relaxed" to RELAXED, "drowsy" to DROWSY, "deep" to DEEP_SLEEP)
        }
    }
}
