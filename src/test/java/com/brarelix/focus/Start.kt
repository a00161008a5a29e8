package com.brarelix.focus

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The app's start on a device (README): launches it as the launcher does, follows the screens it
 * opens, and prints the one it reached with its texts; target/screen.png shows it. With
 * -Dfocus.grant=true the user taps each permission button and allows it in the settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Device.boot(app)
        var activity = Device.launch(app).get()
        // Taps happen only when the property is exactly true.
        val grant = System.getProperty("focus.grant") == "true"
        while (true) {
            if (grant) for (id in intArrayOf(R.id.overlay_button, R.id.notif_button)) {
                val button = activity.findViewById<View>(id)
                if (button != null && button.isShown && button.isEnabled) {
                    button.performClick()
                    Device.allowAndReturn(activity)
                }
            }
            // Runs main-looper tasks due within 4 s, so delayed activity starts are queued before
            // the check below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // Settings screens are the device's; the app's own screens are started in turn.
            var next = shadowOf(app).nextStartedActivity ?: break
            // Implicit intents are skipped; if the queue empties, next stays implicit and the loop
            // ends.
            while (next.component == null) next = shadowOf(app).nextStartedActivity ?: break
            if (next.component == null) break
            activity = Device.start(next).get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        save(activity)
    }

    /**
     * Hidden subtrees and blank texts are dropped; children keep their order, so A, blank, B gives
     * A, B.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity) {
        val view = activity.window.decorView
        // Throws on zero width or height, so the decor view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target folder must exist under the working directory, or opening the stream throws.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
