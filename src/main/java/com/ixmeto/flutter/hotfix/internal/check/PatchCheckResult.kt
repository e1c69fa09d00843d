/*
 * Response envelope from the patch check: a numeric `code` and `message`, plus optional `data`.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PatchCheckResult(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String
)
