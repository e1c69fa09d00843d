/*
 * A WebView wrapper that records the first URL loaded. It passes Chrome and client events to one
 * WebViewListener and looks up offline resources through an optional ResourceInterceptor.
 * initWebView must run to connect these callbacks. Listeners set afterwards still apply, because
 * each callback reads the field when it fires. destroy releases the clients, the content and the
 * parent link before the base destroy runs.
 */
package com.ixmeto.webview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import app.info.XsLogger
import com.ixmeto.offlinemodule.ResourceResult
import com.ixmeto.webview.bridge.WebChromeHandler
import com.ixmeto.webview.bridge.XSWebViewClient
import com.ixmeto.webview.callback.ResourceInterceptor
import com.ixmeto.webview.callback.WebViewListener
import com.ixmeto.webview.extras.WebViewPool

class XSWebView : DSWebView {

    private val TAG = XSWebView::class.java.simpleName
    /**
     * This holds the first non-blank URL loaded. clearContent resets it.
     */
    private var initUrl: String = ""

    private var destroyed = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    fun getUserAgent(): String {
        return settings.userAgentString
    }

    override fun destroy() {
        XsLogger.logWarn("$TAG destroy $this")
        // The flag is set before release so that isDestroyed already reports true while cleanup
        // runs.
        destroyed = true
        releaseResources()
        super.destroy()
    }

    fun isDestroyed(): Boolean {
        return destroyed
    }

    fun setDestroy(value: Boolean) {
        destroyed = value
    }

    private var onLoadListener: WebViewListener? = null
    private var offlineFindResListener: ResourceInterceptor? = null

    fun setOfflineFindResListener(listener: ResourceInterceptor) {
        offlineFindResListener = listener
    }

    fun setOnLoadListener(listener: WebViewListener) {
        onLoadListener = listener
    }

    fun getInitUrl(): String {
        return initUrl
    }

    override fun loadUrl(url: String) {
        // This sends the call to the two-argument form, so the initial URL is recorded in one
        // place.
        loadUrl(url, null)
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        // Only the first load is kept. Loading "a" and then "b" leaves initUrl as "a". A null URL
        // stores "", so the next load is recorded instead.
        if (initUrl.isBlank()) {
            initUrl = url ?: ""
        }
        super.loadUrl(url, additionalHttpHeaders)
    }

    /**
     * 初始化 WebView
     */
    fun initWebView() {
        val startTime = System.currentTimeMillis()
        val ctx = context

        val webChromeHandler = WebChromeHandler(
            context = ctx,
            listener = object : WebChromeHandler.ChromeCallback {
                override fun onProgress(newProgress: Int) {
                        onLoadListener?.onProgress(newProgress)
                }

                override fun onReceivedTitle(title: String) {
                    onLoadListener?.onReceivedTitle(title)
                }
            }
        )

        setWebChromeClient(webChromeHandler)

        setWebViewClient(
            XSWebViewClient(
                xsWebView = this,
                callback = object : XSWebViewClient.WebViewCallback {
                    override fun onPageLoadStarted(url: String) {
                        onLoadListener?.onLoadStart(url)
                    }

                    override fun onPageLoadFinished(url: String) {
                        onLoadListener?.onLoadFinish(url)
                    }

                    override fun onPageError(msg: String) {
                        onLoadListener?.onLoadError(msg)
                    }

                    override fun findOfflineResource(resUrl: String): ResourceResult {
                        // With no interceptor set, an empty ResourceResult is returned.
                        return offlineFindResListener?.loadResource(resUrl) ?: ResourceResult("")
                    }

                    override fun onRendererRecovered() {
                        // After a renderer failure, the view reports an error, destroys itself and
                        // is taken out of the pool.
                        onLoadListener?.onLoadError("页面渲染异常~\n请退出后重试")
                        this@XSWebView.destroy()
                        WebViewPool.removeWebView(this@XSWebView)
                    }
                },
            ),
        )
        clearHistory()
        XsLogger.logInfo("$TAG doInit cast:${System.currentTimeMillis() - startTime}")
    }

    fun hasX5Extension(): Boolean {
        // This is null when the X5 kernel is not in use.
        return this.x5WebViewExtension != null
    }

    fun clearContent() {
        initUrl = ""
        // Loading empty HTML removes the current page without navigating to a URL.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
    }

    fun releaseResources() {
        // Listeners and clients are detached after the blank load, and the view is removed from
        // its parent so it can be dropped or reused.
        clearContent()
        setWebChromeClient(null)
        setWebViewClient(null)
        onLoadListener = null
        clearHistory()
        (parent as? ViewGroup)?.removeView(this)
    }
}
