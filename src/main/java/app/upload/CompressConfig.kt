package app.upload

/**
 * 是否压缩图片
 */
data class CompressConfig(
    val compress: Boolean = false,
    val compressQuality: Int = 50
)
