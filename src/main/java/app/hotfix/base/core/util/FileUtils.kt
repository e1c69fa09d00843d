/*
 * One predicate: a directory or a zero-length file fails, whatever its name.
 */
package app.hotfix.base.core.util

import java.io.File

object FileUtils {

    /** An existing, non-empty file. */
    fun isValidFile(file: File): Boolean = file.isFile && file.length() > 0
}
