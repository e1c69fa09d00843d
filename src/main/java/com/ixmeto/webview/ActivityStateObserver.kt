/*
 * Passes the foreground and background changes reported by ForegroundMonitor to activities that
 * extend BaseActivity. Other activities are ignored.
 */
package com.ixmeto.webview

import android.app.Activity
import app.common.ui.BaseActivity
import com.ixmeto.webview.extras.ForegroundMonitor

internal class ActivityStateObserver : ForegroundMonitor.ForegroundListener {
    override fun onForeground(act: Activity) {
        if (act is BaseActivity) {
            act.fromBackGround()
        }
    }

    override fun onBackground(act: Activity) {
        if (act is BaseActivity) {
            act.toBackGround()
        }
    }
}
