/*
 * Installs a downloaded patch zip. tryUpgrade checks the zip, unpacks it into a new timestamped
 * folder under hotFixUpgradeDir and calls doUpgrade. doUpgrade reads so_meta.txt through
 * SoMetaParser and takes libapp.so directly from a full package, or rebuilds it from the base
 * library and libapp_patch.so for a diff package. It then checks the library's MD5 against the
 * metadata and writes the patch path, MD5 and version to HotfixPrefs only when that check passes.
 * currentPatchName records the last installed zip so PatchChecker can skip it.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

import hotfix.channel.XsHotfixPlugin
import app.hotfix.sdk.base.util.FileChecker
import app.hotfix.sdk.base.util.FileUtils
import app.hotfix.util.HotfixPrefs
import app.hotfix.util.Logger
import app.hotfix.sdk.base.util.Md5Util
import app.hotfix.sdk.base.util.merge.PatchMerger
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import java.io.File
import java.io.FileInputStream

/**
 * 补丁安装
 */
object PatchUpgrader {

    /**当前安装的补丁名，用于和下载的补丁名称比较，避免重复安装*/
    var currentPatchName = ""
        /**
         * Only tryUpgrade writes it, after a successful install; it is empty until then and is not
         * persisted by this object.
         */
        private set

    @Synchronized
    fun tryUpgrade(
        patchZipFile: String,
        patchDesc: String?,
        patchCode: Int?,
        upgradeStrategy: Int
    ) {
        Logger.logWarn(
            "PatchUpgrade",
            "tryUpgrade() -> patchZipFile=$patchZipFile, patchCode=$patchCode, upgradeStrategy=$upgradeStrategy"
        )
        try {
            // An illegal zip is rejected before any folder is created.
            if (!FileChecker.isLegalZipFile(patchZipFile)) {
                Logger.logError("PatchUpgrade", "tryUpgrade() -> $patchZipFile is not legal file!", true)
                return
            }

            // 解压补丁zip文件
            val patchFileRoot =
                File(HotFixStarter.hotFixUpgradeDir + File.separator + System.currentTimeMillis())
            // Each attempt unpacks into a fresh folder named by the current time in milliseconds,
            // so earlier installs are not overwritten; the exists check catches an ensureDir that
            // created nothing.
            FileChecker.ensureDir(patchFileRoot)
            if (!patchFileRoot.exists()) {
                Logger.logError(
                    "PatchUpgrade",
                    "tryUpgrade() -> ${patchFileRoot.absolutePath} not exists!",
                    true
                )
                return
            }
            //解压补丁文件
            val unzipResult = FileUtils.unzip(patchZipFile, patchFileRoot.absolutePath)
            if (!unzipResult) {
                Logger.logError(
                    "PatchUpgrade",
                    "tryUpgrade() -> unZipFile $patchZipFile to ${patchFileRoot.absolutePath} failed!",
                    true
                )
                return
            }

            // 执行补丁安装
            val upgradeResult: Boolean = doUpgrade(
                patchFileRoot,
                patchDesc,
                patchCode,
                upgradeStrategy
            )
            // On success the zip's file name, such as <md5>.zip, becomes currentPatchName; on
            // failure the zip is deleted so the next check downloads it again.
            if (upgradeResult) {
                currentPatchName = File(patchZipFile).name
            } else {
                //删除下载的补丁文件
                Logger.logWarn(
                    "PatchUpgrade",
                    "tryUpgrade() -> install failed, delete $patchZipFile",
                    true
                )
                File(patchZipFile).delete()
            }
        } catch (e: Exception) {
            // An exception, such as a missing file in a diff package, counts as a failed install
            // but leaves the zip in place.
            Logger.logError("PatchUpgrade", "tryUpgrade() -> exception=${e.message}", true)
        }
    }

