package com.ixmeto.webview.bridge

import android.app.Activity
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.ixmeto.offlinemodule.ResourceResult
import com.ixmeto.webview.XSWebView
import app.common.toSafeString
import com.gyf.immersionbar.ktx.statusBarHeight
import app.info.DensityUtil
import app.info.XsLogger
import java.io.FileInputStream
import java.util.HashMap

class XSWebViewClient(
    private val xsWebView: XSWebView, private val callback: WebViewCallback?
) : WebViewClient() {
    private val tag = XSWebViewClient::class.java.simpleName
    /**
     * These two flags hold back onPageLoadFinished for a load interrupted by a redirect. Example:
     * page starts, URL is overridden before it finishes, first onPageFinished only clears
     * redirectPending, second onPageFinished reports.
     */
    private var redirectPending = false
    private var pageFinished = true


    /**
     * Sets window.deviceInfo to the map rendered by toSafeString, which holds the status bar
     * height converted from pixels to dp. It runs from onPageStarted and doUpdateVisitedHistory,
     * so the value is set again after each load and each history change.
     */
    private fun injectDeviceInfo() {
        val map = HashMap<String, Any>()
        val statusBarHeight = xsWebView.context.statusBarHeight
        map["statusBarHeight"] = DensityUtil.pxToDp(statusBarHeight, xsWebView.context)
        xsWebView.evaluateJavascript("window.deviceInfo = ${map.toSafeString()}", null)
    }

    /**
     * Mutates and returns the same map, which becomes the header set of every offline response
     * built in shouldInterceptRequest.
     */
    private fun addCorsHeaders(map: HashMap<String, String>): HashMap<String, String> {
        // 允许所有来源进行跨域访问
        map["Access-Control-Allow-Origin"] = "*"
        // 允许客户端在实际请求中携带哪些自定义头
        map["Access-Control-Allow-Headers"] = "*"
        // 允许客户端在实际请求中携带哪些类型的凭证(cookies/authorization headers)
        map["Access-Control-Allow-Credentials"] = "true"
        return map
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        injectDeviceInfo()

        val history = xsWebView.copyBackForwardList()
        val size = history.size
        for (i in 0 until size) {
            val item = history.getItemAtIndex(i)
            XsLogger.logInfo("$tag history index --- $i url --- ${item.url}")
        }
        //清除首页历史栈多余的 data:text/html 和 about:blank 记录
        if (history.size > 0) {
            // Only the first entry is checked. When it is a data:text/html or about:blank
            // placeholder, the back/forward list is cleared so that going back cannot land on it.
            if (history.getItemAtIndex(0).url.contains("data:text/html")
                || history.getItemAtIndex(0).url.contains("about:blank")
            ) {
                xsWebView.clearHistory()
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        XsLogger.logDebug("$tag onPageFinished url:$url")
        if (!redirectPending) {
            pageFinished = true
        }
        if (pageFinished && !redirectPending) {
            callback?.onPageLoadFinished(url)
        } else {
            redirectPending = false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        XsLogger.logDebug("$tag onPageStarted url:${url}")
        // Marks a load as in progress, so a URL override that arrives before the next
        // onPageFinished is treated as a redirect.
        pageFinished = false
        callback?.onPageLoadStarted(url ?: "")
        injectDeviceInfo()
    }

    override fun onReceivedError(
        webview: WebView, request: WebResourceRequest, error: WebResourceError
    ) {
        super.onReceivedError(webview, request, error)
        //只处理MainFrame的失败回调
        if (request.isForMainFrame) {
            callback?.onPageError(error.description.toString())
        }
    }

    override fun onReceivedSslError(webview: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error cancels the load, with no logging and no callback.
        handler.cancel()
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: WebViewClient.RenderProcessGoneDetail
    ): Boolean {
        XsLogger.logError("${tag} onRenderProcessGone start")

        // detail.didCrash is only queried from Android O on; on earlier versions this returns
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }

        // A renderer that exited without crashing is reported through onRendererRecovered, and
        // returning true tells the web view the app has handled it. A crash is left to the
        // superclass.
        if (!detail.didCrash()) {
            // 渲染进程非崩溃退出，交由回调处理
            XsLogger.logError("${tag} onRenderProcessGone did no crash")
            callback?.onRendererRecovered()
            return true
        }
        XsLogger.logError("${tag} onRenderProcessGone did crash")
        return super.onRenderProcessGone(view, detail)
    }

    /**
     * 拦截H5所有的请求包括png css 等流
     */
    override fun shouldInterceptRequest(
        view: WebView?, request: WebResourceRequest
    ): WebResourceResponse? {
        XsLogger.logInfo("$tag shouldInterceptRequest thread id: ${Thread.currentThread().id} name: ${Thread.currentThread().name} url:${request.url}")
        var startTime = System.currentTimeMillis()
        var itemWebResourceResponse: WebResourceResponse? = null
        // All offline handling sits inside callback?.apply, so it runs only when a callback
        // exists; the null case is handled after the block.
        callback?.apply {
            val map = kotlin.collections.HashMap<String, String>()
            //添加跨域http请求头
            addCorsHeaders(map)
            val resource = findOfflineResource(request.url.toString())
            var endTime = System.currentTimeMillis()
            // A null or empty resource path means there is no offline copy, so the request goes to
            // the default loader.
            if (TextUtils.isEmpty(resource.resource)) {
                XsLogger.logInfo("$tag shouldInterceptRequest findOfflineResource fail cast:${(endTime - startTime)} url:${request.url}")
                itemWebResourceResponse = super.shouldInterceptRequest(view, request)
            } else {
                XsLogger.logInfo("$tag shouldInterceptRequest findOfflineResource success cast:${(endTime - startTime)} url:${request.url}")

                val mimeType = resource.mimeType
                val encoding = resource.encoding
                // The file at resource.resource is opened as the body and served with status 200,
                // the resource's mime type and encoding, and the CORS headers; startTime to
                // endTime measures only the lookup.
                val result = WebResourceResponse(
                    mimeType, encoding, 200, "ok", map, FileInputStream(resource.resource)
                )
                itemWebResourceResponse = result
            }
        }

        if (callback == null) {
            XsLogger.logInfo("$tag shouldInterceptRequest findOfflineResource online url:${request.url}")
            itemWebResourceResponse = super.shouldInterceptRequest(view, request)
        }
        return itemWebResourceResponse
    }

    override fun shouldOverrideUrlLoading(view: WebView?, urlString: String?): Boolean {
        return handleUrlOverride(urlString)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?, request: WebResourceRequest?
    ): Boolean {
        val urlString: String = request?.url?.toString() ?: ""
        return handleUrlOverride(urlString)
    }

    private fun handleUrlOverride(urlString: String?): Boolean {
        XsLogger.logDebug("$tag overrideUrl:$urlString")
        val context = xsWebView.context
        when (urlString) {
            "app://closeWebView" -> {
                //关闭H5
                when (context) {
                    is Activity -> {
                        context.onBackPressed()
                    }
                    is MutableContextWrapper -> {
                        if (context.baseContext is Activity) (context.baseContext as Activity).onBackPressed()
                    }
                }
                return true
            }
        }

        // Any other URL loads normally. If it arrives while a load is still unfinished, it is
        // flagged as a redirect, and pageFinished is reset so the new load must finish before it
        // is reported.
        if (!pageFinished) {
            redirectPending = true
        }
        pageFinished = false
        return false

    }

    /**
     * findOfflineResource is called with every intercepted request URL and declines by returning a
     * result whose resource is empty.
     */
    interface WebViewCallback {
        fun findOfflineResource(fileName: String): ResourceResult
        fun onPageError(reason: String)

        fun onPageLoadStarted(url: String)
        fun onPageLoadFinished(url: String)
        fun onRendererRecovered()
    }
}
