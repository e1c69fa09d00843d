/*
 * Shows a confirm dialog as an activity with a transparent window background. navigate passes the
 * title, body and options as intent extras, and onCreate reads them back. Pressing confirm
 * notifies FlutterBridge and then closes the activity, while cancel only closes it. Back presses
 * are swallowed, so the dialog can be left only through its buttons or, when allowed, a touch
 * outside.
 */
package com.ixmeto.xs_webview_plugin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixmeto.xs_webview_plugin.core.FlutterBridge

class DialogActivity : AppCompatActivity() {

    companion object {

        private const val KEY_TITLE = "key_title"

        private const val KEY_CONTENT = "key_content"

        private const val KEY_CANCEL_ON_TOUCH_OUTSIDE = "key_cancel_on_touch_outside"

        private const val KEY_SHOW_CANCEL_BUTTON = "key_show_cancel_button"

        /**
         * The given context is used as is; unlike HomeActivity.navigate, no FLAG_ACTIVITY_NEW_TASK
         * is added for a non-Activity context.
         */
        fun navigate(
            context: Context,
            title: String,
            content: String,
            cancelOnTouchOutside: Boolean,
            showCancelButton: Boolean
        ) {
            val intent = Intent(context, DialogActivity::class.java)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside)
            intent.putExtra(KEY_SHOW_CANCEL_BUTTON, showCancelButton)
            context.startActivity(intent)
        }
    }

    /**
     * Converts dp to pixels, adding 0.5 before truncation so the result rounds to nearest: at
     * density 2.625, 300 dp gives 787.5 + 0.5 = 788.
     */
    private fun dip2px(dpValue: Float): Int {
        val scale = this.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_dialog)
        // 设置 Dialog 窗口背景色
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        val titleText = intent.getStringExtra(KEY_TITLE)
        val contentText = intent.getStringExtra(KEY_CONTENT)
        val cancelOnTouchOutside =
            intent.getBooleanExtra(KEY_CANCEL_ON_TOUCH_OUTSIDE, false)
        // Both flags default to false when the extra is absent, so a missing extra hides the
        // cancel button and disables dismissal by an outside touch.
        val showCancelButton = intent.getBooleanExtra(KEY_SHOW_CANCEL_BUTTON, false)

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvContent = findViewById<TextView>(R.id.tv_content)

        tvTitle.text = titleText
        tvContent.text = contentText

        findViewById<FrameLayout>(R.id.fl_cancel).visibility =
            if (showCancelButton) View.VISIBLE else View.GONE

        // The window width is fixed at 300 dp; reassigning the attributes below is what applies
        // the new width to the window.
        val wlp = window?.attributes

        wlp?.width = dip2px(300f)

        window?.attributes = wlp

        // The confirmation is reported to the Flutter side before the activity finishes.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            (FlutterBridge.instance()).onDialogConfirm()
            this.finish()
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            this.finish()
        }

        setFinishOnTouchOutside(cancelOnTouchOutside)
    }

    /**
     * super is not called, so the back key never finishes this dialog.
     */
    override fun onBackPressed() {
        //拦截返回按钮
    }
}
