package com.gyf.immersionbar

import android.app.Activity

/**
 * Status bar height of the served ImmersionBar, under the name the webview screens call.
 */
object StatusBarHelper {
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int = i_2.b(activity)
}
