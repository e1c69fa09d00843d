/*
 * Gson model of the `data` object in a patch-check response: status flags, download URL,
 * description, MD5, versions and patch code. The nullable fields may be absent from the JSON.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Data(
    @SerializedName("status")
    val status: Int,
    @SerializedName("silentUpgrade")
    val silentUpgrade: Int,
    @SerializedName("url")
    val url: String?, // 补丁下载地址
    @SerializedName("desc")
    val desc: String?,
    @SerializedName("md5")
    val md5: String?,
    @SerializedName("baseVersion")
    val baseVersion: String?,
    @SerializedName("currentVersion")
    val currentVersion: String?,
    @SerializedName("patchCode")
    val patchCode: Int?
)
