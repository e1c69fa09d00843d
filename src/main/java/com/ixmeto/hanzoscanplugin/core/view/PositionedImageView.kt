/*
 * Reports where on a displayed bitmap the user tapped, in the bitmap's own coordinates.
 * onTouchEvent stores the position of every touch event. setImageBitmap works out the bitmap's
 * offset from the screen's top-left when it is centred on the real screen size. The click callback
 * from setOnClickListener subtracts those offsets from the last stored touch and scales the result
 * by the view-to-screen ratio, so a bitmap must be set first or both offsets stay zero.
 */
package com.ixmeto.hanzoscanplugin.core.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.AttributeSet
import android.view.Display
import android.view.MotionEvent
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.ixmeto.hanzoscanplugin.core.util.Logger

class PositionedImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    interface PositionListener<P1, P2> : Function<Unit> {
        fun invoke(click_x: P1, click_y: P2)
    }

    // 屏幕宽高
    private val screenWidth: Int
    private val screenHeight: Int

    init {
        val windowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        screenWidth = display.width
        screenHeight = display.height
    }

    /**
     * Reads the full physical display size on every access; the cast means the view's context must
     * be an Activity.
     */
    private val screenSize: Pair<Int, Int>
        get() {
            val context = context as Activity
            val display: Display = context.windowManager.defaultDisplay
            val point = Point()
            display.getRealSize(point)
            val x: Int = point.x
            val y: Int = point.y
            Logger.logDebug("屏幕高度信息：x = $x,y = $y")
            return Pair(x, y)
        }

    // 记录坐标
    private var touchX = 0f
    private var touchY = 0f

    // 图像上下边距，图像原始坐标为一张空白纸张，画上图像后设置为内容大小的画框，图片上下边缘的坐标 与 原始坐标的差值
    private var topPadding = 0
    private var leftPadding = 0

    /**
     * Stores the position of every event, so when the click fires the fields hold the last one,
     * normally the lift point; returning super keeps the normal click handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchX = event.x
        touchY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> Logger.logDebug("起始位置：(${event.x}, ${event.y})")
            MotionEvent.ACTION_MOVE -> Logger.logDebug("实时位置：(${event.x}, ${event.y})")
        }
        return super.onTouchEvent(event)
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        // Example: a real screen of 1080x2340 and a bitmap of 1080x1920 give topPadding 210 and
        // leftPadding 0; a bitmap larger than the screen gives negative offsets.
        topPadding = (screenSize.second - bm.height) / 2
        leftPadding = (screenSize.first - bm.width) / 2
        Logger.logDebug("topPadding = $topPadding, leftPadding = $leftPadding")
    }

    fun setOnClickListener(pl: PositionListener<Float, Float>) {
        super.setOnClickListener() {
            val w = width.toFloat() / screenWidth
            val h = height.toFloat() / screenHeight
            pl.invoke((touchX - leftPadding) * w, (touchY - topPadding) * h)
        }
    }

}
