/*
 * An image view that reports a click as coordinates relative to the shown bitmap. Every touch
 * event stores the latest touch position. Setting a bitmap computes offsets that centre it on the
 * full display. A click subtracts those offsets from the last touch position. Offsets stay zero
 * until setImageBitmap runs.
 */
package com.ixmeto.scan.api.widget

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.ixmeto.hanzoscanplugin.core.util.Logger

class TouchPointImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    // 记录触摸坐标
    private var touchX: Float = 0f
    private var touchY: Float = 0f

    // 图片偏移量
    private var offsetX: Int = 0
    private var offsetY: Int = 0

    // 接口：图片内相对坐标回调
    fun interface PositionClickListener {
        fun invoke(relativeX: Float, relativeY: Float)
    }

    /**
     * 回调触摸点相对图片的坐标
     */
    private fun notifyClick(listener: PositionClickListener, view: View) {
        // Example: display width 1080 and bitmap width 800 give offsetX 140, so a touch at x=500
        // reports relativeX=360.
        val relativeX = touchX - offsetX
        val relativeY = touchY - offsetY
        listener.invoke(relativeX, relativeY)
    }

    /**
     * 获取屏幕尺寸
     */
    private fun getScreenSize(): Pair<Int, Int> {
        // The context must be an Activity, or the cast throws.
        val display =
            (context ?: throw NullPointerException("null cannot be cast to non-null type android.app.Activity")).let {
                (it as Activity).windowManager.defaultDisplay
            }
        val point = Point()
        // getRealSize gives the whole display size, with no system bars taken away.
        display.getRealSize(point)
        val width = point.x
        val height = point.y
        Logger.logDebug("屏幕高度信息：x = $width,y = $height")
        return Pair(width, height)
    }
    /**
     * 记录触摸坐标
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The position is stored on every action, including ACTION_UP. The click that follows
        // therefore reads where the finger lifted.
        touchX = event.x
        touchY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Logger.logDebug("起始位置：(${event.x}, ${event.y})")
            }

            MotionEvent.ACTION_MOVE -> {
                val curX = event.x
                val curY = event.y
                Logger.logDebug("实时位置：($curX, $curY)")
            }
        }
        // The base handler must still run, because it performs the click that calls the listener.
        return super.onTouchEvent(event)
    }

    /**
     * 更新图片偏移量
     */
    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        // 按图片在屏幕中居中计算偏移
        offsetY = (getScreenSize().second - bm.height) / 2
        offsetX = (getScreenSize().first - bm.width) / 2
    }

    /**
     * 设置点击监听并传递坐标
     */
    fun setOnClickListener(listener: PositionClickListener) {
        // The original View listener is replaced. The View parameter is passed on but not used
        // when building the coordinates.
        super.setOnClickListener { view ->
            notifyClick(listener, view)
        }
    }
}
