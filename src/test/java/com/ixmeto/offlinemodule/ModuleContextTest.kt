/*
 * Drives the offline module end to end against the local test server. Each test publishes a
 * package through routes, loads it with OfflineModule(...).of(scope).load(), and waits on the
 * ModuleContext state flow for Succeed or Failed. It then checks what getModuleRes or the WebView
 * client serves. Every test calls OfflineTestSupport.start() first, because the module's
 * process-wide state must point at the current Robolectric application before any load. Published
 * packages and the server log stay alive across tests, so each test uses its own module id and
 * counts requests from a baseline.
 */
package com.ixmeto.offlinemodule

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.main.Dart
import app.main.MainActivity
import app.main.PageWebView
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.webview.activity.MiniProgramActivity
import com.ixmeto.webview.activity.WebMode
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.random.Random

/** An offline module is fetched from the server, installed and served through ModuleContext and MiniProgramActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class]) // WebViewPool keeps WebViews across tests, all with this shadow
class ModuleContextTest {
    private val routes get() = OfflineTestSupport.routes
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, so later
     * loads in the same test can still run on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A two-file package whose app.js holds the given text, so a test can tell versions apart by
     * reading app.js back from disk.
     */
    private fun files(js: String) = mapOf("index.html" to "<html>hi</html>".toByteArray(), "js/app.js" to js.toByteArray())

    /**
     * Starts a load in env prod and blocks until the state flow reaches Succeed or Failed,
     * skipping intermediate states. It returns the context together with that terminal state, or
     * throws if neither arrives within 20 s.
     */
    private fun loaded(moduleId: String): Pair<ModuleContext, LoadState> = runBlocking {
        val context = OfflineModule(moduleId, "prod", null).of(scope).load()
        context to withTimeout(20_000) { context.state().first { it is LoadState.Succeed || it is LoadState.Failed } }
    }

    @Test
    fun loadsServesAndSwitchesToNewerVersion() {
        OfflineTestSupport.start()
        routes.publish("shop", "prod", "1.0.0", "https://shop.example/index.html", 1, files("v1"), null)
        val (first, state) = loaded("shop")
        assertTrue("$state", state is LoadState.Succeed)
        // The query string does not stop the lookup: the request with ?v=1 still resolves to
        // js/app.js in the install dir.
        val res = first.getModuleRes("https://shop.example/js/app.js?v=1")
        assertEquals("application/javascript", res.mimeType)
        assertEquals("UTF-8", res.encoding)
        // resource is a file path, so reading it gives back the exact bytes that were published
        // for this version.
        assertEquals("v1", File(res.resource!!).readText())

        // A silent upgrade serves 1.0.0 at once, installs 1.1.0 behind it and offers it as candidate.
        routes.publish("shop", "prod", "1.1.0", "https://shop.example/index.html", 1, files("v2"), null)
        val (second, _) = loaded("shop")
        assertEquals("1.0.0", second.currentModule().mppManifest!!.version)
        // candidateModule yields null until the background install of the newer version finishes;
        // filterNotNull waits for the first real candidate, bounded by 20 s.
        val candidate = runBlocking { withTimeout(20_000) { second.candidateModule().filterNotNull().first() } }
        assertEquals("1.1.0", candidate.version)
        // refresh moves the context to the candidate and returns it, so after this getModuleRes
        // reads from the 1.1.0 install and app.js holds v2.
        assertEquals("1.1.0", second.refresh().mppManifest!!.version)
        assertEquals("v2", File(second.getModuleRes("https://shop.example/js/app.js").resource!!).readText())
    }

    @Test
    fun miniProgramActivityServesItsWebViewFromThePackage() {
        val app = OfflineTestSupport.start()
        routes.publish("mini", "prod", "1.0.0", "https://mini.example/index.html", 0, files("mini js"), null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The extras give the activity the module id and ask for offline mode, so its page is
        // expected to come from the installed package.
        val intent = Intent(app, MiniProgramActivity::class.java)
            .putExtra("key_mini_app_module_id", "mini").putExtra("key_mini_app_offline_mode", WebMode.OFFLINE)
        val activity = Robolectric.buildActivity(MiniProgramActivity::class.java, intent).setup().get()
        // Depth-first search for the first WebView. A WebView is returned as is, a ViewGroup's
        // children are searched in index order, and any other view gives null.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        // The page loads asynchronously, so this polls with 20_000 as the limit; before the
        // WebView exists the lookup gives null and the wait continues.
        Dart.await(20_000) { web(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } == "https://mini.example/index.html" }
        val w = web(activity.window.decorView)!!
        assertEquals("https://mini.example/index.html", shadowOf(w).lastLoadedUrl)

        // A sub-resource GET carrying a query string; the remaining members return fixed answers
        // the interface requires.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://mini.example/js/app.js?t=1")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the client the activity installed on the WebView directly; a non-null response
        // with the package's bytes shows the request was answered from the install dir despite the
        // query.
        val res = shadowOf(w).webViewClient.shouldInterceptRequest(w, request)!!
        assertEquals("application/javascript", res.mimeType)
        assertEquals("mini js", String(res.data.readBytes()))
    }

    @Test
    fun md5MismatchIsRejected() {
        OfflineTestSupport.start()
        // publish returns the package record, and changing its md5 afterwards alters only what is
        // advertised, not the package bytes.
        routes.publish("bad", "prod", "1.0.0", "https://bad.example/index.html", 0, files("x"), null).md5 = "0".repeat(32)
        val (_, state) = loaded("bad")
        // Requiring LoadFailed and an MD5 mention keeps a failure for some other reason from
        // passing.
        assertTrue("$state", state is LoadState.Failed && state.failedReason is FailedReason.LoadFailed)
        assertTrue(state.failedReason.message, state.failedReason.message.contains("MD5"))
    }

    @Test
    fun rangeDownloadSplitsBigPackagesAndSingleStreamTakesOneRequest() {
        OfflineTestSupport.start()
        // Random(1) is seeded, so big.bin holds the same 700 KiB on every run.
        val big = mapOf("index.html" to "<html/>".toByteArray(), "big.bin" to Random(1).nextBytes(700 * 1024))
        for ((id, ranges) in listOf("ranged" to true, "single" to false)) {
            // ranges is shared server state that switches Range support on or off, which is why it
            // is set back to true after the loop.
            routes.ranges = ranges
            routes.publish(id, "prod", "1.0.0", "https://$id.example/index.html", 0, big, null)
            // The server log spans all tests, so only the lines for this id's file URLs, counted
            // after this baseline, belong to this load.
            val before = OfflineTestSupport.server.log.count { it.contains("/files/$id-") }
            val (context, state) = loaded(id)
            assertTrue("$id $state", state is LoadState.Succeed)
            val requests = OfflineTestSupport.server.log.count { it.contains("/files/$id-") } - before
            // A range probe, then two ranges for 512 KiB..2 MiB; a single stream is the probe's reply.
            assertEquals(id, if (ranges) 3 else 1, requests)
            // Both paths must yield the whole file: 700 × 1024 = 716800 bytes.
            assertEquals(700 * 1024L, File(context.getModuleRes("https://$id.example/big.bin").resource!!).length())
        }
        routes.ranges = true
    }

    @Test
    fun unregisteredModuleFails() {
        OfflineTestSupport.start()
        // Nothing is published under this id, so the load ends as NotRegistered rather than as a
        // download failure.
        val (_, state) = loaded("nobody")
        assertTrue("$state", state is LoadState.Failed && state.failedReason is FailedReason.NotRegistered)
    }
}
