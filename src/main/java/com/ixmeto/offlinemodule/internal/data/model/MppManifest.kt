/*
 * Describes one installable SDK/MPP package: where to download it, its checksum, entry URL,
 * upgrade strategy, and the maps used to turn request URLs into local files. Identity is narrowed
 * to env, moduleId and version. Two instances that differ only in md5, builtIn, download path,
 * changelog or maps therefore compare equal and hash alike, which matters when they are kept in
 * sets or used as map keys.
 */
package com.ixmeto.offlinemodule.internal.data.model

import androidx.annotation.Keep

/**
 * @Note SDK&MPP 配置信息
 */
@Keep
data class MppManifest(
    // 是否是“内置”资源
    var builtIn: Boolean,
    // SDK环境
    val env: String,
    // SDK标识
    val moduleId: String,
    // 资源下载地址
    val downloadPath: String?,
    // 资源校验值
    var md5: String,
    // 资源版本
    val version: String,
    // 资源入口
    val entryUrl: String,
    // 升级策略
    val upgradeStrategy: Int,
    // 升级日志
    var changelog: String?,
    // 本地资源File到Url的映射关系
    var resourceMap: Map<String, String>?,
    // 本地资源路径通配规则映射关系
    var ruleMap: Map<String, String>?
) {

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this === other) return true
        return if (other is MppManifest)
            env == other.env && moduleId == other.moduleId && version == other.version
        else false
    }

    override fun hashCode(): Int {
        var result = env.hashCode()
        result = 31 * result + moduleId.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }

    /**
     * Leaves out downloadPath, changelog, resourceMap and ruleMap, so log lines stay short.
     */
    override fun toString(): String {
        return "MppManifest(" +
                "builtIn=$builtIn, " +
                "env='$env', " +
                "moduleId='$moduleId', " +
                "md5='$md5', " +
                "version='$version', " +
                "entryUrl='$entryUrl', " +
                "upgradeStrategy=$upgradeStrategy)"
    }
}
