/*
 * Shows an update prompt using the same dialog layout as DialogActivity. The title and body come
 * from extras; confirm opens the download URL through BrowserLauncher and cancel closes the
 * activity. A forced update hides the cancel button, and since back is ignored and confirm does
 * not finish, the prompt then stays on screen.
 */
package com.ixmeto.xs_webview_plugin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.info.BrowserLauncher

class UpgradeActivity : AppCompatActivity() {

    companion object {

        private const val KEY_TITLE = "key_title"

        private const val KEY_CONTENT = "key_content"

        private const val KEY_URL = "key_url"

        private const val KEY_FORCE_UPDATE = "key_force_update"

        fun navigate(
            context: Context,
            title: String,
            content: String,
            url: String,
            forceUpdate: Boolean
        ) {
            val intent = Intent(context, UpgradeActivity::class.java)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_FORCE_UPDATE, forceUpdate)
            context.startActivity(intent)
        }
    }

    /**
     * Uses the same rounding as DialogActivity: 300 dp at density 3.0 gives 900.5, which truncates
     * to 900.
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
        val downloadUrl = intent.getStringExtra(KEY_URL)
        // A missing flag reads as false, so the cancel button shows by default, which is the
        // reverse of DialogActivity, where it is hidden by default.
        val forceUpdate = intent.getBooleanExtra(KEY_FORCE_UPDATE, false)

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvContent = findViewById<TextView>(R.id.tv_content)

        tvTitle.text = titleText
        tvContent.text = contentText

        findViewById<FrameLayout>(R.id.fl_cancel).visibility =
            if (forceUpdate) View.GONE else View.VISIBLE

        val wlp = window?.attributes

        wlp?.width = dip2px(300f)

        window?.attributes = wlp

        // The activity stays open after the browser is launched.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            BrowserLauncher.openInBrowser(this, downloadUrl)
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            this.finish()
        }
    }

    /**
     * super is not called, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
        //拦截返回按钮
    }
}
