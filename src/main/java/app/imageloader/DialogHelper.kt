/*
 * Wraps the app's dialog calls in one object: confirmations go through ConfirmDialog's builder,
 * menus and tips through the dialogkit widgets, and dismissAll closes dialogs through BaseDialog.
 */
package app.imageloader

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import app.ui.confirm.ConfirmDialog
import app.ui.confirm.ConfirmDialog.ConfirmCallback
import dialogkit.listener.OnMenuItemClickListener
import dialogkit.widget.BaseDialog
import dialogkit.widget.MenuDialog
import dialogkit.widget.TipDialog

/**
 * 弹窗帮助类
 */
object DialogHelper {

    fun showConfirm(
        activity: Activity,
        title: String = "",
        content: String = "",
        cancelableOnTouchOutside: Boolean = true,
        cancelHidden: Boolean = false,
        confirmListener: ConfirmCallback? = null
    ) {
        // The title is shown in the dialog's description view. A null confirmListener leaves the
        // confirm button just dismissing the dialog, while a non-null one replaces that, so the
        // callback must call dismiss itself.
        val builder = ConfirmDialog.Builder(activity)
            .setTitle(title)
            .setContent(content)
            .setCancelableOnTouchOutside(cancelableOnTouchOutside)
            .setConfirmListener(confirmListener)
            .setCancelHidden(cancelHidden)
        builder.show()
    }

    fun showMenu(
        activity: AppCompatActivity,
        menus: Array<String>,
        listener: OnMenuItemClickListener
    ) {
        MenuDialog.show(activity, menus, listener)
    }

    fun showMessage(activity: AppCompatActivity, message: String) {
        TipDialog.show(activity, message)
    }

    /**
     * 显示不会自动消失的加载提示，由dismissAll关闭
     */
    fun showLoading(activity: Activity, message: String) {
        // Non-AppCompat activities get no loading tip at all, because TipDialog.show takes an
        // AppCompatActivity.
        if (activity is AppCompatActivity) {
            TipDialog.show(activity, message)
        }
    }

    fun dismissAll() {
        BaseDialog.dismissAll()
    }
}
