/*
 * Decides whether a WebView shows a blank white page three seconds after a check starts.
 * startCheck replaces any pending Timer with a new one holding a single CheckTask. That task moves
 * onto the view's UI thread, takes a scaled RGB_565 snapshot through ViewSnapshot, and passes it
 * to isBlankBitmap to measure the share of white pixels. Because the timer field is shared, only
 * the latest startCheck can still fire, and cancelCheck stops it.
 */
package com.ixmeto.webview.extras

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import app.info.XsLogger
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.util.ViewSnapshot
import java.util.Timer
import java.util.TimerTask

/**
 * WebView白屏检测器
 *
 */
object BlankChecker {

    private val tag = javaClass.simpleName

    /**
     * 白屏检测Config
     */
    private var config = BlankCheckConfig()

    /**
     * Timer对象
     */
    private var timer: Timer? = null

    /**
     * 开始白屏检测
     */
    fun startCheck(webView: XSWebView, callback: (Boolean) -> Unit) {
        XsLogger.logDebug("${tag} Start WebView:${webView} config:${config}")
        // A cancelled Timer cannot be rescheduled, so the old one is cancelled and a new one is
        // created, leaving at most one pending check.
        timer?.cancel()
        timer = Timer()
        timer?.schedule(CheckTask(webView, callback), 3_000L)
    }

    /**
     * 取消白屏检测
     */
    fun cancelCheck() {
        timer?.cancel()
    }

    /**
     * 检测bitmap是否为白屏Bitmap
     */
    private fun isBlankBitmap(bitmap: Bitmap): Boolean {
        XsLogger.logDebug("${tag} Check")
        val width = bitmap.width
        val height = bitmap.height
        var whitePixelCount = 0.0f

        for (i in 0 until width) {
            for (j in 0 until height) {
                val pixel = bitmap.getPixel(i, j)
                // -1 is the ARGB int with every bit set, which is opaque white, so near-white
                // colours are not counted.
                if (pixel == -1) {
                    whitePixelCount++
                }
            }
        }
        XsLogger.logDebug("${tag} width:$width height:$height whitePixelCount:$whitePixelCount")

        // A 108x234 snapshot has 25272 pixels, and 25250 of them white gives about 99.91%, which
        // exceeds the default 99.9 and counts as blank.
        val whiteRate = whitePixelCount.div(width.times(height)).times(100)
        XsLogger.logDebug("${tag} Check End White Rate:$whiteRate%")
        return whiteRate > config.checkRate
    }

    private class CheckTask(private val webView: XSWebView, private val callback: (Boolean) -> Unit) : TimerTask() {
        override fun run() {
            XsLogger.logDebug("${tag} BlankCheckTask WebView:${webView}}")
            // The Timer runs on a background thread, so posting moves the snapshot and the
            // callback onto the view's UI thread.
            webView.post {
                var baseContext: Context? = null
                // Pooled views sit on a MutableContextWrapper whose base is swapped to the hosting
                // Activity. The callback is skipped when no live Activity is found or when the
                // snapshot is null.
                baseContext = if (webView.context is MutableContextWrapper) {
                    (webView.context as MutableContextWrapper).baseContext
                } else {
                    webView.context
                }
                if (baseContext is Activity) {
                    val activity = baseContext as Activity
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        val startTime = System.currentTimeMillis()
                        val bitmap = with(ViewSnapshot) {
                            webView.takeSnapshot(config.scaleRatio, Bitmap.Config.RGB_565)
                        } ?: return@post
                        val isBlank = isBlankBitmap(bitmap)
                        bitmap.recycle()
                        callback.invoke(isBlank)
                        val endTime = System.currentTimeMillis()
                        XsLogger.logDebug("${tag} BlankCheckTask Check End IsBlank:${isBlank} Cast${endTime - startTime}ms WebView:${webView}")
                    }
                }
            }
        }
    }
}
