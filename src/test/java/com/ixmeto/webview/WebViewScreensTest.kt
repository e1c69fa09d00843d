/*
 * Exercises the WebView screens and helpers after a real MainActivity launch has set up the
 * plugins. The tests cover Dart-driven navigation and page lifecycle events, blank-page recovery,
 * back handling, the WebView pool, the logger under concurrent use, per-domain storage, the module
 * info list, the floating debug button and the loading ring. PageWebView is installed as a shadow
 * and records "url …" and "script …" entries in PageWebView.got. start clears that list after
 * launch, so each test sees only its own entries. Timer-driven checks sleep in real time and then
 * idle the main looper.
 */
package com.ixmeto.webview

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import app.main.Dart
import app.main.MainActivity
import app.main.PageWebView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixmeto.library.view.TinyAppLoading
import com.ixmeto.webview.activity.MiniProgramInfoActivity
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.debugconsole.FloatingDebugView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class WebViewScreensTest {

    /**
     * This is the launcher activity, resumed; its engine is what Dart calls go through.
     */
    private lateinit var launcher: MainActivity

    /** The app starts as it does for a user: its launcher attaches the plugins, which set up the WebView library. */
    @Before
    fun start() {
        // Launching first lets the plugins set up the library; the launcher's own entries are then
        // cleared.
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clear()
    }

    private fun clear() = PageWebView.got.clear()

    /**
     * Drives the activity to resumed and returns the controller, so a test can go on to pause,
     * stop and destroy it.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup()

    /**
     * Opens a WebViewActivity on the given URL, passed in the key_url extra; the default is for
     * tests that do not care which page loads.
     */
    private fun webActivity(url: String = "https://h5.test/index.html") = open(
        WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("key_url", url)
    )

    /** Dart opens a web page; the screen loads it in a pooled WebView and tells the page it resumed. */
    @Test
    fun dartOpensWebPageThatGetsItsLifecycle() {
        val dart = Dart(launcher.flutterEngine!!)
        // The navigation call only records a started activity; Robolectric does not create it.
        dart.invoke("xs_webview_plugin", "navigateToWebViewPage", mapOf("url" to "https://h5.test/list", "showToolbar" to true))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        // The screen is created from the recorded intent, as Android would do.
        val screen = open(WebViewActivity::class.java, started)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PageWebView.got.toString(), "url https://h5.test/list" in PageWebView.got)
        // Lifecycle events reach the page as a _handleMessageFromNative script that names
        // XSLifeApi.onPageResume.
        assertTrue(PageWebView.got.any { it.contains("_handleMessageFromNative") && it.contains("XSLifeApi.onPageResume") })
        // Running the rest of the lifecycle must send the page onPageDestroy as well.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PageWebView.got.any { it.contains("XSLifeApi.onPageDestroy") })
    }

    /** A page that stays blank is reloaded, then reloaded with its cache cleared, then shown as an error. */
    @Test
    fun blankPageReloadsThenClearsCacheThenShowsError() {
        val activity = webActivity().get()
        val web = PageWebView.find(activity.window.decorView)!!
        // A plain white WebView makes every finished load look blank.
        activity.provideWebView().background = ColorDrawable(Color.WHITE)
        val shadow = Shadow.extract<PageWebView>(web)
        // Three blank loads: the first gives a reload, the second a reload with the cache cleared,
        // and the third the error view. That is why two reloads are expected.
        repeat(3) {
            shadow.finishLoad()
            // The real sleep lets the wait after each load elapse before the looper is drained.
            Thread.sleep(3_300)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, shadow.reloadInvocations)
        assertTrue(shadow.wasClearCacheCalled())
        // texts only sees visible views, so the message is found only once the error view is
        // showing.
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).any { it.contains("遇到了些小问题") })
    }

    /** Back goes to the page's own handler, else back in the page's history, else closes the screen. */
    @Test
    fun backUsesHandlerThenHistoryThenFinishes() {
        val activity = webActivity().get()
        val web = shadowOf(PageWebView.find(activity.window.decorView)!!)
        var handled = 0
        // With true, back is consumed by the handler and nothing else happens.
        activity.setBackPressHandler(true) { handled++ }
        activity.onBackPressed()
        assertEquals(1, handled)
        // Registering with false stops routing back to the handler: handled stays at 1 for the
        // rest of the test.
        activity.setBackPressHandler(false) { handled++ }
        // When history exists, back calls goBack instead of closing the screen.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no history and no consuming handler, back finishes the activity.
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, handled)
        assertTrue(activity.isFinishing)
    }

    /** A recycled WebView is handed out again, on the new activity; one in use is not. */
    @Test
    fun poolHandsOutRecycledWebViewAgain() {
        // Plain activities are enough here, since the pool only needs a context to bind to.
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        val a = WebViewPool.obtainWebView(first)
        // A pooled WebView's context is a wrapper whose base is the activity it was handed to.
        assertSame(first, (a.context as ContextWrapper).baseContext)
        val b = WebViewPool.obtainWebView(second)
        // a is still in use, so the second request gets a different WebView.
        assertNotSame(a, b)
        WebViewPool.recycleWebView(a)
        // Idling lets any posted part of the recycling finish before the next request.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(a, WebViewPool.obtainWebView(second))
        // The reissued WebView is rebound to the activity that asked for it.
        assertSame(second, (a.context as ContextWrapper).baseContext)
    }

    /** The native log screen filters the in-app logs while another thread goes on logging. */
    @Test
    fun logFilterWhileAnotherThreadLogs() {
        // A background thread writes 20,000 entries while the main thread keeps filtering them.
        // The test passes if neither side throws.
        val logging = kotlin.concurrent.thread { repeat(20_000) { app.info.XsLogger.logDebug("bg $it") } }
        while (logging.isAlive) app.info.XsLogger.getLogs("bg")
        // Waits for the writer to end before the test returns.
        logging.join()
    }

    /** A page clears its storage domain; a domain whose name starts with it keeps its values. */
    @Test
    fun clearingAStorageDomainKeepsALongerNamedOne() {
        val root = webActivity().get().window.decorView
        // Sends a dsbridge call to XSSpApi with callback stub cb and returns what the page got
        // back.
        fun sp(method: String, data: String) = PageWebView.call(root, """_dsbridge call XSSpApi.$method {"data":$data,"_dscbstub":"cb"}""")
        sp("setValue", """{"domain":"shop","key":"k","value":"a"}""")
        sp("setValue", """{"domain":"shop2","key":"k","value":"b"}""")
        // Clearing "shop" must leave "shop2" intact, even though "shop2" starts with "shop".
        sp("clearValue", """{"domain":"shop"}""")
        assertTrue(sp("getValue", """{"domain":"shop2","key":"k"}""").any { it.contains(""""value":"b"""") })
        // A cleared key reads back as an empty string value.
        assertTrue(sp("getValue", """{"domain":"shop","key":"k"}""").any { it.contains(""""value":""""") })
    }

    /** Module details: a first label row keeps its padding when its holder is bound again, and a reused one loses it. */
    @Test
    fun infoRowsKeepTheirPaddingWhenRebound() {
        // An empty JSON object is enough module info to build the screen.
        val screen = open(MiniProgramInfoActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MiniProgramInfoActivity::class.java)
            .putExtra("key_mini_app_module_info", "{}")).get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_mini_program_info_list)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates a holder of view type 1 and keeps its starting top padding p.
        val row = adapter.createViewHolder(list, 1)
        val padding = row.itemView.paddingTop
        // Worked values: after two binds at position 1, the top padding is 3p; binding position 2
        // sets it back to p.
        repeat(2) { adapter.bindViewHolder(row, 1) }
        assertEquals(padding * 3, row.itemView.paddingTop)
        adapter.bindViewHolder(row, 2)
        assertEquals(padding, row.itemView.paddingTop)
    }

    /** Dragging the debug button moves it and opens no panel; a tap opens it. */
    @Test
    fun draggingTheDebugButtonOpensNoPanel() {
        // build() adds the button through the WindowManager, so it is found in the shadow's list
        // of added views.
        FloatingDebugView.Builder(webActivity().get()).build()
        val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
        val button = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<AppCompatButton>().last()
        // rawX is the screen coordinate used for dragging, and x is the location within the
        // button; y stays fixed.
        fun touch(action: Int, rawX: Float, x: Float) =
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, 400f, 0).apply { setLocation(x, 10f) })
        touch(MotionEvent.ACTION_DOWN, 500f, 20f)
        // Moving 200 px left in screen coordinates makes this a drag, so the release that follows
        // must not open the panel.
        touch(MotionEvent.ACTION_MOVE, 300f, -180f)
        touch(MotionEvent.ACTION_UP, 300f, 20f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowDialog.getLatestDialog())
        // A press and release at the same point is a tap and opens the BottomSheetDialog.
        touch(MotionEvent.ACTION_DOWN, 300f, 20f)
        touch(MotionEvent.ACTION_UP, 300f, 20f)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
    }

    /** The loading ring shown before layout turns on the ring once laid out, and stops while detached. */
    @Test
    fun loadingRingTurnsOnceLaidOutAndStopsWhenDetached() {
        // The ring sits inside a GONE parent, so it is shown before it has been laid out.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(screen).apply { visibility = View.GONE }
        val ring = TinyAppLoading(screen)
        parent.addView(ring, 200, 200)
        screen.setContentView(parent)
        // Draws the ring's current state into a 200×200 bitmap.
        fun frame() = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { ring.draw(Canvas(it)) }
        fun ticks() { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        // Time passes while the parent is still GONE.
        ticks()
        parent.visibility = View.VISIBLE
        ticks()
        // Once laid out, the ring paints a non-transparent pixel near the top centre.
        assertTrue(Color.alpha(frame().getPixel(100, 10)) > 0)
        parent.removeView(ring)
        // The frame taken after removal is compared with a later one: an equal frame means the
        // animation stopped while detached.
        val detached = frame()
        ticks()
        assertTrue(detached.sameAs(frame()))
        // After reattaching, a later frame must differ, which means the ring is turning again.
        parent.addView(ring, 200, 200)
        ticks()
        assertFalse(detached.sameAs(frame()))
    }

    /**
     * Collects the text of visible TextViews depth first. A view that is not visible hides its
     * whole subtree, so hidden layouts never count.
     */
    private fun texts(v: android.view.View): List<String> = when {
        v.visibility != android.view.View.VISIBLE -> emptyList()
        v is android.widget.TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
