/*
 * Shows a white overlay that holds either a loading spinner with an optional percentage and hint,
 * or an error message with an optional retry button. Construction inflates the layout, looks up
 * the child views and hides the overlay. showLoading, showError and hideLoading then switch the
 * child views' visibility, each running its body through MainThreadUtil.runOnMainThread so callers
 * can invoke them from any thread.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.common.R
import app.info.MainThreadUtil
import app.info.XsLogger

/**
 * <p>description：加载中、加载失败状态视图
 */
class LoadingStateView(context: Context) : RelativeLayout(context) {
    private val logTag = LoadingStateView::class.java.simpleName
    private lateinit var loadingView: TinyAppLoading
    private lateinit var tvProgress: TextView
    private lateinit var tvDesc: TextView
    private lateinit var ivError: ImageView
    private lateinit var tvError: TextView
    private lateinit var btRetry: Button

    private var loading: Boolean = false

    init {
        initView()
    }

    /**
     * Returns true so the touch listener set in initView reports every touch as handled, which
     * keeps touches from reaching views behind the overlay.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun initView() {
        XsLogger.logInfo("$logTag initView")
        id = R.id.loadingLayout
        // The child views looked up below exist only after this inflation, so the lateinit
        // assignments must come after it.
        inflate(context, R.layout.layout_tiny_app_loading, this)

        // 背景色设置
        setBackgroundColor(Color.WHITE)

        // 消费点击事件
        setOnTouchListener { _, _ ->
            performClick()
        }

        // 决定默认隐藏还是显示
        visibility = View.GONE

        loadingView = findViewById(R.id.loading_view)
        tvProgress = findViewById(R.id.tv_progress)
        tvDesc = findViewById(R.id.tv_desc)
        ivError = findViewById(R.id.iv_error)
        tvError = findViewById(R.id.tv_error)
        btRetry = findViewById(R.id.bt_retry)
        XsLogger.logInfo("$logTag initView End")
    }

    // 显示加载状态
    fun showLoading(progress: Int = 0, hint: String = "加载中") = MainThreadUtil.runOnMainThread {
        loading = true
        tvProgress.text = "${progress}%"
        tvDesc.text = hint
        visibility = View.VISIBLE
        loadingView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the label's space; for example showLoading(45) shows
        // "45%", while the default 0 hides the text.
        tvProgress.visibility = if (progress == 0) View.INVISIBLE else View.VISIBLE
        tvDesc.visibility = View.VISIBLE
        btRetry.visibility = View.GONE
        ivError.visibility = View.GONE
        tvError.visibility = View.GONE
    }

    // 隐藏加载状态
    fun hideLoading() = MainThreadUtil.runOnMainThread {
        loading = false
        visibility = View.GONE
    }

    // 显示错误状态
    fun showError(
        msg: String,
        listener: OnClickListener? = null,
    ) = MainThreadUtil.runOnMainThread {
        loading = false
        visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        tvProgress.visibility = View.GONE
        tvDesc.visibility = View.GONE
        btRetry.visibility = View.VISIBLE
        ivError.visibility = View.VISIBLE
        tvError.visibility = View.VISIBLE
        tvError.text = msg
        // With no listener the retry button stays hidden; a later call with a listener replaces
        // the one set before.
        if (listener != null) {
            btRetry.visibility = View.VISIBLE
            btRetry.setOnClickListener(listener)
        } else {
            btRetry.visibility = View.GONE
        }
    }
}
