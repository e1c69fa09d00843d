/*
 * Extracts a zip archive with a path check on every entry, and reads whole files into memory.
 * unzip resolves each entry against the canonical destination, creates directories as it goes, and
 * reports the outcome as a boolean instead of throwing.
 */
package app.hotfix.sdk.base.util

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

object FileUtils {

    /**
     * Unzips into destDir; false on any error, and for an entry that would land outside destDir.
     */
    fun unzip(zipPath: String, destDir: String): Boolean {
        return try {
            val dest = File(destDir).canonicalFile
            ZipFile(zipPath).use { zip ->
                for (entry in zip.entries()) {
                    val file = File(dest, entry.name).canonicalFile
                    // Canonicalizing resolves ".." segments, so an entry named ../x lands outside
                    // dest and fails the prefix test. Returning stops the whole extraction, and
                    // entries written before it stay on disk.
                    if (!file.path.startsWith(dest.path + File.separator)) return false
                    if (entry.isDirectory) {
                        file.mkdirs()
                        continue
                    }
                    // Creating the parent covers archives that list a file before the entry for
                    // its directory.
                    file.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(file).use { input.copyTo(it) }
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun readBytes(file: File): ByteArray = file.readBytes()
}
