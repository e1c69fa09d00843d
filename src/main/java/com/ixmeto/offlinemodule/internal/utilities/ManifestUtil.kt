/*
 * Extension functions on MppManifest work out where a module's zip is downloaded and where it is
 * unpacked, install it, and check that an installed copy is still usable. DownloadTask.install
 * checks the zip's md5, unpacks it over the install directory, parses the packaged mpp.manifest,
 * requires it to equal the receiver and then stores the receiver in the database. confirmInstalled
 * checks the directory, the manifest file and the entry file, and calls delete when any check
 * fails; installedRecord returns the first stored record that passes.
 */
package com.ixmeto.offlinemodule.internal.utilities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.LocalDataSource
import com.ixmeto.offlinemodule.internal.downloader.DownloadManager
import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Built-in modules sit directly under one root keyed by md5; the others nest env, moduleId and
 * md5, e.g. INSTALL_ROOT_DIR/prod/a/x for env "prod", moduleId "a", md5 "x".
 */
fun MppManifest.installDir(): File = if (builtIn) {
    File("$BUILT_IN_ROOT_DIR${File.separator}$md5")
} else {
    File("$INSTALL_ROOT_DIR${File.separator}$env${File.separator}$moduleId${File.separator}$md5")
}

/**
 * No md5 level here, so all versions of a module share this directory and differ only by the
 * "<md5>.zip" name.
 */
fun MppManifest.downloadDir(): File =
    File("$DOWNLOAD_ROOT_DIR${File.separator}$env${File.separator}$moduleId${File.separator}")

fun MppManifest.downloadName(): String = "$md5.zip"

fun MppManifest.downloadFile(): File = File(downloadDir(), downloadName())

fun MppManifest.manifestFile(): File = File(installDir(), "mpp.manifest")

/**
 * Manifests with equal hashCode share a tag and therefore share the task that download looks up.
 */
fun MppManifest.tag(): String = hashCode().toString()

val MppManifest.isSilenceUpgrade: Boolean
    get() = upgradeStrategy == 1

fun DownloadTask.tag(): String = mppManifest.tag()

/**
 * 安装信息的记录
 */
fun MppManifest.installedRecord(): MppManifest? {
    val matchedRecord =
        LocalDataSource.getAllModuleInfoByMd5(moduleId, env, md5) ?: return null
    // Returns null both when the data source has nothing and when no record passes; records that
    // fail before the first passing one are deleted by confirmInstalled.
    return matchedRecord.firstOrNull { it.confirmInstalled() }
}

/**
 * 文件信息校验 (资源文件，资源配置文件...)
 */
fun MppManifest.confirmInstalled(): Boolean {
    // The checks short-circuit left to right; any failure deletes this record, so this check also
    // acts as cleanup.
    val result = installDir().exists() && manifestFile().isLegalFile() && entryFileExist()
    if (!result) {
        log(
            "MppManifest.confirmInstalled",
            "[WARNING] delete $this"
        )
        this.delete()
    }
    return result
}

/**
 * 获取模块文件列表
 */
fun MppManifest.listFiles(): List<String> {
    // Paths are made relative to the install root, e.g. "/x/index.html" under root "/x" becomes
    // "/index.html"; the root itself maps to "" and is dropped, while subdirectories stay in the
    // list.
    val prefix = installDir().absolutePath
    return installDir().walk()
        .map { it.absolutePath.replace(prefix, "") }
        .filter { it.isNotEmpty() }
        .toList()
}

// region 安装逻辑

/**
 * 对下载的文件校验md5，解压，校验解压后的目录
 */
fun DownloadTask.install(mppManifest: MppManifest): Boolean {
    // The md5 check runs first so a corrupt zip never replaces the install directory;
    // verifyManifest fills changelog, resourceMap and ruleMap before the insert, and any failure
    // sets failedReason and skips the insert.
    if (!mppManifest.verifyFile()) {
        log("MppManifest.install", "verify md5 failed")
        failedReason = "资源文件下载失败（MD5校验错误），请检查网络后重试"
        return false
    }
    if (!mppManifest.unzip()) {
        log("MppManifest.install", "unzip failed")
        failedReason = "资源文件下载失败（解压错误），请重试"
        return false
    }
    if (!mppManifest.verifyManifest()) {
        log("MppManifest.install", "verifyManifest failed")
        failedReason = "资源文件下载失败（mppManifest校验错误），请重试"
        return false
    }
    AppDatabase.getInstance().mppManifestDao().insert(mppManifest)
    return true
}

fun MppManifest.verifyFile(): Boolean {
    return md5 == MD5.getMD5(downloadFile())
}

fun MppManifest.unzip(): Boolean = try {
    // Old files are removed first so none from an earlier unpack remain; any exception gives
    // false.
    installDir().deleteRecursively()
    unzip(downloadFile(), installDir())
    true
} catch (e: Exception) {
    Logger.d("MppManifest.unzip()", "exception: $e")
    false
}

fun MppManifest.verifyManifest(): Boolean = try {
    if (!manifestFile().isLegalFile()) {
        log("MppManifest.verifyManifest", "failed! manifestFile is not legal file")
        false
    } else {

        val mppManifest = FileInputStream(manifestFile()).use { stream ->
            JsonReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                val type = object : TypeToken<MppManifest>() {}.type
                Gson().fromJson<MppManifest?>(reader, type).also {
                    log("MppManifest.verifyManifest", "zip mppManifest=$it")
                }
            }
        }

        // On a match, the packaged changelog, resourceMap and ruleMap are copied onto the
        // receiver, so the record inserted afterwards carries them.
        if (mppManifest == null || mppManifest != this) {
            log(
                "MppManifest.verifyManifest",
                "failed! $this *NOT MATCH* $mppManifest"
            )
            false
        } else {
            changelog = mppManifest.changelog
            resourceMap = mppManifest.resourceMap
            ruleMap = mppManifest.ruleMap
            true
        }
    }
} catch (e: Exception) {
    log("MppManifest.verifyManifest", "exception: $e")
    false
}
// endregion

/**
 * 删除离线包
 */
fun MppManifest.delete() {
    log("MppManifest.delete", "$this")
    LocalDataSource.deleteModule(this)
}

fun MppManifest.entryFileExist(): Boolean {
    // A null resourceMap, a missing entryUrl key or an absent file all give false; only the
    // missing file is logged.
    val entry = resourceMap?.get(entryUrl)
    if (entry != null) {
        if (File("${installDir().absolutePath}${File.separator}$entry").isLegalFile()) {
            return true
        }
        log(
            "MppManifest.entryFileExist",
            "[WARNING] $entry not exist!"
        )
    }
    return false
}

fun MppManifest.download(coroutineScope: CoroutineScope): DownloadTask = coroutineScope.download(this).start()

fun MppManifest.downloadBackground(): DownloadTask = download(GlobalScope)

private fun CoroutineScope.download(manifest: MppManifest): DownloadTask {
    // A new task is built with this scope only when DownloadManager has none under the tag; an
    // existing task keeps its own scope.
    return DownloadManager.getTask(manifest.tag()) ?: DownloadTask(manifest, this)
}
