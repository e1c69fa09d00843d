/*
 * Serves offline module resources by URL through a lazily created ModuleLoader. Found resources
 * are cached in activeResourceMap and file-like misses are recorded in inactiveResourceUrl, both
 * concurrent collections. refresh() clears both before reloading. Every ModuleInfo returned by
 * refresh() or currentModule() holds these same live collections, so later lookups show up through
 * it.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.loader.ModuleLoader
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.getCharsetName
import com.ixmeto.offlinemodule.internal.utilities.getMimeType
import com.ixmeto.offlinemodule.internal.utilities.log
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * 模块上下文
 */
abstract class ModuleContext(private val offlineModule: OfflineModule, private val coroutineScope: CoroutineScope) {

    private val inactiveResourceUrl: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val activeResourceMap = ConcurrentHashMap<String, String>()

    private val moduleLoader by lazy { ModuleLoader(offlineModule, coroutineScope) }

    init {
        log(TAG, "$offlineModule")
    }

    fun candidateModule(): Flow<MppManifest?> {
        return moduleLoader.candidateModule
    }

    fun refresh(): ModuleInfo{
        activeResourceMap.clear()
        inactiveResourceUrl.clear()
        return ModuleInfo(moduleLoader.refresh(), activeResourceMap, inactiveResourceUrl)
    }

    fun currentModule(): ModuleInfo{
        return ModuleInfo(moduleLoader.currentModule, activeResourceMap, inactiveResourceUrl)
    }

    fun state(): Flow<LoadState>{
        return moduleLoader.state()
    }

    fun load(): ModuleContext{
        moduleLoader.load()
        return this
    }

    fun moduleId(): String{
        return offlineModule.moduleId
    }

    fun getModuleRes(url: String): ResourceResult{
        val method = "getModuleRes"
        debug(TAG, "$method -> url = $url")
        val resourceResult = ResourceResult(url)
        // A cached entry is always non-empty, because only non-empty repository results are
        // stored. Misses are never cached, so a failing URL queries the repository on every call.
        var resource = if (activeResourceMap[url] != null) {
            activeResourceMap[url]
        } else {
            OfflineModuleRepository.findModuleResource(url, moduleLoader.currentModule).apply {
                if (!isNullOrEmpty()) {
                    activeResourceMap[url] = this
                } else {
                    // A miss is recorded only when the last path segment has a dot:
                    // ".../app/main.js" is added and ".../app/page" is not.
                    if (url.substringAfterLast("/").contains('.')) {
                        inactiveResourceUrl.add(url)
                    }
                }
            }
        }
        resourceResult.resource = resource
        // Encoding and MIME type are derived from the resource string, and both stay null for a
        // null or empty result.
        if (!resource.isNullOrEmpty()) {
            resourceResult.encoding = resource.getCharsetName()
            resourceResult.mimeType = resource.getMimeType()
        }
        debug(TAG, "$method -> result = $resourceResult")
        return resourceResult
    }

    companion object {
        private const val TAG = "ModuleContext"
    }

}
