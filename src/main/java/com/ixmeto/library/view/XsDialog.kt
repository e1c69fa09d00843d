/*
 * Shows a custom title, content and two-button dialog inflated from layout_xs_dialog. Builder
 * creates the XsDialog at once and wires listeners and button style immediately, but holds title,
 * content and outside-touch cancelation until show() applies them. Progress, button enabling, the
 * edit field, show and dismiss hand their view work to MainThreadUtil.runOnMainThread. The back
 * key never closes the dialog, and the cancel button dismisses it until a cancel listener replaces
 * that handler.
 */
package com.ixmeto.library.view

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import app.common.ui.R
import app.info.MainThreadUtil

class XsDialog (private val activity: Activity) {

    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_xs_dialog, null, false)
    private val titleView: AppCompatTextView = view.findViewById(R.id.dialog_title)
    private val contentView: AppCompatTextView = view.findViewById(R.id.dialog_content)
    private val cancelButton: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.dialog_cancel).apply {
        text = "取消"
    }
    private val confirmButton: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.dialog_confirm).apply {
        text = "确定"
    }
    private val editText: AppCompatEditText = view.findViewById<AppCompatEditText>(R.id.dialog_edit).apply {
        hint = "请输入"
    }
    private val progressBar: ProgressBar = view.findViewById(R.id.dialog_progress)

    /**
     * The cancel button's default click dismisses the dialog. setCancelListener replaces this
     * handler, since a view keeps one click listener, so a custom cancel block must call dismiss()
     * itself.
     */
    private val dialog: AlertDialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog).create().apply {
        setCancelable(false)
        setView(view)
        cancelButton.setOnClickListener { this@XsDialog.dismiss() }
    }

    private fun setTitleText(text: String) {
        this.titleView.text = text
    }

    private fun setContentText(text: String) {
        // Empty text hides the content view instead of leaving a blank gap, and any other text
        // shows it again.
        if (TextUtils.isEmpty(text)){
            this@XsDialog.contentView.visibility = View.GONE
        }else{
            this@XsDialog.contentView.visibility = View.VISIBLE
            this@XsDialog.contentView.text = text
        }
    }

    /**
     * The input is trimmed, so "  abc " returns "abc" and whitespace-only input returns an empty
     * string.
     */
    fun getInputText(): String{
        return editText.text.toString().trim()
    }

    private fun showDialog() {
        if (!this@XsDialog.dialog.isShowing) {
            MainThreadUtil.runOnMainThread{
                this@XsDialog.dialog.show()
                // The theme's window background is swapped for a transparent one, so only the
                // inflated layout is drawn.
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }

    fun showEditText(){
        MainThreadUtil.runOnMainThread{
            this@XsDialog.editText.visibility = View.VISIBLE
        }
    }

    fun setConfirmEnabled(enable: Boolean){
        MainThreadUtil.runOnMainThread{
            this@XsDialog.confirmButton.isEnabled = enable
        }
    }

    private fun setCanceledOnTouchOutside(cancelable: Boolean) {
        this@XsDialog.dialog.setCanceledOnTouchOutside(cancelable)
    }

    /**
     * True gives the single-button form, where confirm takes the rounded background and cancel is
     * removed from the layout. False restores both buttons.
     */
    private fun applyButtonStyle(isSingleButton: Boolean) {
        if (isSingleButton) {
            confirmButton.setBackgroundResource(R.drawable.bg_dialog_confirm_round)
            cancelButton.visibility = View.GONE
        } else {
            confirmButton.setBackgroundResource(R.drawable.bg_dialog_confirm)
            cancelButton.visibility = View.VISIBLE
        }
    }

    /**
     * Inside these lambdas this is the XsDialog, so callbacks get the wrapper rather than the
     * AlertDialog.
     */
    private fun setDismissListener(block: (dialog: XsDialog) -> Unit) {
        this@XsDialog.dialog.setOnDismissListener { block.invoke(this) }
    }

    private fun setCancelListener(block: (dialog: XsDialog) -> Unit) {
        cancelButton.setOnClickListener { block.invoke(this) }
    }

    private fun setConfirmListener(block: (dialog: XsDialog) -> Unit) {
        confirmButton.setOnClickListener { block.invoke(this) }
    }

    fun setProgress(progress: Int){
        MainThreadUtil.runOnMainThread{
            progressBar.progress = progress
            // Both ends hide the bar but keep its space: 0 and 100 give INVISIBLE, while 50 shows
            // it. The value is stored either way.
            when(progress){
                100, 0 -> progressBar.visibility = View.INVISIBLE
                else -> progressBar.visibility = View.VISIBLE
            }
        }
    }

    fun setCancelEnabled(enable: Boolean){
        MainThreadUtil.runOnMainThread{
            cancelButton.isEnabled = enable
        }
    }

    fun dismiss(){
        // The isShowing check runs on the calling thread, and only the dismiss call is posted.
        // Dismissing fires any listener set through setDismissListener.
        if (dialog.isShowing){
            MainThreadUtil.runOnMainThread{
                dialog.dismiss()
            }
        }
    }

    /**
     * One Builder owns one XsDialog, so calling show() again reuses it with the current title,
     * content and cancelable values.
     */
    class Builder(context: Activity) {
        private val dialog: XsDialog = XsDialog(context)
        private var title: String = ""
        private var content = ""
        /**
         * Defaults to true. It only governs touches outside the dialog, because the back key stays
         * disabled.
         */
        private var cancelable = true

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setOnDismissListener(block: (dialog: XsDialog) -> Unit): Builder {
            dialog.setDismissListener(block)
            return this
        }

        fun setOnCancelListener(block: (dialog: XsDialog) -> Unit): Builder {
            dialog.setCancelListener(block)
            return this
        }

        fun setOnConfirmListener(block: (dialog: XsDialog) -> Unit): Builder {
            dialog.setConfirmListener(block)
            return this
        }

        /**
         * Passes enable as the single-button flag, so true hides cancel and rounds confirm. Unlike
         * XsDialog.setConfirmEnabled, it leaves confirmButton.isEnabled unchanged.
         */
        fun setConfirmEnabled(enable: Boolean): Builder{
            dialog.applyButtonStyle(enable)
            return this
        }

        fun showEditText(): Builder{
            dialog.showEditText()
            return this
        }

        fun show() {
            dialog.setTitleText(title  )
            dialog.setContentText(content)
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.showDialog()
        }

    }

}
