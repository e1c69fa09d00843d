/*
 * Inflates a top bar with close and refresh icons and lets callers attach click listeners to them,
 * with repeated refresh taps throttled.
 */
package com.ixmeto.library.view

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import app.common.R
import app.info.ToastUtil
import app.info.XsLogger

/**
 * <p>description：刷新 + 关闭按钮
 */
class TopActionLayout(context: Context) : RelativeLayout(context) {
    private val logTag = TopActionLayout::class.java.simpleName

    init {
        initView()
    }

    private fun initView() {
        XsLogger.logInfo("$logTag initView")
        id = R.id.topActionLayout
        inflate(context, R.layout.layout_top_action, this)
        XsLogger.logInfo("$logTag initView End")
    }

    fun setOnCloseClickListener(listener: OnClickListener) {
        findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener(listener)
    }

    fun setOnRefreshClickListener(listener: OnClickListener) {
        // The lambda captures this time and shares it across clicks. The 3000 ms window counts
        // from when this listener is set, then from the last accepted click, so a tap 1200 ms
        // after an accepted one only shows a toast.
        var lastClickTime = System.currentTimeMillis()
        findViewById<ImageView>(R.id.iv_refresh)
            .setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastClickTime > 3000) {
                    listener.onClick(it)
                    lastClickTime = currentTime
                } else {
                    ToastUtil.show(context, "正在刷新,请稍候")
                }
            }
    }
}
