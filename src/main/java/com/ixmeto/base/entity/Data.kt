/*
 * Holds the upgrade details from an update-check response, with defaults for every field except
 * minSupportVersion.
 */
package com.ixmeto.base.entity

data class Data(
    val appDistributionLink: String? = "",
    val changeLog: String? = "",
    val downloadPath: String? = "",
    val forceUpdate: Boolean? = false,
    val minSupportVersion: String?,
    val shortVersion: String? = "0",
    val version: String? = "0.0.0",
)
