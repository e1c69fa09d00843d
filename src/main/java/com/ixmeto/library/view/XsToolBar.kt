/*
 * Provides a header bar with back, refresh, title and two text buttons, inflated from a layout and
 * bound to an AppCompatActivity whose back handling the back icon triggers. The visibility, text
 * and color setters post their change through the view's message queue, so updates apply on the UI
 * thread in call order after the current work finishes, while the listener setters act at once.
 * setToolbarColor parses a color string for the background and picks a black or white tint from
 * its brightness. That tint is applied to the title, the text buttons and the back icon.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.common.R
import app.info.XsLogger

/**
 * @comment 自定义通用toolbar
 */
class XsToolBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    // 顶部区域按钮
    private var backButton: ImageView // 返回按钮
    private var refreshButton: ImageView // 刷新按钮
    private var titleView: TextView // 标题
    private var leftTextButton: TextView // 左侧文字按钮
    private var rightTextButton: TextView // 右侧文字按钮
    /**
     * This is cast from the constructor context, so the view must be created with an
     * AppCompatActivity context or construction fails with a ClassCastException.
     */
    private var activity: AppCompatActivity

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_header, this, true)

        // 初始化控件
        leftTextButton = findViewById(R.id.toolbarLeftTextBtn)
        backButton = findViewById(R.id.ivBack)
        titleView = findViewById(R.id.toolbarTitle)
        refreshButton = findViewById(R.id.toolbarRefresh)
        rightTextButton = findViewById(R.id.toolbarRightTextBtn)
        activity = context as AppCompatActivity
        bindClickListeners()
    }

    /** 点击监听 **/
    private fun bindClickListeners() {
        backButton.setOnClickListener { handleBackClick(it) }
        leftTextButton.setOnClickListener { onLeftTextClick(it) }
        rightTextButton.setOnClickListener { onRightTextClick(it) }

        // 默认隐藏左右侧的文本按钮
        setLeftTextButtonVisibility(View.GONE)
        // These hides are posted during construction, so a visibility that a caller sets after
        // construction is queued later and wins.
        setRightTextButtonVisibility(View.GONE)
    }

    /** 设置主题颜色 **/
    fun setToolbarColor(color: String?) {
        try {
            val parseColor = Color.parseColor(color)
            setBackgroundColor(parseColor)
        } catch (e: Exception) {
            XsLogger.logError("未设置主题色，解析颜色失败")
        }

        // 适配标题颜色
        val titleColor = if (isLightColor(color)) "#000000" else "#FFFFFF"
        setTitleColor(Color.parseColor(titleColor))
    }

    fun isLightColor(color: String?): Boolean {
        var result = true
        try {
            // 解析颜色值
            val parseColor = Color.parseColor(color)
            // 提取RGB分量
            val r: Int = Color.red(parseColor)
            val g: Int = Color.green(parseColor)
            val b: Int = Color.blue(parseColor)

            // 计算颜色的亮度
            val brightness = (0.299 * r + 0.587 * g + 0.114 * b) / 255
            // 判断是否为浅色
            result = 1 - brightness < 0.5
        } catch (e: Exception) {
            XsLogger.logError("解析主题色失败,e = $e")
        }

        return result
    }

    /** 设置标题颜色 **/
    fun setTitleColor(color: String) {
        try {
            val parseColor = Color.parseColor(color)
            // Delegates to the Int overload, so a valid string is also applied through a posted
            // runnable.
            setTitleColor(parseColor)
        } catch (e: Exception) {
            XsLogger.logError("未设置标题颜色，解析颜色失败")
        }
    }

    /** 设置标题颜色 **/
    fun setTitleColor(color: Int) {
        // post queues the runnable, so a color set before the view is attached is still applied
        // once the view runs its queue.
        post { applyTitleColor(color) }
    }

    /** 左侧按钮显示隐藏 **/
    fun setLeftButtonVisibility(visibility: Int) {
        post { applyLeftButtonVisibility(visibility) }
    }

    private fun applyLeftButtonVisibility(visibility: Int) {
        backButton.visibility = visibility
    }

    /** 主title内容 **/
    fun setTitle(title: String) {
        post { applyTitle(title) }
    }

    /** 左侧文本按钮显示隐藏 **/
    fun setLeftTextButtonVisibility(visibility: Int) {
        post { applyLeftTextButtonVisibility(visibility) }
    }

    /** 右侧文本按钮显示隐藏 **/
    fun setRightTextButtonVisibility(visibility: Int) {
        post { applyRightTextButtonVisibility(visibility) }
    }

    /** 右侧刷新按钮显示隐藏 **/
    fun setRefreshButtonVisibility(visibility: Int) {
        post { applyRefreshButtonVisibility(visibility) }
    }

    /** 主title内容 **/
    private fun applyTitle(title: String) {
        titleView.text = title
    }

    /** 主title颜色 **/
    private fun applyTitleColor(color: Int) {
        titleView.setTextColor(color)
        leftTextButton.setTextColor(color)
        rightTextButton.setTextColor(color)
        // The color filter tints the back icon with the same color as the texts.
        backButton.setColorFilter(color)
    }

    /** 左侧文本按钮显示隐藏 **/
    private fun applyLeftTextButtonVisibility(visibility: Int) {
        leftTextButton.visibility = visibility
    }

    /** 左侧文本按钮内容 **/
    fun setLeftTextButtonText(text: String) {
        post { applyLeftTextButtonText(text) }
    }

    /** 右侧文本按钮内容 **/
    fun setRightTextButtonText(text: String) {
        post { applyRightTextButtonText(text) }
    }

    /** 右侧文本按钮显示隐藏 **/
    private fun applyRightTextButtonVisibility(visibility: Int) {
        rightTextButton.visibility = visibility
    }

    /** 刷新按钮显示隐藏 **/
    private fun applyRefreshButtonVisibility(visibility: Int) {
        refreshButton.visibility = visibility
    }

    private fun applyLeftTextButtonText(text: String) {
        leftTextButton.text = text
    }

    private fun applyRightTextButtonText(text: String) {
        rightTextButton.text = text
    }

    private fun handleBackClick(v: View) {
        activity.onBackPressed()
    }

    /** 点击事件 **/
    private fun onRightTextClick(view: View) {

    }

    private fun onLeftTextClick(view: View) {

    }

    /** 设置刷新点击事件 **/
    fun setOnClickRefreshListener(listener: OnClickListener) {
        // Unlike the visibility and text setters, the listener setters replace the current
        // listener right away instead of posting.
        refreshButton.setOnClickListener(listener)
    }

    /** 设置左侧文本点击事件 **/
    fun setOnClickLeftTextButtonListener(listener: OnClickListener) {
        // Replaces the listener set in bindClickListeners.
        leftTextButton.setOnClickListener(listener)
    }

    /** 设置右侧文本点击事件 **/
    fun setOnClickRightButtonListener(listener: OnClickListener) {
        rightTextButton.setOnClickListener(listener)
    }
}
