/*
 * Lets a plugin obtain its activity, its web view and an optional toolbar.
 */
package com.ixmeto.webview.plugin

import app.common.ui.BaseActivity
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.webview.XSWebView

interface PluginHost {
    fun provideActivity(): BaseActivity

    fun provideWebView(): XSWebView

    fun provideToolbar(): XsToolBar?
}
