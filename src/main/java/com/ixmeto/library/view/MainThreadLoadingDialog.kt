/*
 * A loading dialog whose show, dismiss and progress updates are all posted to the main looper, so
 * they can be called from any thread and run in the order they were called.
 */
package com.ixmeto.library.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import app.common.R

class MainThreadLoadingDialog(context: Context) : Dialog(context) {
    private lateinit var progressText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        progressText = findViewById(R.id.tv_text)
        // Tapping outside does not dismiss it; the back key still can, because cancelable keeps
        // its default.
        setCanceledOnTouchOutside(false)
    }

    override fun show() {
        // The dialog appears asynchronously, so isShowing can still be false right after this
        // returns.
        Handler(Looper.getMainLooper()).post { super.show() }
    }

    override fun dismiss() {
        // Queued behind any pending show, so a show followed by a dismiss from the same thread
        // first shows the dialog and then dismisses it.
        Handler(Looper.getMainLooper()).post { super.dismiss() }
    }

    fun updateProgress(progress: Int) {
        Handler(Looper.getMainLooper()).post {
            // progressText is only assigned in onCreate, which runs during the first show. This
            // must therefore run after show's posted call.
            progressText.text = "加载中: $progress%"
        }
    }
}
