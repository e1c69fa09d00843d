/*
 * Serves as the single entry point for offline package data, delegating to LocalDataSource and
 * RemoteDataSource. Manifests are read from local storage or fetched from the network, and a
 * fetched app manifest is persisted through insert. Request URLs are mapped to files under a
 * manifest's install directory, first by an exact resourceMap entry and then by wildcard ruleMap
 * rules; findModuleResource keeps a result only if that file exists. Deletion is launched on an IO
 * coroutine scope, so deleteModule returns before the files are gone.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.insert
import com.ixmeto.offlinemodule.internal.utilities.installDir
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.launch

import java.io.File

/**
 * @Note 离线包管理
 */
object OfflineModuleRepository {

    private const val TAG = "OfflineModuleRepository"

    private val local: LocalDataSource = LocalDataSource

    private val network: RemoteDataSource = RemoteDataSource

    /**
     * Returns the first locally stored manifest, the built-in ones by default, or null if there
     * are none.
     */
    fun getAppManifest(builtIn: Boolean = true): AppManifest? {
        return local.getAppManifests(builtIn).firstOrNull()
    }

    /**
     * The query string is dropped before lookup: "img/sub/a.png?v=1" gives possibleUrl
     * "img/sub/a.png", possibleName "img" and possiblePath "a.png".
     */
    private fun getUrlResource(resourceUrl: String, manifest: MppManifest): String? {
        val possibleUrl = resourceUrl.split("?")[0]
        val possibleName = possibleUrl.substringBefore("/")
        val possiblePath = possibleUrl.substringAfterLast("/")
        val resourcePath = manifest.resourceMap?.get(possibleUrl)?.takeIf { it.isNotEmpty() }
            ?.run { "${manifest.installDir().absolutePath}${File.separator}$this" }
            ?: manifest.ruleMap?.takeIf { it.isNotEmpty() }?.let {
                for ((key, value) in it) {
                    // 如果key包含*号,表示value绝对路径最后一部分是*
                    if (key.contains('*') && value.contains('*')) {
                        // 匹配开头参数
                        if (possibleName == key.substringBefore("/")) {
                            return@let value.substringBefore("/") + File.separator + possiblePath
                        }
                    }
                    // 说明val最后一部分是文件,需要和key最后一部分文件名称一致
                    else if (key.contains("*")) {
                        // 去掉通配符后,判断url是否包含key
                        val startKey = key.replace("*", "")
                        if (resourceUrl.contains(startKey)) {
                            return@let value
                        }
                    }
                }
                // No rule matched, so the whole lookup yields null.
                null
            }
            ?.takeIf { it.isNotEmpty() }
            ?.run { manifest.installDir().absolutePath + File.separator + this }
        debug(TAG, "getUrlResource -> resourceUrl=$possibleUrl => resourcePath=$resourcePath")
        return resourcePath
    }

    fun deleteModule(moduleId: String) {
        ioScope().launch {
            local.deleteAllModule(moduleId)
        }
    }

    fun findModuleResource(url: String, offlineModule: MppManifest?): String? {
        debug(TAG, "findModuleResource -> url=$url, offlineModule=$offlineModule")
        var resourcePath: String? = null
        try {
            resourcePath =
                if (url.isEmpty() || offlineModule == null) null else getUrlResource(url, offlineModule)
            // A path that resolves but has no file on disk is treated as not found.
            if (resourcePath?.let { File(it).exists() } == true) {
                // success
            } else {
                log(
                    TAG,
                    "findModuleResource -> failed! resource $resourcePath not exist!"
                )
                resourcePath = null
            }
        } catch (ignore: Throwable) {
            log(TAG, "findModuleResource -> failed! ${ignore.message}")
        }
        debug(
            TAG,
            "findModuleResource -> url=$url, offlineModule=$offlineModule, resourcePath=$resourcePath"
        )
        return resourcePath
    }

    fun getAllModuleInfo(env: String, moduleId: String): List<MppManifest> {
        return local.getAllModuleInfo(env, moduleId)
    }

    /** get module info, from local storage when builtIn, otherwise from the network */
    suspend fun getModuleInfo(module: OfflineModule, builtIn: Boolean): MppManifest? {
        return if (builtIn) {
            local.getModuleInfo(module)
        } else {
            network.getModuleInfo(module)
        }
    }

    /**
     * Maps an online entry URL to a module id through the built-in app manifest; an unmapped URL,
     * or a missing manifest, returns the URL itself.
     */
    fun getUrlModuleId(url: String): String {
        val appManifest = getAppManifest()
        val mppModule = appManifest?.onlineEntries?.get(url)
        return mppModule ?: url
    }

    fun initialize() {
        local.initBuiltInResource()
    }

    /**
     * Returns null and stores nothing when the network yields no manifest.
     */
    suspend fun syncAppManifest(): AppManifest? {
        return network.getAppManifest()?.apply {
            this.insert()
        }
    }
}
