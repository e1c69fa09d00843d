/*
 * Shows a loading label with a percentage. The text view is bound in onCreate, which Dialog runs
 * on first show, so setProgress works only after the dialog has been shown.
 */
package com.ixmeto.xs_webview_plugin.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.ixmeto.xs_webview_plugin.R

class LoadingDialog(context: Context) : Dialog(context) {
    private lateinit var mText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)

        mText = findViewById(R.id.tv_text)
        // Touches outside do not dismiss it; the back key still follows the dialog's cancelable
        // setting.
        setCanceledOnTouchOutside(false)
    }

    fun setProgress(progress: Int) {
        mText.text = "加载中: $progress%"
    }
}
