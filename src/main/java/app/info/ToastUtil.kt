/*
 * Shows short toasts from any thread by handing the work to the main thread; showToast is an alias
 * of show, and a null msg shows as empty text.
 */
package app.info

import android.content.Context
import android.widget.Toast

/**
 * 吐司提示，可在任意线程调用，统一切到主线程显示
 */
object ToastUtil {

    @JvmStatic
    fun show(context: Context, msg: String?) {
        // Using the application context keeps the toast from holding an Activity; context itself
        // is the fallback when that is null.
        val appContext = context.applicationContext ?: context
        runOnMainThread {
            Toast.makeText(appContext, msg ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun showToast(context: Context, msg: String?) {
        show(context, msg)
    }
}
