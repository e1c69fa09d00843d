/*
 * Process, version and storage helpers for the offline module. It tells the main process apart,
 * detects an app version change through SpUtil, and shares one IO coroutine scope. It derives the
 * module's directories under the app's files directory and saves and checks manifests before they
 * are synced. The directory getters read applicationContext each time, so that context must be set
 * before any path is used.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * 离线包插件版本
 */
const val OFFLINE_LIBRARY_VERSION = "1.0.0"

fun Context.offlineLibraryVersion(): String = OFFLINE_LIBRARY_VERSION

/**
 * 当前是否是主进程
 */
fun Context.isInMainProcess(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Finds this process's name by matching its pid. A null process list leaves the name null, and
    // the check then answers false.
    val processName = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    // The main process is the one named by applicationInfo.processName, falling back to the
    // package name.
    return processName == (applicationInfo?.processName ?: packageName)
}

/**
 * App 版本变化(含首次安装)时返回 true，并记下当前版本
 */
fun upgraded(app: Application): Boolean {
    // The stored version is compared with the current one and overwritten at once, so only the
    // first call after a change returns true.
    val upgraded = SpUtil.lastVersion != appVersion
    if (upgraded) SpUtil.lastVersion = appVersion
    return upgraded
}

/**
 * One IO scope, built lazily on first use and shared by every ioScope() caller.
 */
private val IO_SCOPE: CoroutineScope by lazy { SafeCoroutineScope(Dispatchers.IO) }

fun ioScope(): CoroutineScope = IO_SCOPE

/**
 * These are getters, so each path is rebuilt on every read. For example, DOWNLOAD_ROOT_DIR is
 * <filesDir>/offline_module/download.
 */
private val ROOT_DIR: String get() = applicationContext.filesDir.absolutePath + File.separator + "offline_module"
val DOWNLOAD_ROOT_DIR: String get() = ROOT_DIR + File.separator + "download"
val INSTALL_ROOT_DIR: String get() = ROOT_DIR + File.separator + "install"
val BUILT_IN_ROOT_DIR: String get() = ROOT_DIR + File.separator + "built_in"
val LOG_ROOT_DIR: String get() = ROOT_DIR + File.separator + "log"

fun AppManifest.insert(builtIn: Boolean = false) {
    // The flag is set before the row is written, so the stored manifest carries it.
    this.builtIn = builtIn
    AppDatabase.getInstance().appManifestDao().insert(this)
}

/**
 * 后台同步只下载信息完整的模块
 */
fun MppManifest.isValid(): Boolean =
    !downloadPath.isNullOrEmpty() && md5.isNotEmpty() && version.isNotEmpty() && entryUrl.isNotEmpty()
