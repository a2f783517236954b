// The start, with Robolectric standing in for the device: opens MainActivity, with the stand-in
// mirror unless aria.mirrors is set, then types each line of standard input into the screen (the
// install button's word taps it; any other line goes into the command field and run is tapped)
// and prints the screen once it is idle again. The README gives the command; tests use Screen.
package com.fendanor.ai.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fendanor.ai.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val mirror = if (System.getProperty("aria.mirrors") == null) MirrorServer(File("target/ubuntu-base.tar.gz")) else null
        mirror?.let { System.setProperty("aria.mirrors", it.url) }
        try {
            val activity = Screen.open()
            println(Screen.text(activity))
            System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
                Screen.enter(activity, line.trim())
                println("\n> ${line.trim()}\n${Screen.text(activity)}")
            }
        } finally {
            mirror?.close()
            if (mirror != null) System.clearProperty("aria.mirrors")
        }
    }
}

/** What a user sees and does on the screen. */
object Screen {
    /** Starts MainActivity as the launcher does and waits for its first status. */
    fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

    fun views(activity: Activity): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return walk(activity.findViewById<View>(android.R.id.content)!!)
    }

    fun text(activity: Activity): String = views(activity).filterIsInstance<TextView>()
        .filter { it.text.isNotEmpty() }
        .joinToString("\n") { if (it is Button) "[${it.text}]" else it.text.toString() }

    /** Runs the main looper until both buttons are enabled again. */
    fun settle(activity: Activity, timeoutMs: Long = 180_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (views(activity).filterIsInstance<Button>().all { it.isEnabled }) return
            check(System.currentTimeMillis() < deadline) { "the screen is still busy" }
            Thread.sleep(10)
        }
    }

    fun enter(activity: Activity, line: String) {
        val views = views(activity)
        val buttons = views.filterIsInstance<Button>()
        val button = buttons.find { it.text == line }
        if (button != null) {
            // performClick runs the listener even on a disabled button, unlike a real tap, which a
            // disabled button ignores.
            button.performClick()
        } else {
            views.filterIsInstance<EditText>().single().setText(line)
            buttons.single { it.text == "运行" }.performClick()
        }
        settle(activity)
    }
}
