package app.main

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Base64
import android.widget.AdapterView
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.io.FileOutputStream
import server.HotfixRoutes
import server.PushReportRoutes
import server.StandInServer

/**
 * The app's start: runs the launcher under Robolectric and plays Dart's part. Calls are read one a
 * line from the file named by -Dcalls, or one call from -Dchannel, -Dmethod and -Dargs:
 *   channel method {json args}      a method call, as Dart's MethodChannel sends it
 *   message channel <json value>    a message on a BasicMessageChannel (standard codec)
 *   static Class.method <text>      a stand-in's hook: the static method(Context, String) gets the text
 *   tap <id>                        the user taps the posted notification with this id
 *   tap <text>                      taps the item or view showing that text on the top screen
 *   set Object.property <text>      a setting (a Kotlin object's String property), given before the start
 *   wait <ms>                       time passes: delayed and background work runs
 * `${server}` in a line is the base URL of the stand-in server (stubs/server), started for the run.
 * Services that the app starts are created and run, as Android would.
 * A JSON string "base64:…" is sent as bytes. -Dbluetooth=ADDRESS/NAME pairs a Bluetooth printer
 * (BluetoothPrinter) and prints the bytes it receives after each line; -Dlocation=LAT,LNG sets the
 * device's location; permission requests are granted, or denied with -Dpermissions=deny.
 * Each reply and every message native code sends to Dart is printed; then the top activity with its
 * visible texts, and a PNG of the top screen in target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Device::class)
class StartApp {
    private val activities = mutableListOf<Activity>()

    @Test
    fun start() {
        val printer = System.getProperty("bluetooth")?.takeIf { it.isNotBlank() }?.split("/")
            ?.let { BluetoothPrinter(it[0], it.getOrElse(1) { "Printer" }).pair() }
        System.getProperty("location")?.takeIf { it.isNotBlank() }?.split(",")?.let { (lat, lng) ->
            val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat.toDouble(); longitude = lng.toDouble(); accuracy = 10f; time = System.currentTimeMillis()
            })
        }
        deviceId()
        val server = StandInServer.start().also { PushReportRoutes.install(it); HotfixRoutes.install(it) }
        val (settings, plays) = calls().map { it.replace("\${server}", server.baseUrl()) }.partition { it.startsWith("set ") }
        for (line in settings) {
            println("> $line")
            val (target, value) = line.trim().split(Regex("\\s+"), limit = 3).drop(1)
            val obj = Class.forName(target.substringBeforeLast('.')).getField("INSTANCE").get(null)
            obj.javaClass.getMethod("set" + target.substringAfterLast('.').replaceFirstChar { it.uppercase() }, String::class.java).invoke(obj, value)
        }
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activities.add(launcher)
        val dart = Dart(launcher.flutterEngine!!)
        dart.onReceive = { channel, msg -> println("to Dart   $channel: $msg") }
        var late = 0
        dart.onLateReply = { channel, method, r -> late++; println("reply     ($channel $method) $r") }
        openStartedActivities()
        println("started   ${launcher.javaClass.name}, engine args ${launcher.flutterEngine!!.dartVmArgs.toList()}")
        for (call in plays) {
            val line = call.replace("\${server}", server.baseUrl())
            println("> $line")
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val toasts = ShadowToast.shownToastCount()
            if (parts[0] == "static") {
                val cls = Class.forName(parts[1].substringBeforeLast('.'))
                val m = cls.getMethod(parts[1].substringAfterLast('.'), Context::class.java, String::class.java)
                println("returned  ${m.invoke(null, RuntimeEnvironment.getApplication(), parts.getOrNull(2) ?: "")}")
            } else if (parts[0] == "wait") {
                val end = System.currentTimeMillis() + parts[1].toLong()
                while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(100) }
            } else if (parts[0] == "tap") {
                val notice = parts[1].toIntOrNull()?.let {
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(it)
                }
                val before = late
                if (notice != null) notice.contentIntent.send() else tap(line.trim().substringAfter(" "))
                if (notice == null) Dart.await(5000) { late > before }
            } else if (parts[0] == "message") {
                println("reply     ${Dart.show(dart.message(parts[1], Dart.fromJson(parts.getOrNull(2))))}")
            } else {
                println("reply     ${dart.invoke(parts[0], parts.getOrNull(1) ?: "", bytes(Dart.fromJson(parts.getOrNull(2))))}")
            }
            runStartedServices()
            openStartedActivities()
            if (ShadowToast.shownToastCount() > toasts) println("toast     ${ShadowToast.getTextOfLatestToast()} (${ShadowToast.shownToastCount() - toasts} shown)")
            printer?.take()?.takeIf { it.isNotEmpty() }?.let { println("printer   ${it.size} bytes: ${BluetoothPrinter.show(it)}") }
        }
        // Let animations end and the server take what was sent in the background.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        var seen = -1
        while (seen != server.log.size) { seen = server.log.size; Thread.sleep(300) }
        val top = activities.lastOrNull { !it.isFinishing } ?: launcher
        println("top       ${top.javaClass.name}")
        println("texts     ${texts(top.window.decorView)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog    ${texts(it.window!!.decorView)}") }
        overlays().forEach { println("overlay   ${texts(it)}") }
        val notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(notices).allNotifications.forEach { n ->
            println("notice    ${n.extras.getCharSequence("android.title") ?: ""} ${n.extras.getCharSequence("android.text")} progress ${n.extras.getInt("android.progress")}/${n.extras.getInt("android.progressMax")}")
        }
        screenshot(top, File(System.getProperty("screen", "target/start.png")))
        server.stop()
    }

    companion object {
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        /** A device has an ANDROID_ID, which Android also answers from Settings.System; Robolectric has none. */
        fun deviceId() {
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5a7e0c1d2b3f4a69")
            Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "5a7e0c1d2b3f4a69")
        }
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
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                answer(activities.last(), intent.getStringArrayExtra(PERMISSION_NAMES)!!) { results ->
                    shadowOf(activities.last()).receiveResult(intent, Activity.RESULT_OK,
                        Intent().putExtra(PERMISSION_NAMES, intent.getStringArrayExtra(PERMISSION_NAMES)).putExtra(PERMISSION_RESULTS, results))
                }
                continue
            }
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

    private fun answer(a: Activity, permissions: Array<String>, deliver: (IntArray) -> Unit) {
        val grant = System.getProperty("permissions") != "deny"
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (grant) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        println("permit    ${permissions.toList()}: ${if (grant) "granted" else "denied"}")
        deliver(IntArray(permissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the list item or view showing the text, then hands a finished activity's result back. */
    private fun tap(text: String) {
        val top = activities.last { !it.isFinishing }
        val views = all(top.window.decorView)
        val item = views.filterIsInstance<AdapterView<*>>().firstNotNullOfOrNull { list ->
            (0 until list.count).firstOrNull { list.getItemAtPosition(it).toString().contains(text) }?.let { list to it }
        }
        if (item != null) {
            item.first.performItemClick(item.first.getChildAt(item.second), item.second, item.first.getItemIdAtPosition(item.second))
        } else {
            views.firstOrNull { it is TextView && it.text.contains(text) }?.performClick() ?: println("tap       nothing shows '$text'")
        }
        shadowOf(Looper.getMainLooper()).idle()
        for (a in activities.filter { it.isFinishing }) {
            val caller = activities[activities.indexOf(a) - 1]
            println("result    ${a.javaClass.simpleName} -> ${shadowOf(a).resultCode} ${shadowOf(a).resultIntent?.extras}")
            shadowOf(caller).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
            activities.remove(a)
        }
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** "base64:…" strings in the arguments become bytes, as Dart's Uint8List arrives. */
    private fun bytes(v: Any?): Any? = when (v) {
        is String -> if (v.startsWith("base64:")) Base64.decode(v.substring(7), Base64.DEFAULT) else v
        is Map<*, *> -> v.mapValues { bytes(it.value) }
        is List<*> -> v.map { bytes(it) }
        else -> v
    }

    /** Robolectric records started services; create and run each of the app's own, as Android would. */
    private fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (cls == null || !Service::class.java.isAssignableFrom(cls)) continue
            println("service   ${cls.name} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Windows the app added over its activities (WindowManager.addView). */
    private fun overlays(): List<View> {
        val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val decors = activities.map { it.window.decorView }
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter { it.isAttachedToWindow && it !in decors }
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
        val canvas = Canvas(b)
        v.draw(canvas)
        overlays().forEach { it.draw(canvas) }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen    ${file.path}")
    }

    /**
     * Android's part of a start: the APK's native libraries (the files of the folder -Dlibs) in
     * nativeLibraryDir and, with -Ddata, the app's files and preferences in a folder that outlives the
     * run, so that the next start finds what this one left, as on a device.
     */
    class Device : App() {
        private val data = System.getProperty("data")?.let { File(it).absoluteFile }

        override fun onCreate() {
            System.getProperty("libs")?.let { libs ->
                val dir = File(data ?: File(applicationInfo.dataDir), "lib").apply { mkdirs() }
                File(libs).listFiles()?.forEach { it.copyTo(File(dir, it.name), true) }
                shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!.nativeLibraryDir = dir.path
                applicationInfo.nativeLibraryDir = dir.path
            }
            super.onCreate()
        }

        override fun getFilesDir(): File = data?.let { File(it, "files").apply { mkdirs() } } ?: super.getFilesDir()

        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            data?.let { getSharedPreferences(File(it, "shared_prefs/$name.xml"), mode) } ?: super.getSharedPreferences(name, mode)
    }
}
