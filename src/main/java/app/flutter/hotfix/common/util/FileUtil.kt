/*
 * Two directory-clearing helpers that go to different depths. The String overload removes only the
 * top-level files. The File overload removes every child, recursively.
 */
package app.flutter.hotfix.common.util

import java.io.File

object FileUtil {

    /** 清除缓存: deletes the plain files directly in the directory; its subdirectories stay. */
    fun clearDirectory(path: String) {
        // listFiles gives null for a missing path or a non-directory, so the call then does
        // nothing, and failed deletes are ignored.
        File(path).listFiles()?.forEach { if (it.isFile) it.delete() }
    }

    /** Empties the directory: everything in it goes, the directory itself stays. */
    fun clearDirectory(dir: File) {
        dir.listFiles()?.forEach { deleteDirectory(it) }
    }

    /** Deletes the file or the directory with all it holds. */
    fun deleteDirectory(file: File) {
        file.deleteRecursively()
    }
}
