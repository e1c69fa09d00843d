package com.ixmeto.webview

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import app.main.Dart
import app.main.MainActivity
import app.main.PageWebView
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.extras.WebViewPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class WebViewScreensTest {

    private lateinit var launcher: MainActivity

    /** The app starts as it does for a user: its launcher attaches the plugins, which set up the WebView library. */
    @Before
    fun start() {
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clear()
    }

    private fun clear() = PageWebView.got.clear()

    private fun <T : Activity> open(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup()

    private fun webActivity(url: String = "https://h5.test/index.html") = open(
        WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("key_url", url)
    )

    /** J20: Dart opens a web page; the screen loads it in a pooled WebView and tells the page it resumed. */
    @Test
    fun dartOpensWebPageThatGetsItsLifecycle() {
        val dart = Dart(launcher.flutterEngine!!)
        dart.invoke("xs_webview_plugin", "navigateToWebViewPage", mapOf("url" to "https://h5.test/list", "showToolbar" to true))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        val screen = open(WebViewActivity::class.java, started)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PageWebView.got.toString(), "url https://h5.test/list" in PageWebView.got)
        assertTrue(PageWebView.got.any { it.contains("_handleMessageFromNative") && it.contains("XSLifeApi.onPageResume") })
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PageWebView.got.any { it.contains("XSLifeApi.onPageDestroy") })
    }

    /** A page that stays blank is reloaded, then reloaded with its cache cleared, then shown as an error. */
    @Test
    fun blankPageReloadsThenClearsCacheThenShowsError() {
        val activity = webActivity().get()
        val web = PageWebView.find(activity.window.decorView)!!
        activity.provideWebView().background = ColorDrawable(Color.WHITE)
        val shadow = Shadow.extract<PageWebView>(web)
        repeat(3) {
            shadow.finishLoad()
            Thread.sleep(3_300)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, shadow.reloadInvocations)
        assertTrue(shadow.wasClearCacheCalled())
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).any { it.contains("遇到了些小问题") })
    }

    /** Back goes to the page's own handler, else back in the page's history, else closes the screen. */
    @Test
    fun backUsesHandlerThenHistoryThenFinishes() {
        val activity = webActivity().get()
        val web = shadowOf(PageWebView.find(activity.window.decorView)!!)
        var handled = 0
        activity.setBackPressHandler(true) { handled++ }
        activity.onBackPressed()
        assertEquals(1, handled)
        activity.setBackPressHandler(false) { handled++ }
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, handled)
        assertTrue(activity.isFinishing)
    }

    /** A recycled WebView is handed out again, on the new activity; one in use is not. */
    @Test
    fun poolHandsOutRecycledWebViewAgain() {
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        val a = WebViewPool.obtainWebView(first)
        assertSame(first, (a.context as ContextWrapper).baseContext)
        val b = WebViewPool.obtainWebView(second)
        assertNotSame(a, b)
        WebViewPool.recycleWebView(a)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(a, WebViewPool.obtainWebView(second))
        assertSame(second, (a.context as ContextWrapper).baseContext)
    }

    private fun texts(v: android.view.View): List<String> = when {
        v.visibility != android.view.View.VISIBLE -> emptyList()
        v is android.widget.TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
