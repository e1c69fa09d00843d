/*
 * Streams a file through an MD5 digest in 8 KB chunks and hex-encodes the 16-byte result.
 * fileMd5ByPath only wraps the path in a File, so a missing path gives null as well.
 */
package app.hotfix.sdk.base.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 文件MD5, lowercase hex, as the check result's md5 and so_meta.txt's newSoMD5 carry it.
 */
object Md5Util {

    /** null when the file is missing or can't be read. */
    fun fileMd5(file: File?): String? {
        if (file == null || !file.isFile) return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var len: Int
                // read returns -1 at end of stream, and only the len bytes actually read are fed
                // to the digest, so a short last chunk adds no stale bytes.
                while (input.read(buffer).also { len = it } != -1) {
                    digest.update(buffer, 0, len)
                }
            }
            // %02x keeps leading zeros, so every byte gives two characters and the result is
            // always 32 long; byte 0x0a, for example, becomes "0a".
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    fun fileMd5ByPath(path: String): String? = fileMd5(File(path))
}
