/*
 * Classifies the device by Build.MANUFACTURER, lowercased; a missing value becomes empty and so
 * matches none of the vendor checks.
 */
package app.push.net

import android.os.Build

/**
 * 设备厂商判断，决定推送SDK初始化时额外接入的厂商通道
 */
object PushChannel {
    /**
     * A getter rather than a stored value, so the manufacturer is read and lowercased again on
     * every call.
     */
    private val manufacturer: String
        get() = (Build.MANUFACTURER ?: "").lowercase()

    fun isXiaomi(): Boolean = manufacturer == "xiaomi"

    fun isVivo(): Boolean = manufacturer == "vivo"

    /**
     * Vendors with a channel of their own other than Xiaomi and vivo (Huawei/Honor, OPPO family,
     * Meizu); vivo is not among them, since it is tested after this.
     */
    fun isOtherVendor(): Boolean = manufacturer in setOf("huawei", "honor", "oppo", "realme", "oneplus", "meizu")
}
