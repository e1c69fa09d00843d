/*
 * Fetches the app manifest and per-module manifests from the remote API and turns every outcome
 * into either a manifest or null. Module requests are routed through one shared call that adds the
 * platform, package name, app version and a gray payload that SpUtil stores for each module. Two
 * named response codes are mapped to fixed sentinel manifests instead of the response data.
 * Request failures are logged and reported as null rather than thrown.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.api.ApiResponse
import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import com.ixmeto.offlinemodule.internal.utilities.log

/**
 * Response codes that getModuleInfo checks before reading the response data.
 */
const val MODULE_NOT_REGISTERED_CODE = 1002
const val MODULE_UNAVAILABLE_CODE = 1003

/**
 * Sentinel manifest returned for MODULE_NOT_REGISTERED_CODE; callers can tell it apart by its
 * fixed id fields and version -1.
 */
val notRegisteredModule = MppManifest(false, "notRegistered", "notRegistered", "",
    "notRegistered", "notRegistered", "", -1, "", emptyMap(),
    emptyMap())
/**
 * Sentinel returned for MODULE_UNAVAILABLE_CODE, built the same way as notRegisteredModule.
 */
val unavailableModule = MppManifest(false, "unavailable", "unavailable", "",
    "unavailable", "unavailable", "", -1, "", emptyMap(),
    emptyMap())

internal object RemoteDataSource {

    private const val TAG = "RemoteDataSource"

    private suspend fun requestModuleInfo(envName: String, moduleId: String, moduleVersion: String?): ApiResponse<MppManifest?> {
        val packageName = applicationContext.packageName
        return apiService.getModuleInfo("android", packageName, appVersion, envName, moduleId, moduleVersion, SpUtil.getGrayPayload(moduleId))
    }

    // Returns null if the request throws or the response has no data; otherwise builtIn is set to
    // false on the returned manifest.
    suspend fun getAppManifest(): AppManifest? {
        var appManifest: AppManifest? = null
        runCatching {
            val packageName = applicationContext.packageName
            apiService.getAppManifest("android", packageName, appVersion)
        }.onSuccess {
            appManifest = it.data
            appManifest?.builtIn = false
        }.onFailure {
            log(TAG, "getAppManifest -> failed! ${it.message}")
        }
        log(TAG, "getAppManifest -> appManifest=$appManifest")
        return appManifest
    }

    // envName must be non-null: the !! check runs outside runCatching, so a null envName throws
    // here instead of yielding null.
    suspend fun getModuleInfo(module: OfflineModule): MppManifest? {
        val envName = module.envName!!
        return getModuleInfo(envName = envName, moduleId = module.moduleId, moduleVersion = module.moduleVersion)
    }

    private suspend fun getModuleInfo(envName: String, moduleId: String, moduleVersion: String?): MppManifest? {
        var module: MppManifest? = null
        runCatching {
            requestModuleInfo(envName, moduleId, moduleVersion)
        }.onSuccess {
            // A response whose code is 1003 yields unavailableModule whatever its data holds; any
            // other code falls through to it.data, which may be null.
            module = when (it.code) {
                MODULE_NOT_REGISTERED_CODE -> notRegisteredModule
                MODULE_UNAVAILABLE_CODE -> unavailableModule
                else -> it.data
            }
            // For the sentinel cases this writes to the shared top-level object, so every caller
            // sees the same instance.
            module?.builtIn = false
        }.onFailure {
            log(TAG, "getModuleInfo -> failed! ${it.message}")
        }
        log(TAG, "getModuleInfo -> module=$module")
        return module
    }
}
