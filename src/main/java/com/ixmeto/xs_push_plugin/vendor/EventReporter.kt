/*
 * This singleton turns push-related events into JSON maps and posts them through JsonHttpClient to
 * four endpoints taken from ReportConfig: device registration, user bind, user unbind and message
 * events. Every payload reads shared values such as deviceId and the appId from ReportConfig. The
 * bind and unbind calls send nothing and log an error when userId, bizType or token is null.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.os.Build
import android.provider.Settings

import app.push.plugin.ReportConfig
import app.push.net.JsonHttpClient
import app.push.net.NotificationHelper
import app.push.net.PushLogger

import java.util.HashMap

object EventReporter {

    fun reportDevice(context: Context?, clientId: String) {
        PushLogger.debug("EventReporter, 准备调用report/device")
        val data: MutableMap<String, Any?> = HashMap()
        data["deviceId"] = ReportConfig.deviceId
        data["pushAppId"] = ReportConfig.AppInfo.appId
        data["platform"] = "android"
        // A blank clientId is left out of the payload instead of being sent as an empty value.
        if (clientId.isNotBlank()) {
            data["clientId"] = clientId
        }
        // mfToken is always this fixed string; no vendor token is read here.
        data["mfToken"] = "unknow"
        data["mf"] = Build.BRAND
        data["model"] = Build.MODEL
        // The context may be null here; it is passed straight to NotificationHelper, and the
        // result is sent as "on" or "off".
        data["notifySwitch"] = if (NotificationHelper.isPostNotificationAllowed(context)) "on" else "off"  // 设备通知设置权限: on off
        data["appVersion"] = ReportConfig.AppInfo.appVersion
        // osVersion is the numeric API level as text, for example "33", not the release name.
        data["osVersion"] = android.os.Build.VERSION.SDK_INT.toString()

        JsonHttpClient.postJson(ReportConfig.reportDeviceUrl, data)
    }

    fun reportDeviceBind() {
        PushLogger.debug("EventReporter, 准备调用report/device/bind")
        // Sent as bindUser stored them.
        val userId = ReportConfig.AppInfo.userId
        val bizType = ReportConfig.AppInfo.bizType
        val token = ReportConfig.AppInfo.token
        // All three values must be non-null for a bind request to be sent.
        if (userId != null && bizType != null && token != null) {
            val data: MutableMap<String, Any?> = HashMap()
            data["deviceId"] = ReportConfig.deviceId
            data["pushAppId"] = ReportConfig.AppInfo.appId
            data["userId"] = userId
            data["bizType"] = bizType
            data["token"] = token
            JsonHttpClient.postJson(ReportConfig.bindUrl, data)
        } else {
            PushLogger.error("bindUser: userId，bizType，token cannot be null!!!")
        }
    }

    fun reportMessageEvent(context: Context, action: String, pushType: Int, msgId: Long, taskId: String, timestamp: Long) {
        PushLogger.debug("EventReporter, 准备调用report/message/event")
        val data: MutableMap<String, Any?> = HashMap()
        data["action"] = action
        // When the configured deviceId is blank, the ANDROID_ID setting is sent instead, read
        // through the given context's content resolver.
        data["deviceId"] = if (ReportConfig.deviceId.isBlank()) {
            Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } else {
            ReportConfig.deviceId
        }
        data["taskId"] = taskId
        data["msgId"] = msgId
        data["timestamp"] = timestamp
        data["pushType"] = pushType

        JsonHttpClient.postJson(ReportConfig.messageEventUrl, data)
    }

    /**
     * Unlike reportDeviceBind, this method takes the user values as arguments instead of reading
     * ReportConfig.AppInfo. The same all-non-null rule applies.
     */
    fun reportDeviceUnbind(userId: String?, bizType: String?, token: String?) {
        PushLogger.debug("EventReporter, 准备调用report/device/unbind")
        if (userId != null && bizType != null && token != null) {
            val data: MutableMap<String, Any?> = HashMap()
            data["deviceId"] = ReportConfig.deviceId
            data["pushAppId"] = ReportConfig.AppInfo.appId
            data["userId"] = userId
            data["bizType"] = bizType
            data["token"] = token
            JsonHttpClient.postJson(ReportConfig.unbindUrl, data)
        } else {
            PushLogger.error("unbindUser: userId，bizType，token cannot be null!!!")
        }
    }

}
