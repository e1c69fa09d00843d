package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.model.MppManifest

/**
 * 模块信息
 */
data class ModuleInfo(
    val mppManifest: MppManifest?,
    val activeResourceMap: MutableMap<String, String>? = null,
    val inactiveResourceUrl: MutableSet<String>? = null
)
