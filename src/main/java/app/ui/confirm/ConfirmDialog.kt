/*
 * Shows a yes/no dialog built from R.layout.layout_dialog inside an AppCompat AlertDialog. The
 * constructor inflates the views and wires both buttons to dismiss. The nested Builder records
 * options and, in show, pushes them into the private setters before opening the window at a fixed
 * width. Outside code configures and shows the dialog only through Builder, and closes it with
 * dismiss.
 */
package app.ui.confirm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.bridge.R

class ConfirmDialog(private val context: Context) {

    interface ConfirmCallback {
        fun onConfirm(dialog: ConfirmDialog)
    }

    private val dialog: AlertDialog

    private val descView: TextView
    private val contentView: TextView
    private val cancelButton: TextView
    private val confirmButton: TextView
    private val cancelContainer: FrameLayout

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog, null, false)
        descView = view.findViewById(R.id.tv_dialog_desc)
        contentView = view.findViewById(R.id.tv_dialog_content)
        cancelButton = view.findViewById(R.id.tv_dialog_cancel)
        confirmButton = view.findViewById(R.id.tv_dialog_confirm)
        cancelContainer = view.findViewById(R.id.fl_dialog_cancel)

        dialog = AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back-key cancel is off; touch-outside behaviour is set later from the Builder option.
        dialog.setCancelable(false)
        dialog.setView(view)

        // Both buttons only close the dialog until setConfirmListener or setCancelListener
        // replaces these listeners.
        confirmButton.setOnClickListener { dismiss() }
        cancelButton.setOnClickListener { dismiss() }
    }

    /**
     * Public so that a ConfirmCallback, which receives this dialog, can close it.
     */
    fun dismiss() {
        dialog.dismiss()
    }

    private fun setCancelListener(listener: View.OnClickListener) {
        cancelButton.setOnClickListener(listener)
    }

    private fun setContent(content: String) {
        contentView.text = content
    }

    private fun setDescription(description: String) {
        descView.text = description
    }

    private fun setCancelHidden(hidden: Boolean) {
        cancelContainer.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    private fun setCancelableOnTouchOutside(cancel: Boolean) {
        dialog.setCanceledOnTouchOutside(cancel)
    }

    private fun setConfirmListener(listener: ConfirmCallback?) {
        // Replaces the default dismiss, so confirm only runs the callback; with a null listener
        // the click does nothing.
        confirmButton.setOnClickListener { listener?.onConfirm(this) }
    }

    private fun showDialog() {
        dialog.show()
        val window = dialog.window
        val params = window?.attributes
        // The width is set after show() so it applies to the shown window; with no window nothing
        // changes.
        params?.width = dpToPx(300f)
        window?.attributes = params
    }

    private fun dpToPx(dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    class Builder(context: Context) {
        // The dialog is created along with the Builder, so each Builder owns one dialog, and
        // calling show twice reuses it with the current options.
        private val dialog = ConfirmDialog(context)

        private var title: String = ""
        private var content: String = ""
        private var cancelableOnTouchOutside: Boolean = true
        private var cancelHidden: Boolean = false
        private var confirmListener: ConfirmCallback? = null
        private var cancelListener: View.OnClickListener? = null

        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setCancelableOnTouchOutside(cancelable: Boolean): Builder {
            this.cancelableOnTouchOutside = cancelable
            return this
        }

        fun setCancelHidden(hidden: Boolean): Builder {
            this.cancelHidden = hidden
            return this
        }

        fun setConfirmListener(listener: ConfirmCallback?): Builder {
            this.confirmListener = listener
            return this
        }

        fun show() {
            // The title is written into the description view.
            dialog.setDescription(title)
            dialog.setContent(content)
            dialog.setCancelableOnTouchOutside(cancelableOnTouchOutside)
            dialog.setCancelHidden(cancelHidden)
            cancelListener?.let { dialog.setCancelListener(it) }
            // Null listeners are skipped, so the dismiss-on-click listeners from init stay in
            // place.
            confirmListener?.let { dialog.setConfirmListener(it) }
            dialog.showDialog()
        }
    }
}
