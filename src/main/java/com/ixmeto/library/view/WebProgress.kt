/*
 * A thin bar that fills from the left with a gradient in proportion to progress. show resets
 * progress to zero, setProgress clamps it to 0..100, and each change asks for a redraw.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * 网页顶部加载进度条，0-100，渐变色
 */
class WebProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var startColor = Color.parseColor("#FF1CADFF")
    private var endColor = Color.parseColor("#FF2292FF")
    private var progress = 0

    fun show() {
        progress = 0
        visibility = VISIBLE
        invalidate()
    }

    fun hide() {
        // hide keeps the last progress, but the next show starts again from 0.
        visibility = GONE
    }

    fun setColor(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        invalidate()
    }

    fun setProgress(progress: Int) {
        // Clamping means 150 draws as a full bar and -5 as an empty one.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With width 400 and progress 25, right is 100f; the float divisor avoids integer
        // truncation.
        val right = width * progress / 100f
        // Nothing is drawn at zero width, which also avoids building a degenerate gradient.
        if (right <= 0f) return
        // The gradient spans only the filled part, so the end color always sits at the bar's
        // current edge.
        paint.shader = LinearGradient(0f, 0f, right, 0f, startColor, endColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, right, height.toFloat(), paint)
    }
}
