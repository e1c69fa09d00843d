/*
 * File, MIME and hash helpers used around downloaded and installed resources. MD5 streams input
 * through MessageDigest and formats the hash as lowercase hex. getMimeType maps a path's extension
 * through a table of web types before asking Android's MimeTypeMap, and getCharsetName builds on
 * it to pick UTF-8 for text. The File extensions cover age checks, emptying, moving, temporary
 * shadow names and memory mapping.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

object MD5 {
    /**
     * 32 位小写 md5，出错时为 null
     */
    fun getMD5(input: InputStream, bufferSize: Int): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(bufferSize)
        var read = input.read(buffer)
        while (read != -1) {
            digest.update(buffer, 0, read)
            read = input.read(buffer)
        }
        // Each of the 16 digest bytes becomes two hex digits, with a negative byte such as -1
        // giving ff, so the result has 32 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * Anything that is not a regular file, including a directory or a missing path, gives null
     * without being opened.
     */
    fun getMD5(file: File): String? = if (!file.isFile) null else FileInputStream(file).use { getMD5(it, 8192) }
}

fun String.isHttpUrl(): Boolean = startsWith("http://", true) || startsWith("https://", true)

private val WEB_MIME_TYPES = mapOf(
    "html" to "text/html", "htm" to "text/html", "js" to "application/javascript", "mjs" to "application/javascript",
    "css" to "text/css", "json" to "application/json", "svg" to "image/svg+xml", "png" to "image/png",
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
    "ico" to "image/x-icon", "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf"
)

/**
 * 按文件扩展名取 MIME 类型
 */
fun String.getMimeType(): String? {
    // Only the text after the final dot of the last path segment counts, lower-cased. For example,
    // a/b/App.min.JS gives js.
    val extension = substringAfterLast('/').substringAfterLast('.', "").lowercase()
    // The local table wins, so web types such as mjs or woff2 resolve whatever the platform table
    // holds.
    return WEB_MIME_TYPES[extension] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}

/**
 * 文本类资源按 UTF-8 读取，二进制资源没有字符集
 */
fun String.getCharsetName(): String? {
    val mimeType = getMimeType() ?: return null
    // JavaScript, JSON and XML types count as text here; image/svg+xml ends in xml and so is read
    // as UTF-8.
    return if (mimeType.startsWith("text/") || mimeType.endsWith("javascript") || mimeType.endsWith("json")
        || mimeType.endsWith("xml")) "UTF-8" else null
}

/**
 * lastModified() is 0 for a missing file, so a missing file counts as expired for any ms below the
 * current time.
 */
fun File.isExpired(ms: Long): Boolean = System.currentTimeMillis() - lastModified() > ms

fun File.isLegalFile(): Boolean = exists() && isFile && length() > 0

/**
 * 清空目录内容，保留目录本身
 */
fun File.cleanDirectory() {
    listFiles()?.forEach { it.deleteRecursively() }
    // Recreates the directory if it did not exist.
    mkdirs()
}

fun File.mv(dest: File) {
    if (!exists()) return
    // The destination is removed first. If renaming fails, for example across file systems, the
    // file is copied with overwrite and the source is deleted.
    dest.delete()
    if (!renameTo(dest)) {
        copyTo(dest, true)
        delete()
    }
}

/**
 * Same directory, name plus .tmp: a.zip becomes a.zip.tmp, so renaming it back never leaves the
 * directory.
 */
fun File.shadow(): File = File(parentFile, "$name.tmp")

fun File.recreate() {
    delete()
    parentFile?.mkdirs()
    createNewFile()
}

fun File.mappedByteBuffer(position: Long, size: Long): MappedByteBuffer =
    RandomAccessFile(this, "rw").use { it.channel.map(FileChannel.MapMode.READ_WRITE, position, size) }
