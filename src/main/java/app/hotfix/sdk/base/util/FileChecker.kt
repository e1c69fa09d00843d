/*
 * Validates files before use. isLegalZipFile first requires a non-empty regular file, then tries
 * to open it as a zip archive. ensureDir creates a missing directory along with its parents.
 */
package app.hotfix.sdk.base.util

import java.io.File
import java.util.zip.ZipFile

object FileChecker {

    /** An existing, non-empty file that opens as a zip. */
    fun isLegalZipFile(path: String): Boolean {
        if (!isLegalFile(File(path))) return false
        return try {
            // Opening either succeeds or throws; use closes the archive at once, and any exception
            // maps to false.
            ZipFile(path).use { true }
        } catch (e: Exception) {
            false
        }
    }

    fun ensureDir(dir: File) {
        if (!dir.exists()) dir.mkdirs()
    }

    /** An existing, non-empty file. */
    fun isLegalFile(file: File?): Boolean {
        return file != null && file.isFile && file.length() > 0
    }
}
