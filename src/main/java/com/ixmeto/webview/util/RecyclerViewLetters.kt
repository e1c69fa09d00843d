@file:JvmName("RecyclerViewLetters")

package com.ixmeto.webview.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Letter-name bridge to the served RecyclerView (androidx.recyclerview:recyclerview).
 */
/** setStackFromEnd */
fun LinearLayoutManager.b(stackFromEnd: Boolean) = setStackFromEnd(stackFromEnd)

/** scrollToPositionWithOffset */
fun LinearLayoutManager.f(position: Int, offset: Int) = scrollToPositionWithOffset(position, offset)

/** setOrientation */
fun LinearLayoutManager.k(orientation: Int) = setOrientation(orientation)

/** scrollToPosition */
fun RecyclerView.g(position: Int) = scrollToPosition(position)

/** stopScroll */
fun RecyclerView.x() = stopScroll()
