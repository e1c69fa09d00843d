package com.ixmeto.webview.error

/**
 * webview 异常
 *
 */
class WebViewException(val code: Int, val msg: String) : RuntimeException(msg)
