/*
 * Gson request body produced by `buildParams`. `baseVersion` and `currentVersion` carry the MD5s
 * of the bundled and patched libapp.so, and `uuid` is empty when no patch is installed.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PatchCheckParams(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("versionName")
    val versionName: String,
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("abi")
    val abi: String,
    @SerializedName("baseVersion")
    val baseVersion: String,
    @SerializedName("currentVersion")
    val currentVersion: String?,
    @SerializedName("payload")
    val payload: Payload,
    @SerializedName("uuid")
    val uuid: String?
)
