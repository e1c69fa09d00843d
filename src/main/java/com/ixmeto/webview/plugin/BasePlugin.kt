/*
 * Base class for plugins that a PluginHost wires up. attach takes the host's activity and web
 * view, registers this plugin with the web view under getPluginName, and then calls onReady so
 * subclasses can set themselves up. Both fields stay uninitialized until attach runs, which
 * hasActivity and hasWebView check. The other lifecycle hooks are empty, and onActivityResult
 * returns false by default.
 */
package com.ixmeto.webview.plugin

import android.content.Intent
import app.common.ui.BaseActivity
import com.ixmeto.webview.XSWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * 功能插件
 */
abstract class BasePlugin : WebPlugin {
    protected lateinit var mWebView: XSWebView
    protected lateinit var mActivity: BaseActivity

    protected val applicationContext by lazy { mActivity.applicationContext }

    protected val activity: BaseActivity get() = mActivity

    protected val webView: XSWebView get() = mWebView

    protected val appContext get() = applicationContext

    protected val ioScope by lazy { CoroutineScope(Dispatchers.IO) }

    protected val mainScope by lazy { CoroutineScope(Dispatchers.Main) }

    protected fun hasActivity(): Boolean {
        return this::mActivity.isInitialized
    }

    protected fun hasWebView(): Boolean {
        return this::mWebView.isInitialized
    }

    override fun attach(api: PluginHost) {
        this.mActivity = api.provideActivity()
        this.mWebView = api.provideWebView()
        this.mWebView.registerPlugin(this, getPluginName())
        onReady()
    }

    override fun onDetach(api: PluginHost) {
    }

    override fun onDestroy() {
    }

    override fun onAttach(api: PluginHost) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    open fun onReady() {}
}
