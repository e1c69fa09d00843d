package com.ixmeto.offlinemodule

/**
 * 资源结果
 */
data class ResourceResult(var url: String, var resource: String? = null, var mimeType: String? = null, var encoding: String? = null)
