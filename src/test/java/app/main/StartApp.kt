package app.main

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start: runs the launcher under Robolectric and plays Dart's part. Calls are read one a
 * line from the file named by -Dcalls, or one call from -Dchannel, -Dmethod and -Dargs:
 *   channel method {json args}      a method call, as Dart's MethodChannel sends it
 *   message channel <json value>    a message on a BasicMessageChannel (standard codec)
 *   wait ms                         lets the app run (downloads, delayed posts) for ms; prints
 *                                   what the pages got meanwhile
 *   setting key value               stores a setting in the app's xs_shared_preference
 *   open activityClass {json}       starts an activity with the json's values as intent extras
 *   server                          prints the requests the stand-in server has received
 *   fetch url                       the top page's WebView asks its client for url; prints the answer
 *   click viewId                    clicks the view of that id name in the top activity
 *   grant permission…               grants the app runtime permissions, as the user would
 *   dialog                          prints the texts of the dialog showing on top, if any
 *   page interface method args      the page's script calls its bridge in the top activity's
 *                                   WebView; prints the value and the scripts and URLs it got
 * `$randomId` in a line stands for the last randomId native code sent to Dart; `$server` for the
 * base URL of the stand-in server (stubs/server). A page that finishes hands its result to the page
 * that opened it, and is destroyed.
 * Each reply and every message native code sends to Dart is printed; then the top activity with its
 * visible texts, and a PNG of the top screen in target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class StartApp {
    private val activities = mutableListOf<Activity>()

    @Test
    fun start() {
        // As Android does at app start, the manifest's content providers are created first.
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers[it.get()] = it }.get()
        activities.add(launcher)
        val dart = Dart(launcher.flutterEngine!!)
        var randomId = ""
        dart.onReceive = { channel, msg ->
            println("to Dart   $channel: $msg")
            Regex("\"randomId\":\"([^\"]*)\"").find(msg.toString())?.let { randomId = it.groupValues[1] }
        }
        println("started   ${launcher.javaClass.name}, engine args ${launcher.flutterEngine!!.dartVmArgs.toList()}")
        for (call in calls()) {
            val line = call.replace("\$randomId", randomId).let { if (it.contains("\$server")) it.replace("\$server", standIn.baseUrl()) else it }
            println("> $line")
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts[0] == "setting") {
                app.getSharedPreferences("xs_shared_preference", 0).edit().putString(parts[1], parts.getOrElse(2) { "" }).commit()
            } else if (parts[0] == "open") {
                val extras = org.json.JSONObject(parts.getOrElse(2) { "{}" })
                app.startActivity(android.content.Intent(app, Class.forName(parts[1])).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                    extras.keys().forEach { k -> extras.get(k).let { v -> if (v is Boolean) putExtra(k, v) else if (v is Int) putExtra(k, v) else putExtra(k, "$v") } }
                })
            } else if (parts[0] == "grant") {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*line.trim().split(Regex("\\s+")).drop(1).toTypedArray())
            } else if (parts[0] == "dialog") {
                org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                    .let { println("dialog    ${it?.window?.decorView?.let { v -> texts(v) } ?: "none"}") }
            } else if (parts[0] == "click") {
                val top = activities.lastOrNull { !it.isFinishing } ?: launcher
                println("clicked   ${top.findViewById<View>(top.resources.getIdentifier(parts[1], "id", top.packageName))?.performClick()}")
                shadowOf(android.os.Looper.getMainLooper()).idle()
            } else if (parts[0] == "fetch") {
                // The top page's WebView asks its client for a resource, as the engine does for each one.
                fun web(v: View): android.webkit.WebView? = v as? android.webkit.WebView
                    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
                val w = web((activities.lastOrNull { !it.isFinishing } ?: launcher).window.decorView)!!
                val request = object : android.webkit.WebResourceRequest {
                    override fun getUrl() = android.net.Uri.parse(parts[1])
                    override fun isForMainFrame() = false
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                val res = shadowOf(w).webViewClient?.shouldInterceptRequest(w, request)
                println("fetch     page ${shadowOf(w).lastLoadedUrl}: ${res?.let { "${it.statusCode} ${it.mimeType} ${it.encoding} \"${String(it.data.readBytes()).take(60)}\"" } ?: "not intercepted"}")
            } else if (parts[0] == "server") {
                standIn.log.forEach { println("server    $it") }
            } else if (parts[0] == "wait") {
                val from = PageWebView.got.size
                repeat((parts[1].toInt() / 10).coerceAtLeast(1)) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(10)
                }
                PageWebView.got.drop(from).forEach { println("page      $it") }
            } else if (parts[0] == "page") {
                val top = activities.lastOrNull { !it.isFinishing } ?: launcher
                PageWebView.call(top.window.decorView, line.trim().removePrefix("page")).forEach { println("page      $it") }
            } else if (parts[0] == "message") {
                val from = PageWebView.got.size
                println("reply     ${Dart.show(dart.message(parts[1], Dart.fromJson(parts.getOrNull(2))))}")
                PageWebView.got.drop(from).forEach { println("page      $it") }
            } else {
                println("reply     ${dart.invoke(parts[0], parts.getOrNull(1) ?: "", Dart.fromJson(parts.getOrNull(2)))}")
            }
            openStartedActivities()
            closeFinishedActivities()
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
            val from = activities.lastOrNull { !it.isFinishing }?.also { controllers[it]?.pause() }
            @Suppress("UNCHECKED_CAST")
            val c = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
            val a = c.get()
            println("opened    ${cls.name}")
            opener[a] = from
            controllers[a] = c
            activities.add(a)
        }
    }

    private val opener = mutableMapOf<Activity, Activity?>()
    private val controllers = mutableMapOf<Activity, org.robolectric.android.controller.ActivityController<out Activity>>()
    private val standIn by lazy {
        server.StandInServer.start().also {
            server.FileRoutes.add(it)
            // The upgrade check answers app.main with a release one version ahead of the build.
            server.OfflinePackageRoutes.install(it, System.getProperty("offline.dir", "src/test/resources/offline"))
            server.JsapiRoutes.install(it).publish("app.main", server.JsapiRoutes.Release("2", "1.1.0", "修复若干问题", false, "app-release.apk"), ByteArray(1024))
        }
    }

    /** As Android does: a finished page's result goes to its opener, then the page is destroyed. */
    private fun closeFinishedActivities() {
        for (a in activities.filter { it.isFinishing && !it.isDestroyed && it in controllers }) {
            controllers[a]?.pause()
            opener[a]?.let { o -> runCatching { shadowOf(o).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent) }; controllers[o]?.resume() }
            controllers[a]?.stop()?.destroy()
            println("closed    ${a.javaClass.name}")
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
