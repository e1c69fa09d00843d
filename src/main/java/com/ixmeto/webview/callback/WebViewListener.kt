package com.ixmeto.webview.callback

/**
 * WebView回调
 *
 */
interface WebViewListener {
    /**
     * 页面加载开始回调
     * @param url 加载的url
     */
    fun onLoadStart(url: String) {}

    /**
     * 页面加载完成回调
     * @param url 页面的完整url
     */
    fun onLoadFinish(url: String) {}

    /**
     * 页面加载错误回调
     * @param message 错误描述
     */
    fun onLoadError(message: String) {}

    /**
     * 页面加载进度变化
     * @param progress 进度
     */
    fun onProgress(progress: Int) {}

    /**
     * 页面 Title 变化
     * @param title Webview title
     */
    fun onReceivedTitle(title: String) {}
}
