/*
 * Drives one H5 page end to end under Robolectric. Construction grants the Bluetooth permissions,
 * builds the launcher, wraps its engine in Dart, asks the webview plugin channel to open the URL,
 * and builds the WebViewActivity that request started. Property initializers run top to bottom, so
 * `launcher` must exist before `dart`, and `dart` before `open`. `call` and `postMessage` reach
 * the page's registered JavaScript interfaces by reflection. Each then polls `PageWebView.got`,
 * the scripts sent to the page, for the answer that carries its callback name or guid.
 */
package app.jsapi

import android.Manifest
import android.app.Activity
import android.webkit.WebView
import app.main.Dart
import app.main.MainActivity
import app.main.PageWebView
import com.ixmeto.webview.activity.WebViewActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An H5 page in the app's WebView as the app opens it: the launcher's engine, then Dart's
 * navigateToWebViewPage, then the started WebViewActivity. Its script's bridge calls go through the
 * interfaces the WebView registered, and the answers are read from the scripts the page got.
 */
class H5Page(url: String = "https://h5.example/index.html") {
    // The printer plugin asks for Bluetooth at start; granted before, its prompt is not among the started activities.
    val launcher: MainActivity = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        .let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Needs the engine the launcher's setup created; construction fails here if there is none.
     */
    val dart = Dart(launcher.flutterEngine!!)
    /**
     * Construction fails if the navigate call started no WebViewActivity.
     */
    val activity: WebViewActivity = open(url)!!
    /**
     * A getter, so every read searches the activity's current decor view again instead of caching
     * a WebView.
     */
    val webView: WebView get() = PageWebView.find(activity.window.decorView)!!
    /**
     * Only ever incremented, so each callback name is unique within one page.
     */
    private var stub = 0

    /** Opens the next started page, as Android would. */
    fun openStarted(): WebViewActivity? {
        // Taking the intent off the application's started-activity queue consumes it, so the next
        // call sees the next started activity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        // Any other started intent, such as a dial or install intent, is dropped from the queue
        // and gives null.
        if (intent.component?.className != WebViewActivity::class.java.name) return null
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private fun open(url: String): WebViewActivity? {
        // The trailing 0 is invoke's wait, so it returns after a single looper pass and the
        // started activity is read right after.
        dart.invoke("xs_webview_plugin", "navigateToWebViewPage", mapOf("url" to url, "showToolbar" to true), 0)
        return openStarted()
    }

    /** `_dsbridge.call("Plugin.method", {data, _dscbstub})` and the answer the page's callback got. */
    fun call(method: String, data: String = "{}", waitMs: Long = 5000, web: WebView = webView): JSONObject? {
        // For example, the third call on a page uses cb3.
        val name = "cb${++stub}"
        val bridge = shadowOf(web).getJavascriptInterface("_dsbridge")
        // Scripts sent before this call are skipped when the answer is searched for.
        val from = PageWebView.got.size
        // The method is looked up on the bridge's runtime class, and isAccessible lets the
        // reflective call through even if that class is not public.
        bridge.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(bridge, method, """{"data":$data,"_dscbstub":"$name"}""")
        var answer: String? = null
        Dart.await(waitMs) {
            // lastOrNull keeps the latest matching script if several arrive.
            answer = PageWebView.got.drop(from).lastOrNull { it.startsWith("script window.$name&&window.$name(") }
            answer != null
        }
        // For example, script window.cb1&&window.cb1({"flag":"success"});delete window.cb1 gives
        // {"flag":"success"}. The result is null if nothing came within waitMs.
        return answer?.let { JSONObject(it.substringAfter("window.$name(").substringBefore(");delete window.")) }
    }

    /** `window.Flutter.postMessage(message)`, the v1 bridge, and the reply the page got. */
    fun postMessage(method: String, data: String, guid: String, waitMs: Long = 5000): String? {
        val bridge = shadowOf(webView).getJavascriptInterface("Flutter")
        // The v1 bridge takes a single JSON string holding method, data and guid.
        val message = JSONObject().put("method", method).put("data", data).put("guid", guid).toString()
        // Both counts mark where this call starts, so earlier messages and scripts are ignored.
        val heard = dart.received.size
        val from = PageWebView.got.size
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
        // The app's bridge monitor asks Dart first; Dart lets the call go on.
        Dart.await(1000) { dart.received.drop(heard).any { it.first == RELAY } }
        // The relay is answered with its own randomId and a continue result. If no relay arrived
        // within a second, nothing is answered and the reply wait below may run out.
        dart.received.drop(heard).lastOrNull { it.first == RELAY }?.let {
            val randomId = JSONObject(it.second.toString()).getString("randomId")
            dart.message(RELAY, JSONObject().put("randomId", randomId).put("result", "continue|").toString())
        }
        var reply: String? = null
        Dart.await(waitMs) {
            // Any script mentioning the guid counts as the reply; the raw script is returned, or
            // null after waitMs.
            reply = PageWebView.got.drop(from).lastOrNull { it.startsWith("script") && it.contains(guid) }
            reply != null
        }
        return reply
    }

    companion object {
        /**
         * The channel on which native code reports each JavaScript method call to Dart before
         * going on.
         */
        const val RELAY = "com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvoked"

        /**
         * Grants runtime permissions to the activity's application through its Robolectric shadow.
         */
        fun Activity.grant(vararg permissions: String) = shadowOf(application).grantPermissions(*permissions)
    }
}
