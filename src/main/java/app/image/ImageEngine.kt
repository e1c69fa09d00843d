package app.image

import app.imageloader.GlideImageLoader
import com.luck.picture.lib.c1.b

/**
 * 图片选择器使用的图片加载引擎
 */
object ImageEngine {
    fun create(): b = GlideImageLoader.getInstance()
}
