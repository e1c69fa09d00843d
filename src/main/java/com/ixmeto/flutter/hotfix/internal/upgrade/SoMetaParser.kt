/*
 * Reads so_meta.txt and returns the first line with at least five comma-separated fields as
 * SoMetaData. It returns null if the file is illegal, empty or has no such line.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

import android.text.TextUtils
import app.hotfix.sdk.base.util.FileChecker
import app.hotfix.sdk.base.util.FileUtils
import app.hotfix.util.Logger
import java.io.File

object SoMetaParser {

    fun parseSoMeta(soMetaFile: File): SoMetaData? {
        if (!FileChecker.isLegalFile(soMetaFile)) {
            Logger.logError("PatchMetaParser", "parseSoMeta -> soMetaFile is not legal file")
            return null
        }
        // soMeta每行格式：type,arch,oldSoMD5,patchSoMD5,newSoMD5
        val byteArray = FileUtils.readBytes(soMetaFile)
        val content = String(byteArray, Charsets.UTF_8)
        Logger.logWarn("PatchMetaParser", "parseSoMeta -> SoMeta=$content")
        if (content.isEmpty()) {
            return null
        }
        var metaData: SoMetaData? = null
        val lines = content.split("\n")
        for (line in lines) {
            if (TextUtils.isEmpty(line)) {
                continue
            }
            val meta = line.split(",")
            if (meta.isEmpty()) {
                continue
            }
            // Fields after the fifth are ignored, and a line with fewer fields, such as
            // full,arm64, is skipped.
            if (meta.size < 5) {
                continue
            }
            Logger.logDebug("PatchMetaParser", "parseSoMeta -> meta=$meta")
            metaData = SoMetaData(meta[0], meta[1], meta[2], meta[3], meta[4])
            // Stopping at the first valid line means later lines are never read.
            break
        }
        return metaData
    }


}
