/*
 * Gson-mapped server reply to a log upload; a code of 200 makes LogReporter delete the uploaded
 * file.
 */
package com.ixmeto.flutter.hotfix.internal.report

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LogUploadResult(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String
)
