/*
 * Caps a ScrollView's height at the pixel size from the max_height styleable attribute. The
 * attribute is read once, in construction, and is skipped in the layout editor. onMeasure then
 * replaces the height spec with an AT_MOST spec whenever the cap is positive.
 */
package com.ixmeto.library.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.ScrollView
import app.common.R

class MaxHeightScrollView : ScrollView {

    private var maxHeight: Int = 0

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            readAttributes(context, attrs)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!isInEditMode) {
            readAttributes(context, attrs)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        if (!isInEditMode) {
            readAttributes(context, attrs)
        }
    }

    /**
     * No attributes are read here, so maxHeight stays 0 and the view measures like a plain
     * ScrollView.
     */
    constructor(context: Context?) : super(context)

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.apply {
            val typedArray: TypedArray = context.obtainStyledAttributes(this, R.styleable.MaxHeightScrollView)
            // The current value, 0, is the fallback, so a missing attribute leaves the cap off.
            maxHeight = typedArray.getDimensionPixelSize(R.styleable.MaxHeightScrollView_max_height, maxHeight.toInt())
            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets shorter content wrap. With a 300 px cap, 120 px of content measures 120,
        // while 800 px of content measures 300 and scrolls.
        super.onMeasure(widthMeasureSpec, if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec)
    }
}
