/*
 * Receives an XsToolBar through setToolbar and offers a reset call.
 */
package com.ixmeto.webview.plugin

import com.ixmeto.library.view.XsToolBar

interface ToolbarBinder {
    fun setToolbar(toolbar: XsToolBar)

    fun reset()
}
