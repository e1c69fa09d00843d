/*
 * Runs a block on the Android main thread, at once if already there, otherwise by posting it to
 * the main looper's queue.
 */
package app.info

import android.os.Handler
import android.os.Looper

// 在主线程执行 block，已在主线程时直接执行
fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post {
            block()
        }
    }
}

/**
 * 对象形式的入口，调用方写作`MainThreadUtil.runOnMainThread { }`
 */
object MainThreadUtil {
    @JvmStatic
    fun runOnMainThread(block: () -> Unit) = app.info.runOnMainThread(block)
}
