/*
 * Holds process-wide report settings: a base URL, a device id and app identity fields.
 */
package app.push.plugin

import android.content.Context
import android.provider.Settings
import com.igexin.sdk.Tag

object ReportConfig {
    var baseUrl = "https://push-report.example/"
    /**
     * Each getter concatenates on every read, so a new baseUrl takes effect at once; the paths are
     * appended with no separator, so baseUrl must end with a slash.
     */
    val reportDeviceUrl
        get() = baseUrl + "report/device"
    val bindUrl
        get() = baseUrl + "report/device/bind"
    val messageEventUrl
        get() = baseUrl + "report/message/event"
    val unbindUrl
        get() = baseUrl + "report/device/unbind"

    fun prefetchUrls() {
        reportDeviceUrl
        bindUrl
        messageEventUrl
        unbindUrl
    }

    var deviceId: String = ""

    object AppInfo {
        lateinit var appId: String
        lateinit var appVersion: String
        var alias: String = ""
        var tags: Array<Tag> = emptyArray()
        var token: String? = null
        var bizType: String? = null
        var userId: String? = null
    }

    fun loadDeviceId(context: Context) {
        // Only a blank id is replaced, so an id already set is kept.
        if (deviceId.isBlank()) {
            deviceId =
                Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }
}
