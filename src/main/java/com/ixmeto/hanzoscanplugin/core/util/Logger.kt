/*
 * Writes debug and warning lines to logcat under one fixed tag, with no file output and no level
 * filtering.
 */
package com.ixmeto.hanzoscanplugin.core.util

import android.util.Log

object Logger {

    private const val TAG = "EvvirexScanPlugin"

    /**
     * A null message is written as an empty string, so a null never reaches Log.
     */
    @JvmStatic
    fun logDebug(messge: String?) {
        Log.d(TAG, messge ?: "")
    }

    @JvmStatic
    fun logWarn(messge: String?) {
        Log.w(TAG, messge ?: "")
    }

}
