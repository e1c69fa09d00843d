package com.ixmeto.offlinemodule.internal.data.model

import androidx.annotation.Keep

/**
 * @Note 小程序框架配置信息
 */
@Keep
data class AppManifest(
    // 是否是“内置”资源
    var builtIn: Boolean,
    // 框架名称
    val name: String,
    // 版本
    val version: String,
    // 图标
    val logo: String?,
    // 启动封面
    val launchCover: String?,
    // 线上入口Url到模块标识的映射关系
    val onlineEntries: Map<String, String>,
)
