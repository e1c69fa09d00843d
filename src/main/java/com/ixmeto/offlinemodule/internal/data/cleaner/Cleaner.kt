/*
 * Deletes offline-module files on a background IO coroutine in two ways. cleanUp removes stale
 * files under the download root. cleanInstallDir removes older installed packages of one module
 * beyond a per-environment limit, but keeps any package that Loader reports as active. Both
 * functions only launch work and return at once, so the files may still exist when the call
 * returns.
 */
package com.ixmeto.offlinemodule.internal.data.cleaner

import com.ixmeto.offlinemodule.internal.data.loader.Loader
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.DOWNLOAD_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.delete
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.isExpired
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.launch
import java.io.File

/**
 * 清理器
 */
object Cleaner {

    /**
     * Number of packages kept when the environment is "prod". Any other environment string keeps
     * OTHER_ENV_MAX_CACHE_MODULE.
     */
    private const val DEFAULT_ENV_MAX_CACHE_MODULE = 2
    private const val OTHER_ENV_MAX_CACHE_MODULE = 3
    private const val TAG = "Cleaner"

    /**
     * 清理下载目录
     */
    private fun cleanDownloadDir() {
        //将保存时间超过3天的文件直接移除
        ioScope().launch {
            // Visits the root and entries up to three levels below it, and tests each file and
            // directory on its own.
            File(DOWNLOAD_ROOT_DIR).walk().maxDepth(3).forEach {
                log(TAG, "cleanDownloadDir -> walk download file: ${it.name}")
                if (it.isExpired(259200000L)) {
                    it.delete()
                    log(TAG, "cleanDownloadDir -> delete ${it.name}")
                }
            }
        }
    }

    /**
     * 清理已安装目录
     * 保留最新的2(prod) | 3(其他环境)个资源包，其余非激活的资源包删除
     * @param mppManifest MppManifest
     */
    fun cleanInstallDir(mppManifest: MppManifest) {
        log(TAG, "cleanInstallDir -> mppManifest: $mppManifest")
        ioScope().launch {
            // subList below skips the first maxCacheModule entries, so keeping the newest packages
            // depends on this list being ordered newest first.
            val moduleInfoList = OfflineModuleRepository.getAllModuleInfo(mppManifest.env, mppManifest.moduleId)
            //定义一个最大保持的离线包资源数的阈值(其实也判断了mppManifest.env)
            val maxCacheModule = if (mppManifest.env == "prod")
                DEFAULT_ENV_MAX_CACHE_MODULE else OTHER_ENV_MAX_CACHE_MODULE
            //保留最新的指定数量个离线包资源
            if (moduleInfoList.size > maxCacheModule) {
                moduleInfoList.subList(
                    maxCacheModule, moduleInfoList.size
                ).forEach {
                    // An active package is kept even when it is past the limit, so more than
                    // maxCacheModule packages can remain.
                    if (!Loader.isActiveModule(it)) {
                        log(TAG, "cleanInstallDir -> delete: $it")
                        it?.delete()
                    }
                }
            }
        }
    }

    /**
     * 清理
     */
    fun cleanUp() {
        log(TAG, "cleanUp")
        // Only the download directory is cleaned here. Installed packages are cleaned only through
        // cleanInstallDir, which needs a manifest.
        cleanDownloadDir()
    }
}
