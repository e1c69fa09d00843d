/*
 * Draws a view into a new bitmap scaled to a percentage of its size.
 */
package com.ixmeto.webview.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.info.XsLogger

/**
 * 页面截屏工具类
 */
object ViewSnapshot {

    private val tag = javaClass.simpleName

    /**
     * 对View进行截屏
     * @receiver 需要截屏的View
     * @param scaleRatio 缩放比例
     * @param config Bitmap的Config
     */
    fun View.takeSnapshot(scaleRatio: Int, config: Bitmap.Config): Bitmap? {
        // A view that has not been laid out yet gives null instead of a bitmap.
        if (width <= 0 || height <= 0) return null
        // scaleRatio is a percentage. A value of 10 on a 1080x2340 view gives a 108x234 bitmap,
        // and scaling the canvas by 0.1 makes draw fit the whole view into it.
        val ratio = scaleRatio / 100.0f
        val bitmap =
            Bitmap.createBitmap(
                (width * ratio).toInt(),
                (height * ratio).toInt(),
                config
            )
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        canvas.scale(ratio, ratio)
        draw(canvas)
        XsLogger.logDebug("$tag SnapShot ScaleRatio:$scaleRatio bitmap size:${bitmap.allocationByteCount}")
        return bitmap
    }
}
