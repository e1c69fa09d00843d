/*
 * Makes a container follow the soft keyboard by setting its height on every global layout pass
 * that moves the bottom of the visible frame.
 */
package com.ixmeto.webview.extras

import android.graphics.Rect
import android.view.View

/**
 * In an immersive window adjustResize does not shrink the content for the soft keyboard, so the
 * container's height follows the visible display frame instead.
 */
object KeyboardResizer {

    fun attach(container: View) {
        // Starts at 0, so the first layout pass always goes through the height check.
        var lastVisible = 0
        // The height at attach time, restored when the keyboard hides. It is null if the view had
        // no layout params then, in which case the current height is kept.
        val normalHeight = container.layoutParams?.height
        container.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            container.getWindowVisibleDisplayFrame(frame)
            val visible = frame.bottom
            if (visible == lastVisible) return@addOnGlobalLayoutListener
            lastVisible = visible
            val params = container.layoutParams ?: return@addOnGlobalLayoutListener
            val full = container.rootView.height
            // The keyboard takes more than a quarter of the screen; smaller changes are bars.
            params.height = if (full - visible > full / 4) visible else normalHeight ?: params.height
            container.requestLayout()
        }
    }
}
