/*
 * Keeps a single popup on screen for toasts and loading indicators and closes it on a timer or on
 * request. Every show method first cancels the pending timer, then closes the current popup, then
 * builds a new ToastPopup and stores it. Timed toasts start a coroutine that waits and then closes
 * the popup on the main thread, while the loading popup from show stays until dismiss or the next
 * show. The fields are not synchronized, and the shown callers reach this class through
 * MainThreadUtil.runOnMainThread.
 */
package app.load.toast

import android.app.Activity
import app.main.load.R
import app.load.toast.view.ToastPopup
import app.load.toast.view.ToastPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ToastUtils private constructor() {
    companion object{
        /**
         * The companion caches the holder's single instance, so getInstance always returns the
         * same ToastUtils.
         */
        private val instance = InstanceHolder.getInstance()

        fun getInstance() = instance
    }

    private object InstanceHolder {
        private val instance = ToastUtils()
        fun getInstance() = instance
    }

    /**
     * This is the only popup this class tracks; creating a new one without closing it first would
     * leave the old one unreachable on screen.
     */
    private var currentToast: ToastPopup? = null
    /**
     * This is the timer for the current timed popup. It is null after a cancel, and it is never
     * set by show.
     */
    private var autoDismissJob: Job? = null
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    private fun showInternal(
        activity: Activity,
        text: String,
        iconResId: Int,
        duration: Int
    ) {
        // The timer is cancelled before the new popup is created. A leftover timer calls
        // dismissCurrentToast, which would otherwise close the new popup early.
        cancelAutoDismiss()
        dismissCurrentToast()
        currentToast = ToastPopup(activity).apply {
            showIcon(iconResId)
            showMessage(text)
            show()
        }
        scheduleAutoDismiss(duration.toAutoDismissMillis())
    }

    /**
     * 秒转毫秒，未指定时默认3秒
     */
    private fun Int.toAutoDismissMillis(): Long {
        // A value of zero or less means the 3 second default. For example, 0 gives 3000 ms, -1
        // gives 3000 ms and 4 gives 4000 ms.
        return if (this <= 0) 3000L else this * 1000L
    }

    private fun scheduleAutoDismiss(millis: Long) {
        autoDismissJob = scope.launch {
            // The delay runs on the IO scope, and the popup is closed only after switching to
            // Main.
            delay(millis)
            withContext(Dispatchers.Main) {
                dismissCurrentToast()
            }
        }
    }

    fun showSuccess(activity: Activity,text: String,duration: Int) {
        showInternal(activity, text, R.drawable.toast_success,duration)
    }

    /**
     * 错误提示 duration 秒
     */
    fun showError(activity: Activity,text: String,duration: Int) {
        showInternal(activity, text, R.drawable.toast_error,duration)
    }

    /**
     * 标准提示 duration 秒
     */
    fun showInfo(activity: Activity,text: String,duration: Int) {
        showInternal(activity, text, R.drawable.toast_info,duration)
    }

    /**
     * 指定位置显示信息
     */
    fun showAt(activity: Activity,text: String, position: ToastPosition, duration: Int) {
        // This follows the same cancel, close, create and schedule order as showInternal, but sets
        // no icon.
        cancelAutoDismiss()
        dismissCurrentToast()
        currentToast = ToastPopup(activity).apply {
            showMessage(text)
            show(position)
        }
        scheduleAutoDismiss(duration.toAutoDismissMillis())
    }

    /**
     * 显示加载中，不会自动消失，需调用 dismiss 关闭
     */
    fun show(activity: Activity,text: String,isCanceledOnTouchOutside: Boolean = true) {
        cancelAutoDismiss()
        dismissCurrentToast()
        currentToast = ToastPopup(activity).apply {
            showLoading()
            showMessage(text)
            enableOutsideTouch(isCanceledOnTouchOutside)
            show()
            // Marked non-dismissible after showing, and no timer is scheduled. Only dismiss() or
            // the next popup closes it.
            setDismissible(false)
        }
    }

    private fun dismissCurrentToast() {
        currentToast?.let { popup ->
            // A loading popup from show() is non-dismissible; lift that so it closes before its
            // reference is dropped.
            popup.setDismissible(true)
            popup.dismiss()
            currentToast = null
        }
    }

    private fun cancelAutoDismiss() {
        // Only an active job is cancelled and cleared. A job that has already finished is left in
        // the field, where it has no effect.
        autoDismissJob?.takeIf { it.isActive }?.also {
            it.cancel()
            autoDismissJob = null
        }
    }

    fun dismiss() {
        // The popup is made dismissible before the timer is cancelled and dismissCurrentToast
        // runs, so a loading popup from show can close.
        currentToast?.setDismissible(true)
        cancelAutoDismiss()
        dismissCurrentToast()
    }
}
