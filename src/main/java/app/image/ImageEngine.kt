/*
 * create hands back whatever GlideImageLoader.getInstance returns, typed as the picker library's
 * engine.
 */
package app.image

import app.imageloader.GlideImageLoader

/**
 * 图片选择器使用的图片加载引擎
 */
object ImageEngine {
    fun create(): com.luck.picture.lib.engine.ImageEngine = GlideImageLoader.getInstance()
}
