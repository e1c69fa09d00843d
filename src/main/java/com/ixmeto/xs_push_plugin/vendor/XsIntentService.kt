/*
 * This service receives callbacks from the com.igexin push SDK. Each callback is logged and
 * forwarded to PushBridge, and message arrivals are also reported through EventReporter. When a
 * client id arrives, the device is registered, and then the user, alias and tags stored in
 * ReportConfig.AppInfo are bound where they are set. Last, the id is saved to preferences. Command
 * results are sent to CommandResultLogger by action code.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.util.Log

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils

import app.push.plugin.PushBridge
import app.push.plugin.ReportConfig
import app.push.net.CommandResultLogger
import app.push.net.PushLogger

import org.json.JSONObject

class XsIntentService : GTIntentService() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        Log.d("XS_PUSH_TAG", "onNotificationMessageArrived -> msg = $msg")
        PushBridge.instance.onNotificationArrived(msg)
        // Notification arrivals are reported with pushType 1 and msgId 0. Transmit messages in
        // onReceiveMessageData use pushType 2 and the msgId parsed from the payload.
        EventReporter.reportMessageEvent(
            this@XsIntentService.applicationContext,
            "ma", // 消息到达
            1,
            0,
            msg?.taskId ?: "",
            System.currentTimeMillis()
        )
    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        Log.d("XS_PUSH_TAG", "onNotificationMessageClicked -> msg = $msg")
        // No click event is reported here. RouteActivity sends the "mc" click event on its own
        // path.
        PushBridge.instance.onNotificationClicked(msg)
    }

    override fun onReceiveClientId(context: Context?, clientid: String) {
        Log.d("XS_PUSH_TAG", "onReceiveClientId -> clientid = $clientid")
        PushBridge.instance.sendClientId(clientid)
        EventReporter.reportDevice(context, clientid)
        // The user bind runs only when userId, bizType and token are all set; reportDeviceBind
        // checks the same three values again.
        if (ReportConfig.AppInfo.userId != null &&
            ReportConfig.AppInfo.bizType != null &&
            ReportConfig.AppInfo.token != null
        ) {
            PushLogger.debug("onReceiveClientId => 用户信息不为空，绑定用户")
            EventReporter.reportDeviceBind()
        }
        // The alias bind uses the current time in milliseconds, as text, for the SDK's sequence
        // argument.
        if (ReportConfig.AppInfo.alias.isNotBlank()) {
            PushLogger.debug("onReceiveClientId => alias不为空，绑定别名: ${ReportConfig.AppInfo.alias}")
            PushManager.getInstance()
                .bindAlias(context, ReportConfig.AppInfo.alias, System.currentTimeMillis().toString())
        }
        if (ReportConfig.AppInfo.tags.isNotEmpty()) {
            // This string exists only for the log line. For tags named A and B it becomes "A, B,
            // ", with a trailing separator.
            var tag = ""
            ReportConfig.AppInfo.tags.forEach {
                tag += "${it?.name}, "
            }
            PushLogger.debug("onReceiveClientId => tag不为空，绑定标签, $tag")
            PushManager.getInstance().setTag(context, ReportConfig.AppInfo.tags, System.currentTimeMillis().toString())
        }

        // The id is written only when it differs from the stored one, which avoids an immediate
        // preference write on every callback.
        if (PreferenceUtils.getString("flutter.key_push_client_id") != clientid) {
            PreferenceUtils.putStringImmediately("flutter.key_push_client_id", clientid)
        }
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Log.d("XS_PUSH_TAG", "onReceiveCommandResult -> cmdMessage = $cmdMessage")
        PushBridge.instance.onCommandMessage(cmdMessage)
        // Each action code is matched to its message subclass. The cast throws if the message is a
        // different type. A null cmdMessage matches no branch.
        when (cmdMessage?.action) {
            10006 -> {
                CommandResultLogger.logFeedbackResult(cmdMessage as FeedbackCmdMessage)
            }

            10009 -> {
                CommandResultLogger.logSetTagResult(this, cmdMessage as SetTagCmdMessage)
            }

            10010 -> {
                CommandResultLogger.logBindAliasResult(this, cmdMessage as BindAliasCmdMessage)
            }

            10011 -> {
                CommandResultLogger
                    .logUnbindAliasResult(this, cmdMessage as UnBindAliasCmdMessage)
            }
        }
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        var msgId: Long = 0
        if (msg != null) {
            // Kotlin's String(ByteArray) decodes the payload as UTF-8.
            val payload = String(msg.payload)
            Log.d("XS_PUSH_TAG", "onReceiveMessageData -> msg = $payload")
            // context!! throws when the SDK passes a null context.
            PushBridge.instance.onTransmitMessage(context!!, msg)
            try {
                val json = JSONObject(payload)
                // optLong returns 0 when the payload has no msgId. A parse failure also leaves
                // msgId at 0.
                msgId = json.optLong("msgId")
            } catch (e: Exception) {
                PushLogger.error("onReceiveMessageData : parse error")
            }
        }
        // The arrival report is sent even when msg is null, with msgId 0 and an empty taskId.
        EventReporter.reportMessageEvent(
            this@XsIntentService.applicationContext,
            "ma", // 消息到达
            2,
            msgId,
            msg?.taskId ?: "",
            System.currentTimeMillis()
        )
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Log.d("XS_PUSH_TAG", "onReceiveOnlineState -> online = $online")
        PushBridge.instance.sendOnlineState(online)
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.d("XS_PUSH_TAG", "onReceiveServicePid -> pid = $pid")
        PushBridge.instance.sendServicePid(pid)
    }

}