    private fun doUpgrade(
        patchFileRoot: File,
        patchDesc: String?,
        patchCode: Int?,
        strategy: Int
    ): Boolean {
        // so_meta.txt sits at the root of the unpacked patch and gives the package type and the
        // expected hash of the new library.
        val soMetaFile = File(patchFileRoot.absolutePath + File.separator + "so_meta.txt")
        val soMetaData = SoMetaParser.parseSoMeta(soMetaFile)
        if (soMetaData == null) {
            Logger.logError("PatchUpgrade", "doUpgrade() -> parseSoMeta soMetaData is null!")
            return false
        }
        // 新的libapp.so，需要md5校验
        var copySoFile: File? = null
        // A "full" package ships the finished library at lib/libapp.so.
        if (soMetaData.type == "full"){ //全量包
            // 拼接patch包中libapp.so的路径
            copySoFile = File(
                patchFileRoot.absolutePath + File.separator + "lib" + File.separator + "libapp.so"
            )
        } else if (soMetaData.type == "diff") { //增量包
            // 拼接原始libapp.so与patch包的路径
            val oldSoFile = FileInputStream(HotFixStarter.baseLibAppSo)
            val patchFilePath =
                patchFileRoot.absolutePath + File.separator + "lib" + File.separator + "libapp_patch.so"
            val patchSoFile = FileInputStream(patchFilePath)
            val newLibFilePath =
                patchFileRoot.absolutePath + File.separator + "lib" + File.separator + "libapp.so"
            val newLibFile = File(newLibFilePath)
            // Any libapp.so already in the folder is removed so the merge writes a new file.
            if (newLibFile.exists()) {
                newLibFile.delete()
            }

            val patchFastResult = PatchMerger.merge(oldSoFile, patchSoFile, newLibFile)
            Logger.logWarn("PatchUpgrade", "doUpgrade() -> patchFastResult=$patchFastResult")
            // PatchMerger.merge reports success with 1, and any other result aborts the install.
            if (patchFastResult != 1) {
                return false
            }

            copySoFile = newLibFile
        }

        // 补丁新的libapp.so的md5校验值
        if (!FileChecker.isLegalFile(copySoFile)) {
            Logger.logError("PatchUpgrade", "doUpgrade() -> $copySoFile is not legal file!")
            return false
        }

        // md5校验
        val upgradeSoMd5 = Md5Util.fileMd5(copySoFile)
        Logger.logDebug(
            "PatchUpgrade",
            "doUpgrade() -> upgradeSoMd5=$upgradeSoMd5, metaMD5=${soMetaData.newSoMD5}"
        )
        // Both package types end in this check: the library must hash to newSoMD5, so a bad merge
        // or a corrupt full package is rejected before any preference is written.
        if (upgradeSoMd5 == null || upgradeSoMd5 != soMetaData.newSoMD5) {
            Logger.logError("PatchUpgrade", "doUpgrade() -> md5 not match!")
            return false
        }

        // The stored patch path points at the timestamped folder, not at the zip.
        Logger.logWarn("PatchUpgrade", "========== upgrade successful ==========")
        //reset upgrade dir path
        HotfixPrefs.setPatchPath(HotFixStarter.flutterApp, patchFileRoot.absolutePath)
        HotfixPrefs.setSoMd5(HotFixStarter.flutterApp, soMetaData.newSoMD5)
        HotfixPrefs.setReportUpgradeFlag(HotFixStarter.flutterApp, true)
        // A null patchCode is stored as an empty version string.
        val patchVersion = patchCode?.toString() ?: ""
        HotfixPrefs.setPatchVersion(HotFixStarter.flutterApp, patchVersion)

        // 升级策略为0或2时上报安装信息
        if (strategy == 0 || strategy == 2) {
            // Only strategies 0 and 2 send a message through XsHotfixPlugin; a null description is
            // sent as an empty string.
            XsHotfixPlugin.sendMessage(hashMapOf(
                "install" to (patchDesc ?: ""),
                "strategy" to strategy,
            ))
        }

        return true
    }
}
