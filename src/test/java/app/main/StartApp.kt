package app.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start: runs the launcher under Robolectric and plays Dart's part. Calls are read one a
 * line from the file named by -Dcalls, or one call from -Dchannel, -Dmethod and -Dargs:
 *   channel method {json args}      a method call, as Dart's MethodChannel sends it
 *   message channel <json value>    a message on a BasicMessageChannel (standard codec)
 * Each reply and every message native code sends to Dart is printed; then the top activity with its
 * visible texts, and a PNG of the top screen in target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val activities = mutableListOf<Activity>()

    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activities.add(launcher)
        val dart = Dart(launcher.flutterEngine!!)
        dart.onReceive = { channel, msg -> println("to Dart   $channel: $msg") }
        println("started   ${launcher.javaClass.name}, engine args ${launcher.flutterEngine!!.dartVmArgs.toList()}")
        for (line in calls()) {
            println("> $line")
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts[0] == "message") {
                println("reply     ${Dart.show(dart.message(parts[1], Dart.fromJson(parts.getOrNull(2))))}")
            } else {
                println("reply     ${dart.invoke(parts[0], parts.getOrNull(1) ?: "", Dart.fromJson(parts.getOrNull(2)))}")
            }
            openStartedActivities()
        }
        val top = activities.lastOrNull { !it.isFinishing } ?: launcher
        println("top       ${top.javaClass.name}")
        println("texts     ${texts(top.window.decorView)}")
        screenshot(top, File(System.getProperty("screen", "target/start.png")))
    }

    private fun calls(): List<String> {
        System.getProperty("calls")?.takeIf { it.isNotBlank() }?.let { f ->
            return File(f).readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
        }
        val channel = System.getProperty("channel") ?: return emptyList()
        return listOf("$channel ${System.getProperty("method", "")} ${System.getProperty("args", "")}")
    }

    /** Robolectric records started activities; create each of the app's own, as Android would. */
    private fun openStartedActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
                println("intent    $intent")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val a = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
            println("opened    ${cls.name}")
            activities.add(a)
        }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(a: Activity, file: File) {
        val v = a.window.decorView
        if (v.width <= 0 || v.height <= 0) return
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen    ${file.path}")
    }
}
