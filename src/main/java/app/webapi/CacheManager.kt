/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * its external cache directory as well. getTotalCacheSize sums file lengths through getDirSize and
 * turns the byte total into a unit string with formatSize. clearCache removes each tree through
 * deleteRecursive, visiting the same two locations in the same order.
 */
package app.webapi

import android.content.Context
import android.os.Environment
import java.io.File
import java.math.BigDecimal

object CacheManager {

    /**
     * 清除缓存
     *
     * @param context 应用上下文
     */
    fun clearCache(context: Context) {
        // 清除内部缓存目录
        deleteRecursive(context.getCacheDir())
        // 清除外部缓存目录
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteRecursive(context.getExternalCacheDir())
        }
    }

    /**
     * 计算缓存大小
     *
     * @param context 应用上下文
     * @return 缓存大小（格式化后的字符串，如：1.23MB）
     */
    fun getTotalCacheSize(context: Context): String {
        var cacheSize: Long = 0
        // 计算内部缓存目录大小
        cacheSize += getDirSize(context.getCacheDir())
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // 计算外部缓存目录大小
            cacheSize += getDirSize(context.getExternalCacheDir())
        }
        return formatSize(cacheSize.toDouble())
    }

    // 递归删除目录及文件
    private fun deleteRecursive(fileOrDirectory: File?): Boolean {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory. The first child that cannot be deleted stops the walk and returns false,
        // which leaves the remaining entries and the directory itself in place.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            val children = fileOrDirectory.list() ?: arrayOf()
            for (string in children) {
                val success = deleteRecursive(File(fileOrDirectory, string))
                if (!success) {
                    return false
                }
            }
        }
        // The directory itself is removed too, not only its contents.
        return fileOrDirectory!!.delete()
    }

    // 获取目录大小
    private fun getDirSize(dir: File?): Long {
        var size: Long = 0
        try {
            // Any exception, including the one a null dir raises here, is caught below, and the
            // sum gathered so far is returned; for a null dir that sum is 0.
            val files = dir!!.listFiles() ?: arrayOf()
            for (file in files) {
                if (file.isDirectory) {
                    size += getDirSize(file)
                } else {
                    size += file.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    // 格式化大小，保留两位小数
    private fun formatSize(size: Double): String {
        val kb: Double = 1024.0
        val mb = kb * kb
        val gb = mb * kb
        val tb = gb * kb

        // Each tier divides by the next power of 1024 and rounds half up to two places. For
        // example, 1290000 bytes is below one GB, and 1290000 / 1048576 = 1.2302... gives 1.23MB.
        // Below 1024 the raw double is printed as it is, such as 512.0Byte.
        if (size < kb) {
            return size.toString() + "Byte"
        }
        if (size < mb) {
            return (BigDecimal((size / kb).toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "KB"
        }
        if (size < gb) {
            return (BigDecimal((size / mb).toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "MB"
        }
        if (size < tb) {
            return (BigDecimal((size / gb).toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "GB"
        }
        return (BigDecimal(size / tb)).setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "TB"
    }

}
