/*
 * An existence check that treats null and empty paths as missing without touching the filesystem.
 */
package app.flutter.hotfix.core.util

import java.io.File

object FileUtil {

    /** false for a null or empty path. */
    fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()
}
