/*
 * Resolves the module id, environment and version from raw constructor values, with fallbacks. An
 * HTTP-URL id is mapped through the repository once, lazily. A null or empty env falls back to
 * SpUtil.grapeEnv, read once.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import com.ixmeto.offlinemodule.internal.utilities.isHttpUrl

/**
 * 模块信息
 */
class OfflineModule(private val rawModuleId: String, private val rawEnvName: String?, private val rawModuleVersion: String?) {

    private val urlModuleId: String by lazy { OfflineModuleRepository.getUrlModuleId(rawModuleId) }

    val moduleId: String
        get() = if (rawModuleId.isHttpUrl()) {
            urlModuleId
        } else {
            rawModuleId
        }

    private val customEnv by lazy { SpUtil.grapeEnv }

    val envName: String
        get() = rawEnvName.run {
            if (!isNullOrEmpty()) {
                this
            } else {
                customEnv
            }
        }

    /**
     * The version is not cached, so each read re-queries settings under "<moduleId>_<envName>".
     * For example, id "home" with env "prod" reads key "home_prod".
     */
    val moduleVersion: String?
        get() = rawModuleVersion.run {
            if (!isNullOrEmpty()) {
                this
            } else {
                SpUtil.getGrapeStringSetting("${moduleId}_${envName}")
            }
        }

    override fun toString(): String {
        return "OfflineModule(moduleId='$moduleId', envName=$envName, moduleVersion=$moduleVersion)"
    }

}
