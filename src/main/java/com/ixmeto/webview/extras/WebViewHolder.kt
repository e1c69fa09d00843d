package com.ixmeto.webview.extras

import com.ixmeto.webview.XSWebView

/**
 * Holds one XSWebView for its whole life; only the enabled flag can change.
 */
class WebViewHolder(private val webView: XSWebView, private var enabled: Boolean) {

    fun isEnabled(): Boolean {
        return enabled
    }

    fun getWebView():XSWebView {
        return webView;
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Delegates to the web view so the holder prints the same as the view it wraps.
     */
    override fun toString(): String {
        return webView.toString()
    }
}
