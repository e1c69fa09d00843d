/*
 * Turns an old file plus a bsdiff patch into a new file and reports the outcome as an int instead
 * of throwing.
 */
package app.hotfix.sdk.base.util.merge

import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 增量合并: applies a bsdiff patch to the old file and writes the new one. Both streams are closed.
 */
object PatchMerger {

    /** 1 on success, 0 on failure (the out file is then removed). */
    fun merge(old: InputStream, patch: InputStream, out: File): Int {
        return try {
            // Both inputs are read fully into memory before patching, so memory use grows with the
            // size of the old file plus the patch.
            val oldBytes = old.use { it.readBytes() }
            val patchBytes = patch.use { it.readBytes() }
            // Missing parent directories of out are created, so a fresh target path works.
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { Patch.patch(oldBytes, patchBytes, it) }
            1
        } catch (e: Exception) {
            out.delete()
            0
        }
    }
}
