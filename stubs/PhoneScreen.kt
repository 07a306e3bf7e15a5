// The phone's screen and the user's finger under Robolectric: reads the texts that the app's Compose
// screens show (through each window's RootForTest), taps an enabled control by its text, types into
// a field by its label (while a dialog shows, only the dialog's own controls are in reach), and lets
// the app run in real time (the main looper and its clock advance with the wall clock, as the
// headband stand-in streams from its own thread). Used by the launcher and tests.
package com.jalromex.eegdream.stubs

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class PhoneScreen(private val activity: Activity) {
    private val startMillis = System.currentTimeMillis()
    private val startUptime = SystemClock.uptimeMillis()

    init {
        // Each drawn frame moves the app's clock on by this much (15 ms by default, which would
        // run the app's timers ahead of the wall clock while the screen changes often).
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
    }

    /** Every text on screen, the open dialog's last. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /** Lets the app run for [millis] of real time. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()
    }

    /** Lets the app run until [condition] holds, failing after 20 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "no $what on screen: ${texts()}" }
            step()
        }
    }

    /** Taps the enabled control that shows [label] (or a text beginning with it). */
    fun tap(label: String) {
        waitFor("control '$label' in reach") { control(label, SemanticsActions.OnClick) != null }
        control(label, SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!()
        run(STEP_SETTLE_MILLIS)
    }

    /** Types [text] into the field labelled [label], replacing what it held. */
    fun type(label: String, text: String) {
        waitFor("field '$label' in reach") { control(label, SemanticsActions.SetText) != null }
        control(label, SemanticsActions.SetText)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        run(STEP_SETTLE_MILLIS)
    }

    private var answeredRequest: Any? = null

    /** Answers the app's latest permission request, once, as a user who allows it; false if none. */
    fun allowRequestedPermissions(): Boolean {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredRequest } ?: return false
        answeredRequest = request
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        return true
    }

    /** Draws the activity's window, and an open dialog centred over it, into a PNG. */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialogDecor()?.let { dialog ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((bitmap.width - dialog.width) / 2f, (bitmap.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs what is due and moves the app's clock up to the wall clock. */
    private fun step() {
        Thread.sleep(20)
        val behind = startUptime + (System.currentTimeMillis() - startMillis) - SystemClock.uptimeMillis()
        ShadowLooper.idleMainLooper(behind.coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }

    private fun dialogDecor(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun nodes(windows: List<View> = listOfNotNull(activity.window.decorView, dialogDecor())): List<SemanticsNode> =
        windows
            .flatMap(::composeRoots)
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    /**
     * The enabled control showing [label], else the one whose text begins with it; while a dialog
     * shows, only the dialog's own controls are within the finger's reach.
     */
    private fun control(label: String, action: SemanticsPropertyKey<*>): SemanticsNode? =
        nodes(listOf(dialogDecor() ?: activity.window.decorView))
            .filter { action in it.config && SemanticsProperties.Disabled !in it.config }.let { controls ->
            controls.lastOrNull { it.text() == label } ?: controls.lastOrNull { it.text()?.startsWith(label) == true }
        }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun SemanticsNode.text(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private companion object {
        /** Time for the app to answer a tap and draw its next frame. */
        const val STEP_SETTLE_MILLIS = 300L
    }
}
