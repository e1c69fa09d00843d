/*
 * JSON body that UpgradeReporter posts, built by buildReportData. currentVersion may be null; Gson
 * by default then leaves that key out of the output.
 */
package com.ixmeto.flutter.hotfix.internal.report

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ReportData(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("versionName")
    val versionName: String,
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("abi")
    val abi: String,
    @SerializedName("currentVersion")
    val currentVersion: String?
)
