/*
 * Runs the app's launcher under Robolectric as a scripted session. start reads the system
 * properties, starts StandInServer with its routes, applies set lines before launch, creates the
 * manifest's content providers and MainActivity, then plays each remaining line. After each line
 * it idles the main looper, runs started services, reports the network, closes finished
 * activities, opens started ones, and prints what pages, toasts and the printer got. The fields
 * track activities, their controllers, who started each one and which are stopped, so that
 * closing, home and reopen follow Android's lifecycle order. Device, the application class, sets
 * ANDROID_ID, native libraries and an optional lasting data folder before the app's own onCreate.
 */
package app.main

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.TextView
import com.king.mlkit.vision.camera.BaseCameraScan
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import server.FileRoutes
import server.HotfixRoutes
import server.JsapiRoutes
import server.OfflinePackageRoutes
import server.PushReportRoutes
import server.StandInServer

/**
 * The app's start: runs the launcher under Robolectric and plays Dart's part. Calls are read one a
 * line from the file named by -Dcalls, or one call from -Dchannel, -Dmethod and -Dargs:
 *   channel method {json args}      a method call, as Dart's MethodChannel sends it
 *   message channel <json value>    a message on a BasicMessageChannel (standard codec)
 *   permission grant|deny|never     the user answers the last permission prompt (never = don't ask again)
 *   pick [image file]               the user picks the image in the last picker opened (none = cancel)
 *   camera <image file>             the camera now sees the image
 *   view <type> {json params}       Dart creates a platform view of the type, shown over the launcher
 *   tap x y | click <id name>       the user touches the screen at (x, y) px (the topmost window there), or clicks the view with that id
 *   wait <ms>                       time passes: delayed and background work runs
 *   tap <id> | tap <text>           taps the posted notification with that id, or the item or view showing the text
 *   home | reopen                   the home key sends the app to the background / the app comes back
 *   static Class.method <text>      a stand-in's hook: the static method(Context, String) gets the text
 *   set Object.property <text>      a setting (a Kotlin object's String property), given before the start
 * `${server}` in a line is the base URL of the stand-in server (stubs/server), started for the run.
 * Services that the app starts are created and run, as Android would. A JSON string "base64:…" is
 * sent as bytes. -Dbluetooth=ADDRESS/NAME pairs a Bluetooth printer (BluetoothPrinter) and prints the
 * bytes it receives after each line; -Dlocation=LAT,LNG sets the device's location;
 * -Dpermissions=grant|deny answers every permission prompt at once (else a `permission` line does).
 *   setting key value               stores a setting in the app's xs_shared_preference
 *   open activityClass {json}       starts an activity with the json's values as intent extras
 *   server                          prints the requests the stand-in server has received
 *   fetch url                       the top page's WebView asks its client for url; prints the answer
 *   grant permission…               grants the app runtime permissions, as the user would
 *   dialog                          prints the texts of the dialog showing on top, if any
 *   page interface method args      the page's script calls its bridge in the top activity's
 *                                   WebView; prints the value and the scripts and URLs it got
 *   page loaded | page chooser [accept…]  the engine reports the page loaded / opens a file chooser
 * `$randomId` in a line stands for the last randomId native code sent to Dart; `$server` is
 * `${server}`. After each line, the scripts and URLs that pages got meanwhile are printed.
 * Each reply and every message native code sends to Dart is printed; then the top activity with its
 * visible texts, and a PNG of the top screen in target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Device::class, shadows = [ShadowMediaImages::class, PageWebView::class])
class StartApp {
    /**
     * Every activity opened, in opening order. The top is the last one not finishing. Closed
     * activities stay listed, and whether one still has a controller tells if it is alive here.
     */
    private val activities = mutableListOf<Activity>()
    /** Activities that the home key stopped and that no `reopen` has started again. */
    private val stopped = mutableSetOf<Activity>()
    /** How many network callbacks had heard of the device's network when connect() last told them. */
    private var told = -1
    /**
     * One controller for each activity still open. Closing removes the entry.
     */
    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()
    /** Who started each open activity and each system screen (picker, permission prompt), and with which intent. */
    private val starters = mutableMapOf<Activity, Pair<Activity, Intent>>()
    /**
     * Intents whose component is not one of the app's Activity classes, such as pickers and
     * permission prompts, each with the activity that was on top. answer removes the newest one
     * with the given action.
     */
    private val systemScreens = mutableListOf<Pair<Activity, Intent>>()
    /**
     * Incremented before each platform view, so the first view gets id 1.
     */
    private var viewId = 0
    /**
     * The action of Android's permission request intents, used to find permission prompts among
     * the system screens.
     */
    private val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

    @Test
    fun start() {
        // A blank property counts as absent. Without a /NAME part the printer is named Printer.
        val printer = System.getProperty("bluetooth")?.takeIf { it.isNotBlank() }?.split("/")
            ?.let { BluetoothPrinter(it[0], it.getOrElse(1) { "Printer" }).pair() }
        // The value must split into exactly a latitude and a longitude. The fix claims 10 m
        // accuracy and the current time.
        System.getProperty("location")?.takeIf { it.isNotBlank() }?.split(",")?.let { (lat, lng) ->
            val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat.toDouble(); longitude = lng.toDouble(); accuracy = 10f; time = System.currentTimeMillis()
            })
        }
        // With -Ddata the server listens again on the port it had for that folder, where the stored settings point.
        val port = System.getProperty("data")?.let { File(it, "server.port") }
        // 0 is passed when no port was stored. The port the server actually got is then written
        // back, so the next run with the same data folder listens where the saved settings point.
        val server = StandInServer.start(port?.takeIf { it.exists() }?.readText()?.trim()?.toInt() ?: 0).also {
            port?.apply { parentFile.mkdirs(); writeText(URI(it.baseUrl()).port.toString()) }
            PushReportRoutes.install(it); HotfixRoutes.install(it); FileRoutes.add(it)
            // Offline packages are served from -Doffline.dir, or from the test resources by
            // default.
            OfflinePackageRoutes.install(it, System.getProperty("offline.dir", "src/test/resources/offline"))
            // The upgrade check answers app.main with a release one version ahead of the build.
            JsapiRoutes.install(it).publish("app.main", JsapiRoutes.Release("2", "1.1.0", "修复若干问题", false, "app-release.apk"), ByteArray(1024))
        }
        // Both placeholder forms are replaced with the server's base URL. set lines are taken out
        // and applied before launch, wherever they appear in the file.
        val (settings, plays) = calls().map { it.replace("\${server}", server.baseUrl()).replace("\$server", server.baseUrl()) }
            .partition { it.startsWith("set ") }
        for (line in settings) {
            println("> $line")
            // For set a.B.url v, the class is a.B, its INSTANCE field is read, and setUrl(String)
            // is called with v.
            val (target, value) = line.trim().split(Regex("\\s+"), limit = 3).drop(1)
            val obj = Class.forName(target.substringBeforeLast('.')).getField("INSTANCE").get(null)
            obj.javaClass.getMethod("set" + target.substringAfterLast('.').replaceFirstChar { it.uppercase() }, String::class.java).invoke(obj, value)
        }
        // The network is reported before any provider or activity exists. connect runs again after
        // every line, for callbacks registered later.
        connect()
        // As Android does at app start, the manifest's content providers are created first.
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // setup takes the launcher through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val launcher = controller.get()
        activities.add(launcher)
        controllers[launcher] = controller
        val dart = Dart(launcher.flutterEngine!!)
        var randomId = ""
        // Every message to Dart is printed. The newest randomId field seen is kept for later lines
        // that use $randomId.
        dart.onReceive = { channel, msg ->
            println("to Dart   $channel: $msg")
            Regex("\"randomId\":\"([^\"]*)\"").find(msg.toString())?.let { randomId = it.groupValues[1] }
        }
        var late = 0
        // Counts late replies. A text tap waits for this count to grow.
        dart.onLateReply = { _, _, _ -> late++ }
        // Activities the launcher started during setup are opened before any line runs.
        openStartedActivities()
        println("started   ${launcher.javaClass.name}, engine args ${launcher.flutterEngine!!.dartVmArgs.toList()}")
        for (play in plays) {
            // The substitution is done per line, so each line sees the randomId of messages that
            // earlier lines caused.
            val line = play.replace("\$randomId", randomId)
            println("> $line")
            // Sizes noted before the line, so only new page entries and toasts are printed after
            // it. top is also taken before the line runs.
            val got = PageWebView.got.size
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val top = activities.last { !it.isFinishing }
            val toasts = ShadowToast.shownToastCount()
            when (parts[0]) {
                "static" -> {
                    // The static method must take (Context, String). When no text follows, it gets
                    // "".
                    val m = Class.forName(parts[1].substringBeforeLast('.')).getMethod(parts[1].substringAfterLast('.'), Context::class.java, String::class.java)
                    println("returned  ${m.invoke(null, RuntimeEnvironment.getApplication(), parts.getOrNull(2) ?: "")}")
                }
                "message" -> println("reply     ${Dart.show(dart.message(parts[1], Dart.fromJson(parts.getOrNull(2))))}")
                "setting" -> app.getSharedPreferences("xs_shared_preference", 0).edit().apply {
                    val v = parts.getOrElse(2) { "" }
                    if (v == "true" || v == "false") putBoolean(parts[1], v.toBoolean()) else putString(parts[1], v)
                }.commit()
                "open" -> {
                    // Boolean and Int JSON values keep their type as extras. Every other value,
                    // including doubles and nested objects, is passed as its text.
                    val extras = org.json.JSONObject(parts.getOrElse(2) { "{}" })
                    app.startActivity(Intent(app, Class.forName(parts[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                        extras.keys().forEach { k -> extras.get(k).let { v -> if (v is Boolean) putExtra(k, v) else if (v is Int) putExtra(k, v) else putExtra(k, "$v") } }
                    })
                }
                "grant" -> shadowOf(app).grantPermissions(*line.trim().split(Regex("\\s+")).drop(1).toTypedArray())
                "dialog" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                    .let { println("dialog    ${it?.window?.decorView?.let { v -> texts(v) } ?: "none"}") }
                "server" -> server.log.forEach { println("server    $it") }
                "fetch" -> fetch(top, parts[1])
                "page" -> when (parts.getOrNull(1)) {
                    // No page content renders here, so the loaded page shows the engine's white.
                    "loaded" -> PageWebView.find(top.window.decorView)?.let {
                        // The first SDK WebView with no background is painted white. It runs only
                        // when a platform WebView was found.
                        all(top.window.decorView).firstOrNull { v -> v is com.tencent.smtt.sdk.WebView && v.background == null }
                            ?.background = android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE)
                        // finishLoad reports progress 100 and then the page as finished.
                        Shadow.extract<PageWebView>(it).finishLoad()
                    }
                    "chooser" -> PageWebView.choose(top.window.decorView, parts.getOrElse(2) { "" }.split(Regex("\\s+")).filter { it.isNotEmpty() })
                        .forEach { println("page      $it") }
                    else -> PageWebView.call(top.window.decorView, line.trim().removePrefix("page")).forEach { println("page      $it") }
                }
                "home" -> home()
                "reopen" -> restart(activities.last { !it.isFinishing })
                "permission" -> permit(parts[1])
                "pick" -> answer(Intent.ACTION_PICK) {
                    // Without a file the lambda gives null, and the picker is answered as
                    // cancelled. The URI is numbered by the path's unsigned hashCode, so the same
                    // path always gets the same URI.
                    parts.getOrNull(1)?.let { file ->
                        val uri = Uri.parse("content://media/external/images/media/${file.hashCode().toUInt()}")
                        shadowOf(launcher.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
                        Intent().setData(uri)
                    }
                }
                "camera" -> BaseCameraScan.see(FileInputStream(parts[1]).use { BitmapFactory.decodeStream(it) })
                "view" -> launcher.addContentView(launcher.flutterEngine!!.platformViewRegistry
                    .createView(launcher, parts[1], ++viewId, Dart.fromJson(parts.getOrNull(2))).view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                "tap" -> {
                    // The tap kind is chosen in this order: two numbers are a touch on the screen,
                    // a number naming a posted notification fires its content intent, and anything
                    // else is a text tap. tap 3 with no notification 3 therefore taps a view
                    // showing 3.
                    val notice = parts[1].toIntOrNull()?.let {
                        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(it)
                    }
                    val before = late
                    if (parts.size == 3 && parts[1].toFloatOrNull() != null && parts[2].toFloatOrNull() != null) {
                        touch(top, parts[1].toFloat(), parts[2].toFloat())
                    } else if (notice != null) {
                        notice.contentIntent.send()
                    } else {
                        tap(top, line.trim().substringAfter(" "))
                        shadowOf(Looper.getMainLooper()).idle()
                        closeFinishedActivities()
                        // A text tap closes any screen it finished, then waits up to 5000 ms for
                        // the late reply count to rise above its value before the tap.
                        Dart.await(5000) { late > before }
                    }
                }
                "click" -> top.findViewById<View>(top.resources.getIdentifier(parts[1], "id", top.packageName)).performClick()
                "wait" -> {
                    // Each round advances the looper clock by 100 ms and sleeps 100 ms of real
                    // time, so delayed main-thread work and background threads both move on. wait
                    // 1000 takes about ten rounds.
                    val end = System.currentTimeMillis() + parts[1].toLong()
                    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
                }
                else -> println("reply     ${dart.invoke(parts[0], parts.getOrNull(1) ?: "", bytes(Dart.fromJson(parts.getOrNull(2))))}")
            }
            // After every line, in this order: main looper work, started services, network
            // callbacks, closing finished screens so results reach their starters, then opening
            // newly started screens on top.
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            connect()
            closeFinishedActivities()
            openStartedActivities()
            // page lines have already printed their own entries, so only other lines print what
            // pages got here.
            if (parts[0] != "page") PageWebView.got.drop(got).forEach { println("page      $it") }
            if (ShadowToast.shownToastCount() > toasts) println("toast     ${ShadowToast.getTextOfLatestToast()} (${ShadowToast.shownToastCount() - toasts} shown)")
            // What the printer received during the line is taken and printed, so the next line
            // starts empty.
            printer?.take()?.takeIf { it.isNotEmpty() }?.let { println("printer   ${it.size} bytes: ${BluetoothPrinter.show(it)}") }
        }
        // Let animations end and the server take what was sent in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        var seen = -1
        // Polls every 300 ms until the server's log size stays the same between two polls.
        while (seen != server.log.size) { seen = server.log.size; Thread.sleep(300) }
        // Falls back to the launcher when every activity is finishing.
        val top = activities.lastOrNull { !it.isFinishing } ?: launcher
        println("top       ${top.javaClass.name}")
        println("texts     ${texts(top.window.decorView)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog    ${texts(it.window!!.decorView)}") }
        overlays().forEach { println("overlay   ${texts(it)}") }
        val notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(notices).allNotifications.forEach { n ->
            println("notice    ${n.extras.getCharSequence("android.title") ?: ""} ${n.extras.getCharSequence("android.text")} progress ${n.extras.getInt("android.progress")}/${n.extras.getInt("android.progressMax")}")
        }
        // -Dscreen overrides where the PNG is written.
        screenshot(top, File(System.getProperty("screen", "target/start.png")))
        server.stop()
    }

    companion object {
        /** A device has an ANDROID_ID, which Android also answers from Settings.System; Robolectric has none. */
        fun deviceId() {
            // ANDROID_ID gets the same value in both the Secure and System tables, so either
            // lookup gives one answer.
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5a7e0c1d2b3f4a69")
            Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "5a7e0c1d2b3f4a69")
        }
    }

    private fun calls(): List<String> {
        // In a calls file, blank lines and lines starting with # are skipped. Without a file, one
        // line is built from -Dchannel, with empty method and args when those are unset.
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
            // A class that cannot be loaded counts as a system screen.
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            // The starter is the top activity when the intent is handled. The loop runs until no
            // started intent is left.
            val from = activities.last { !it.isFinishing }
            if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
                println("intent    $intent")
                systemScreens.add(from to intent)
                // With -Dpermissions the prompt just recorded is answered at once, since permit
                // takes the newest permission screen.
                if (intent.action == PERMISSIONS && System.getProperty("permissions") != null) permit(System.getProperty("permissions"))
                continue
            }
            // The starter pauses before the new activity is created and resumed on top of it.
            controllers[from]?.pause()
            @Suppress("UNCHECKED_CAST")
            val c = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
            println("opened    ${cls.name}")
            activities.add(c.get())
            controllers[c.get()] = c
            // The starter and intent are kept, so this activity's result goes back when it
            // finishes.
            starters[c.get()] = from to intent
        }
    }

    /**
     * A finished activity goes in Android's order: it pauses, its result goes back to the one that
     * started it, that one resumes, then the finished one stops and is destroyed.
     */
    private fun closeFinishedActivities() {
        // The list is filtered first, and activities are closed in opening order. An activity
        // without a controller has already been closed.
        for (a in activities.filter { it.isFinishing && controllers.containsKey(it) }) {
            val c = controllers.remove(a)!!
            // One that home stopped is neither paused nor stopped again.
            val wasStopped = stopped.remove(a)
            if (!wasStopped) c.pause()
            // Only started activities have a starter entry, so closing the launcher delivers no
            // result.
            starters.remove(a)?.let { (from, intent) ->
                shadowOf(from).receiveResult(intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
                restart(from)
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (!wasStopped) c.stop()
            c.destroy()
            println("closed    ${a.javaClass.name}, result ${shadowOf(a).resultCode}")
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The user answers the last permission prompt: grant, deny, or never (denied, don't ask again). */
    private fun permit(answer: String) = answer(PERMISSIONS) { intent ->
        val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (answer == "grant") app.grantPermissions(*names) else app.denyPermissions(*names)
        // The rationale flag is true only for deny, so never leaves it false after a denial.
        names.forEach { shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(it, answer == "deny") }
        println("permit    ${names.toList()}: $answer")
        val result = if (answer == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
    }

    /** The user answers the last open system screen of the action; null data = cancelled. */
    private fun answer(action: String, data: (Intent) -> Intent?) {
        // The newest open screen with that action. It is removed so the next answer finds the one
        // before it.
        val screen = systemScreens.last { it.second.action == action }
        systemScreens.remove(screen)
        val result = data(screen.second)
        // null data is sent as RESULT_CANCELED with no intent, and anything else as RESULT_OK.
        shadowOf(screen.first).receiveResult(screen.second, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    /** The top page's WebView asks its client for a resource, as the engine does for each one. */
    private fun fetch(top: Activity, url: String) {
        // Finds the first platform WebView, depth first, under the top activity's decor.
        fun web(v: View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        val w = web(top.window.decorView)!!
        // The request is a GET for a subresource, with no headers, no gesture and no redirect.
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client's answer is printed as status, MIME type, encoding and the first 60 chars of
        // the body, read in the platform default charset. A null answer prints not intercepted.
        val res = shadowOf(w).webViewClient?.shouldInterceptRequest(w, request)
        println("fetch     page ${shadowOf(w).lastLoadedUrl}: ${res?.let { "${it.statusCode} ${it.mimeType} ${it.encoding} \"${String(it.data.readBytes()).take(60)}\"" } ?: "not intercepted"}")
    }

    /** Taps the list item showing the text, or touches the centre of the view showing it (showing overlays first). */
    private fun tap(top: Activity, text: String) {
        // Views of all windows, topmost window first, so an overlay's text wins over the
        // activity's.
        val views = windows(top).flatMap { all(it) }
        // The first list item whose toString contains the text is clicked through
        // performItemClick, with the child at that position.
        val item = views.filterIsInstance<AdapterView<*>>().firstNotNullOfOrNull { list ->
            (0 until list.count).firstOrNull { list.getItemAtPosition(it).toString().contains(text) }?.let { list to it }
        }
        if (item != null) {
            item.first.performItemClick(item.first.getChildAt(item.second), item.second, item.first.getItemIdAtPosition(item.second))
        } else {
            // Otherwise the first shown TextView containing the text is touched at its centre. A
            // view at (40, 300) that is 200 by 80 is touched at (140, 340).
            val view = views.firstOrNull { it is TextView && it.isShown && it.text.contains(text) } ?: return println("tap       nothing shows '$text'")
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            touch(top, at[0] + view.width / 2f, at[1] + view.height / 2f)
        }
    }

    /** The windows on the screen, top first: showing overlays and dialogs, then the top activity. */
    private fun windows(top: Activity): List<View> = overlays().filter { it.isShown }.reversed() + top.window.decorView

    /** A touch at (x, y) on the screen goes to the topmost window that covers the point, as on a device. */
    private fun touch(top: Activity, x: Float, y: Float) {
        // The first window whose bounds hold the point, with the left and top edges inside and the
        // right and bottom edges outside. The point becomes window-local: (50, 260) on a window at
        // (0, 200) is sent as (50, 60). When no window holds the point, the decor gets it.
        val (window, at) = windows(top).map { w -> w to IntArray(2).also { w.getLocationOnScreen(it) } }
            .firstOrNull { (w, at) -> x >= at[0] && x < at[0] + w.width && y >= at[1] && y < at[1] + w.height }
            ?: (top.window.decorView to IntArray(2).also { top.window.decorView.getLocationOnScreen(it) })
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x - at[0], y - at[1], 0))
        }
        // 200 ms of looper time lets click handlers and short animations run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** The activity comes back on top: a stopped one restarts first, then it resumes. */
    private fun restart(a: Activity) {
        // Only an activity that home stopped is restarted before it resumes.
        if (stopped.remove(a)) controllers[a]?.restart()
        controllers[a]?.resume()
    }

    /**
     * The home key: the top activity pauses and stops, so the app is in the background. The ones
     * under it stop first, as a device stops an activity once another covers it.
     */
    private fun home() {
        // Only the top is paused, since openStartedActivities paused the ones beneath when they
        // were covered. All of them then stop in list order, and each is marked stopped.
        val open = activities.filter { !it.isFinishing && controllers.containsKey(it) && it !in stopped }
        open.lastOrNull()?.let { controllers[it]?.pause() }
        open.forEach { controllers[it]?.stop(); stopped.add(it) }
    }

    /**
     * The device has a network, as Android reports it: the active network is connected and
     * validated, and each network callback the app or WorkManager registers hears of it.
     */
    private fun connect() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        val cm = shadowOf(manager)
        // Nothing is done while the number of callbacks is unchanged since the last report. With
        // no active network, told stays as it was and the next line tries again.
        if (cm.networkCallbacks.size == told) return
        val network = manager.activeNetwork ?: return
        // The network is reported as reaching the internet, validated, not metered, not roaming,
        // and on Wi-Fi.
        cm.setNetworkCapabilities(network, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { c ->
            listOf(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET, android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED, android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                .forEach { shadowOf(c).addCapability(it) }
            shadowOf(c).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        })
        told = cm.networkCallbacks.size
        // The idle lets the callbacks hear of the change.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The view and all views under it, in depth-first preorder.
     */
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
        // Intents that name no loadable Service are skipped. Each service is created and given one
        // start command with flags 0 and startId 1, and its extras are printed first.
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
        // Views the window manager holds that are attached and are not an activity's decor, which
        // includes dialogs.
        val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val decors = activities.map { it.window.decorView }
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter { it.isAttachedToWindow && it !in decors }
    }

    /**
     * An INVISIBLE or GONE view hides its whole subtree, and blank texts are left out.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(a: Activity, file: File) {
        val v = a.window.decorView
        // Nothing is written when the decor has not been laid out.
        if (v.width <= 0 || v.height <= 0) return
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        v.draw(canvas)
        // Overlays are drawn onto the same canvas after the activity, so they appear over it.
        overlays().forEach { it.draw(canvas) }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen    ${file.path}")
    }

    /**
     * Android's part of a start (every test's application, see robolectric.properties): the device's
     * ANDROID_ID, the APK's native libraries (the files of the folder -Dlibs) in
     * nativeLibraryDir and, with -Ddata, the app's files and preferences in a folder that outlives the
     * run, so that the next start finds what this one left, as on a device.
     */
    class Device : App() {
        /**
         * The -Ddata folder as an absolute path, or null when the property is unset.
         */
        private val data = System.getProperty("data")?.let { File(it).absoluteFile }

        override fun onCreate() {
            // ANDROID_ID and the library folder are set up before the app's own onCreate reads
            // them.
            deviceId()
            System.getProperty("libs")?.let { libs ->
                val dir = File(data ?: File(applicationInfo.dataDir), "lib").apply { mkdirs() }
                File(libs).listFiles()?.forEach { it.copyTo(File(dir, it.name), true) }
                shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!.nativeLibraryDir = dir.path
                applicationInfo.nativeLibraryDir = dir.path
            }
            super.onCreate()
        }

        /**
         * With -Ddata, files go to data/files, so they outlast the run.
         */
        override fun getFilesDir(): File = data?.let { File(it, "files").apply { mkdirs() } } ?: super.getFilesDir()

        /**
         * With -Ddata, each preferences file is data/shared_prefs/<name>.xml, so the next start
         * reads what this one stored.
         */
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            data?.let { getSharedPreferences(File(it, "shared_prefs/$name.xml"), mode) } ?: super.getSharedPreferences(name, mode)
    }
}
