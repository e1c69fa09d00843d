/*
 * Checks the relay between a web page's bridge calls and Dart. The page posts a message, the
 * bridge forwards it to Dart on a callback channel with a randomId, and Dart's reply decides what
 * the page gets. Replies have the form verb|argument. "continue|" lets the native call run and
 * answer through receiveMessage. "intercept|name" makes the page run flutterBridge.name(false)
 * instead. "execute|json" runs the named method with the given argument. Each check reads only the
 * PageWebView.got entries added after Dart's reply.
 */
package com.ixmeto.webview

import android.content.Intent
import app.main.Dart
import app.main.MainActivity
import app.main.PageWebView
import com.ixmeto.webview.activity.WebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A page's bridge call goes to Dart, and Dart's answer decides what the page gets. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class JsRelayTest {
    /**
     * This is the channel on which Dart hears of every page call.
     */
    private val invoked = "com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvoked"
    private lateinit var dart: Dart
    private lateinit var page: WebViewActivity

    @Before
    fun open() {
        // got is shared by all tests, so it is emptied before this test's launch and page load.
        PageWebView.got.clear()
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Wraps the launcher's engine: received lists what reached Dart, and message sends a reply
        // back.
        dart = Dart(launcher.flutterEngine!!)
        page = Robolectric.buildActivity(
            WebViewActivity::class.java,
            Intent(launcher, WebViewActivity::class.java).putExtra("key_url", "https://h5.test/relay")
        ).setup().get()
    }

    /** The page calls, Dart hears of it and answers; returns what the page got after the answer. */
    private fun relay(method: String, answer: String): List<String> {
        val before = dart.received.size
        // The guid g1 is what the continue test looks for in the receiveMessage answer.
        PageWebView.call(page.window.decorView, """Flutter postMessage {"method":"$method","guid":"g1","data":"{}"}""")
        return answer(invoked, before, answer)
    }

    /** Dart answers the first call it heard of on the channel since [before]; returns what the page got then. */
    private fun answer(channel: String, before: Int, answer: String): List<String> {
        // Uses the first message on the channel after the mark, so a call's own message is found
        // even if others follow it.
        val heard = dart.received.drop(before).first { it.first == channel }
        // The reply must carry the randomId that Dart heard, so it is copied from the forwarded
        // message.
        val randomId = JSONObject(heard.second.toString()).getString("randomId")
        val from = PageWebView.got.size
        // For example, the result "intercept|onCancel" yields script
        // window.flutterBridge.onCancel(false).
        dart.message(channel, JSONObject().put("randomId", randomId).put("result", answer).toString())
        // Drains the looper so the scripts the reply causes are in got before the slice is taken.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        return PageWebView.got.drop(from)
    }

    @Test
    fun continueRunsTheCallAndAnswersThePage() {
        val got = relay("getDeviceId", "continue|")
        assertTrue(got.toString(), got.any { it.startsWith("script window.flutterBridge.receiveMessage(") && it.contains("\"guid\":\"g1\"") })
    }

    @Test
    fun interceptAndExecuteReplaceTheCall() {
        val intercepted = relay("getDeviceId", "intercept|onCancel")
        assertTrue(intercepted.toString(), intercepted.any { it.startsWith("script window.flutterBridge.onCancel(false)") })
        // When a call is intercepted, the native answer must never reach the page.
        assertTrue(intercepted.none { it.contains("receiveMessage") })
        // The JSON {"method":"showTip","arg":"'hi'"} must give exactly one bridge script,
        // showTip('hi');.
        val executed = relay("getDeviceId", """execute|{"method":"showTip","arg":"'hi'"}""")
        assertEquals(listOf("script window.flutterBridge.showTip('hi');"), executed.filter { it.startsWith("script window.flutterBridge") })
    }

    @Test
    fun dartAnswersACallThatNoNativeHandlerTakes() {
        // The mark is taken before relay so that answer can find the second message, which arrives
        // after the continue reply.
        val before = dart.received.size
        // scanWaybill has no native handler, so after continue the bridge asks Dart again on the
        // unhandled channel.
        relay("scanWaybill", "continue|")
        val got = answer("com.ixmeto.webview.FlutterCallbackApi.onUnhandledJsMethodInvoked", before, "intercept|onWaybill")
        assertTrue(got.toString(), got.any { it.startsWith("script window.flutterBridge.onWaybill(false)") })
    }
}
