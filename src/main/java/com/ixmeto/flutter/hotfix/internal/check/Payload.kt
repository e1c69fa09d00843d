/*
 * Device details nested in the check request: brand, model, SDK level and the plugin's pending
 * data, passed through as `extra`.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Payload(
    @SerializedName("brand")
    val brand: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("androidVersion")
    val androidVersion: Int,
    @SerializedName("extra")
    val extra: Any?
)
