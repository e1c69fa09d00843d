package app.info

import android.content.Context

/**
 * 像素&dp单位 互相转换的工具类
 */
object DensityUtil {

    /**
     * dp to px
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        // Adding 0.5 rounds to nearest for positive input, e.g. 10 dp at 2.75 gives 27.5 + 0.5, so
        // 28 px.
        val density = ScreenUtil.getDensity(context)
        return (dp * density + 0.5f).toInt()
    }

    /**
     * px to dp
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int {
        val density = ScreenUtil.getDensity(context)
        // E.g. 100 px at 2.75 gives 36.36 + 0.5, so 36 dp.
        return (px / density + 0.5f).toInt()
    }

    // 参数顺序相反的 px 转 dp
    fun pxToDp(px: Int, context: Context): Int {
        return pxToDp(context, px)
    }
}
