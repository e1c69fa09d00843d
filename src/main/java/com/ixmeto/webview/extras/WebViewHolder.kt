package com.ixmeto.webview.extras

import com.ixmeto.webview.XSWebView

/**
 * Holds one XSWebView for its whole life; only the in-use flag can change.
 */
class WebViewHolder(val webView: XSWebView, var isInUse: Boolean) {

    /**
     * Delegates to the web view so the holder prints the same as the view it wraps.
     */
    override fun toString(): String {
        return webView.toString()
    }
}
