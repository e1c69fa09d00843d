/*
 * Reads display metrics from the context's resources to give density and screen size in pixels and
 * dp; the dp values divide pixels by density.
 */
package app.info

import android.content.Context

object ScreenUtil {

    // 获取设备的密度比例
    @JvmStatic
    fun getDensity(context: Context): Float {
        val metrics = context.resources.displayMetrics
        return metrics.density
    }

    // 获取屏幕宽度，单位：像素
    @JvmStatic
    fun getScreenWidthPx(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return metrics.widthPixels
    }

    // 获取屏幕高度，单位：像素
    @JvmStatic
    fun getScreenHeightPx(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return metrics.heightPixels
    }

    // 获取屏幕宽度，单位：dp
    @JvmStatic
    fun getScreenWidthDp(context: Context): Int {
        // Truncates rather than rounds: 1080 px at density 2.75 gives 392.7, which is returned as
        // 392.
        return (getScreenWidthPx(context) / getDensity(context)).toInt()
    }

    // 获取屏幕高度，单位：dp
    @JvmStatic
    fun getScreenHeightDp(context: Context): Int {
        return (getScreenHeightPx(context) / getDensity(context)).toInt()
    }

}
