/*
 * Holds debug settings. The enabled flag and the button position live only in memory, while the
 * debug and developer flags persist in PrefsStore and read as false until saved.
 */
package com.ixmeto.webview.debug

import app.info.PrefsStore

object DebugSettings {
    // 是否打开debug模式
    var isDebugEnabled = false

    var buttonX = -1

    var buttonY = -1

    fun saveDebugFlags(isDebug: Boolean, isDeveloper: Boolean) {
        PrefsStore.putBoolean("key_debug", isDebug)
        PrefsStore.putBoolean("key_debug_developer", isDeveloper)
    }

    fun isDebugPreference(): Boolean {
        return PrefsStore.getBoolean("key_debug", false)
    }

    fun isDeveloperDebug(): Boolean {
        return PrefsStore.getBoolean("key_debug_developer", false)
    }

}
