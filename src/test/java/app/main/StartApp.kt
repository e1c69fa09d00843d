package app.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import g.j.a.a.a.g_2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start: runs the launcher under Robolectric and plays Dart's part. Calls are read one a
 * line from the file named by -Dcalls, or one call from -Dchannel, -Dmethod and -Dargs:
 *   channel method {json args}      a method call, as Dart's MethodChannel sends it
 *   message channel <json value>    a message on a BasicMessageChannel (standard codec)
 *   permission grant|deny|never     the user answers the last permission prompt (never = don't ask again)
 *   pick [image file]               the user picks the image in the last picker opened (none = cancel)
 *   camera <image file>             the camera now sees the image
 *   view <type> {json params}       Dart creates a platform view of the type, shown over the launcher
 *   tap x y | click <id name>       the user taps the top screen at (x, y) px, or clicks the view with that id
 *   wait <ms>                       time passes
 * Each reply and every message native code sends to Dart is printed; then the top activity with its
 * visible texts, and a PNG of the top screen in target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMediaImages::class])
class StartApp {
    private val activities = mutableListOf<Activity>()
    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()
    /** Who started each open activity and each system screen (picker, permission prompt), and with which intent. */
    private val starters = mutableMapOf<Activity, Pair<Activity, Intent>>()
    private val systemScreens = mutableListOf<Pair<Activity, Intent>>()
    private var viewId = 0

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val launcher = controller.get()
        activities.add(launcher)
        controllers[launcher] = controller
        val dart = Dart(launcher.flutterEngine!!)
        dart.onReceive = { channel, msg -> println("to Dart   $channel: $msg") }
        println("started   ${launcher.javaClass.name}, engine args ${launcher.flutterEngine!!.dartVmArgs.toList()}")
        for (line in calls()) {
            println("> $line")
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val top = activities.last { !it.isFinishing }
            when (parts[0]) {
                "message" -> println("reply     ${Dart.show(dart.message(parts[1], Dart.fromJson(parts.getOrNull(2))))}")
                "permission" -> answer("android.content.pm.action.REQUEST_PERMISSIONS") { intent ->
                    val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
                    val app = shadowOf(RuntimeEnvironment.getApplication())
                    if (parts[1] == "grant") app.grantPermissions(*names) else app.denyPermissions(*names)
                    names.forEach { shadowOf(launcher.packageManager).setShouldShowRequestPermissionRationale(it, parts[1] == "deny") }
                    val result = if (parts[1] == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
                }
                "pick" -> answer(Intent.ACTION_PICK) {
                    parts.getOrNull(1)?.let { file ->
                        val uri = Uri.parse("content://media/external/images/media/${file.hashCode().toUInt()}")
                        shadowOf(launcher.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
                        Intent().setData(uri)
                    }
                }
                "camera" -> g_2.see(FileInputStream(parts[1]).use { BitmapFactory.decodeStream(it) })
                "view" -> launcher.addContentView(launcher.flutterEngine!!.platformViewRegistry
                    .createView(launcher, parts[1], ++viewId, Dart.fromJson(parts.getOrNull(2))).view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                "tap" -> listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                    top.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, parts[1].toFloat(), parts[2].toFloat(), 0))
                }
                "click" -> top.findViewById<View>(top.resources.getIdentifier(parts[1], "id", top.packageName)).performClick()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(parts[1].toLong()))
                else -> println("reply     ${dart.invoke(parts[0], parts.getOrNull(1) ?: "", Dart.fromJson(parts.getOrNull(2)))}")
            }
            shadowOf(Looper.getMainLooper()).idle()
            closeFinishedActivities()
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
            val from = activities.last { !it.isFinishing }
            if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
                println("intent    $intent")
                systemScreens.add(from to intent)
                continue
            }
            controllers[from]?.pause()
            @Suppress("UNCHECKED_CAST")
            val c = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
            println("opened    ${cls.name}")
            activities.add(c.get())
            controllers[c.get()] = c
            starters[c.get()] = from to intent
        }
    }

    /** A finished activity goes, its result goes back to the one that started it, and that one resumes. */
    private fun closeFinishedActivities() {
        for (a in activities.filter { it.isFinishing && controllers.containsKey(it) }) {
            controllers.remove(a)!!.pause().stop().destroy()
            println("closed    ${a.javaClass.name}, result ${shadowOf(a).resultCode}")
            val (from, intent) = starters.remove(a) ?: continue
            shadowOf(from).receiveResult(intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
            controllers[from]?.resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The user answers the last open system screen of the action; null data = cancelled. */
    private fun answer(action: String, data: (Intent) -> Intent?) {
        val screen = systemScreens.last { it.second.action == action }
        systemScreens.remove(screen)
        val result = data(screen.second)
        shadowOf(screen.first).receiveResult(screen.second, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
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
