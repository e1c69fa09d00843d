/*
 * Thin wrappers that write error and debug lines to the log under XS_PUSH_TAG.
 */
package app.push.net

import android.util.Log

object PushLogger {
    @JvmStatic
    fun error(message: String) {
        Log.e("XS_PUSH_TAG", message)
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d("XS_PUSH_TAG", message)
    }
}
