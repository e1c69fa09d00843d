/*
 * Forwards browser chrome events from the web view to the host. Console output goes to XsLogger,
 * page progress and title go to the optional ChromeCallback, and file-input requests are served by
 * ImagePicker.
 */
package com.ixmeto.webview.bridge

import android.content.Context
import android.net.Uri
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import app.info.XsLogger
import com.ixmeto.webview.extras.ImagePicker

class WebChromeHandler(
    private val context: Context,
    private val listener: ChromeCallback?
) : WebChromeClient() {

    private val tag = WebChromeHandler::class.java.simpleName

    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
        XsLogger.logInfo("[WEB_VIEW_LOG][${message?.messageLevel()}][${message?.sourceId()}:${message?.lineNumber()}]:${message?.message()}")
        return super.onConsoleMessage(message)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener?.onProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        // A missing title is passed on as an empty string, so listeners never receive null.
        listener?.onReceivedTitle(title ?: "")
    }

    /**
     * Returns true so the web view waits for the callback instead of showing its own chooser; the
     * page's accept types are passed to the picker.
     */
    override fun onShowFileChooser(
        webview: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        ImagePicker.pickImage(
            context,
            params.getAcceptTypes()
        ) {

            XsLogger.logInfo("$tag onSelected:$it")
            // An empty selection is reported as an empty array, meaning nothing was chosen.
            // Otherwise the selected string is parsed into a single Uri.
            if (it.isEmpty()) {
                callback.onReceiveValue(arrayOf())
            } else {
                val uri = Uri.parse(it)
                callback.onReceiveValue(arrayOf(uri))
            }
        }
        return true

    }

    interface ChromeCallback {
        fun onReceivedTitle(title: String)
        fun onProgress(newProgress: Int)
    }
}
