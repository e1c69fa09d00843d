/*
 * Gson-mapped server reply to an upgrade report; a code of 200 makes UpgradeReporter clear its
 * pending flag.
 */
package com.ixmeto.flutter.hotfix.internal.report

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UpgradeReportResult(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String
)
