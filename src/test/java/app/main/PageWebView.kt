/*
 * A Robolectric shadow of WebView, installed through @Implements, lets a test stand in for a
 * page's scripts. Each script, URL, reload and cache clear is added to the shared got list and
 * then passed on to ShadowWebView. getProgress stays 0 until finishLoad. The companion finds a
 * WebView under a view, opens a file chooser through the WebView's chrome client, and calls
 * registered JavaScript interface methods by reflection. got is not cleared in this class, so
 * callers note its size before a step and read only the entries added after it.
 */
package app.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * Plays a page in the WebViews of a run: its JavaScript does not run under Robolectric, so a call
 * of the page's bridge is made on the interface the WebView registered, and every script and URL
 * the page then gets is recorded.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * The real WebView this shadow belongs to. It is passed to the client callbacks.
     */
    @RealObject
    private lateinit var web: WebView
    /**
     * Stays 0 until finishLoad, so code reading getProgress sees an unloaded page.
     */
    private var progress = 0

    @Implementation
    fun getProgress(): Int = progress

    /** The page finishes loading, as a real engine would report it. */
    fun finishLoad() {
        progress = 100
        // The chrome client hears of 100 before the view client hears the page finished, with the
        // URL last loaded. A null client is skipped.
        webChromeClient?.onProgressChanged(web, 100)
        webViewClient?.onPageFinished(web, lastLoadedUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Each call is recorded before delegating, so got keeps the order in which the calls were
        // made.
        got.add("script $script")
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun reload() {
        got.add("reload")
        super.reload()
    }

    @Implementation
    override fun clearCache(includeDiskFiles: Boolean) {
        got.add("clear cache")
        super.clearCache(includeDiskFiles)
    }

    @Implementation
    override fun loadUrl(url: String) {
        got.add("url $url")
        super.loadUrl(url)
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        got.add("url $url")
        super.loadUrl(url, additionalHttpHeaders)
    }

    companion object {
        /** Scripts and URLs the pages got, in order. */
        val got = mutableListOf<String>()

        /**
         * A depth-first search in child order that returns the root itself when it is a WebView,
         * else the first WebView under it, else null.
         */
        fun find(v: View): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }

        /**
         * The page's `<input type=file accept=…>` is tapped: the engine asks the WebView's chrome
         * client to show a file chooser; what the page then gets is recorded as `files […]`.
         */
        fun choose(root: View, accept: List<String>): List<String> {
            val web = find(root) ?: return listOf("no WebView")
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = accept.toTypedArray()
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.firstOrNull() ?: "*/*")
            }
            // The size of got before the chooser callback, so only the entries this chooser adds
            // are returned.
            val from = got.size
            // The callback records the chosen URIs as files [...], or files null when the chooser
            // passes null.
            val taken = shadowOf(web).webChromeClient?.onShowFileChooser(web, { uris -> got.add("files ${uris?.toList()}") }, params)
            ShadowLooper.idleMainLooper()
            // taken is null when there is no chrome client, and that is reported as not shown.
            return listOf("file chooser ${if (taken == true) "shown" else "not shown"}") + got.subList(from, got.size)
        }

        /**
         * Calls `interface.method(args…)` as the page's script would (the last argument takes the
         * rest of the line), lets the main looper run and returns the call's value and what the
         * page got meanwhile.
         */
        fun call(root: View, line: String): List<String> {
            val web = find(root) ?: return listOf("no WebView")
            // At most three parts: the interface name, the method name, and the rest of the line.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val target = shadowOf(web).getJavascriptInterface(parts[0]) ?: return listOf("no interface ${parts[0]}")
            // The first public method with that name. Overloads are not told apart.
            val method = target.javaClass.methods.firstOrNull { it.name == parts.getOrNull(1) }
                ?: return listOf("no method ${parts.getOrNull(1)}")
            val rest = parts.getOrNull(2) ?: ""
            // Methods with 0 or 1 parameters get the whole rest. For more parameters the rest is
            // split to fit: with a two-parameter method, a rest of a b c becomes a and b c.
            val args = if (method.parameterCount <= 1) listOf(rest) else rest.split(Regex("\\s+"), limit = method.parameterCount)
            val from = got.size
            method.isAccessible = true
            // Every argument is a String, and take drops the lone rest when the method has no
            // parameters.
            val value = method.invoke(target, *args.take(method.parameterCount).toTypedArray())
            ShadowLooper.idleMainLooper()
            return listOf("returned $value") + got.subList(from, got.size)
        }
    }
}
