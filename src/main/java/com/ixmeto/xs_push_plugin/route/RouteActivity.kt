/*
 * This Activity handles a tap on a push notification and shows no screen of its own. When created,
 * it reads the click details from its launching intent, reports a click event, passes the details
 * to PushBridge, and then finishes at once.
 */
package com.ixmeto.xs_push_plugin.route

import android.app.Activity
import android.os.Bundle

import com.igexin.sdk.message.GTNotificationMessage

import app.push.plugin.PushBridge
import app.push.net.PushLogger
import com.ixmeto.xs_push_plugin.vendor.EventReporter

class RouteActivity : Activity() {

    private fun handlePushIntent() {
        val notifyMessage = this@RouteActivity.intent.getSerializableExtra("ROUTE_KEY") as? GTNotificationMessage
        // When an extra is missing, msgId and pushType default to 0 and payload is null. Those
        // values go into both the report and the bridge call.
        val msgId = this@RouteActivity.intent.getLongExtra("msgId", 0L)
        val pushType = this@RouteActivity.intent.getIntExtra("pushType", 0)
        val payload = this@RouteActivity.intent.getStringExtra("payload")

        PushLogger.error(" msgId = $msgId, pushType = $pushType, payload = $payload")
        // The report always sends pushType 1, whatever the intent's pushType extra says. It sends
        // an empty taskId when there is no notification message.
        EventReporter.reportMessageEvent(
            this@RouteActivity.applicationContext,
            "mc", // 消息点击
            1,
            msgId,
            notifyMessage?.taskId ?: "",
            System.currentTimeMillis()
        )
        PushBridge.instance.onNotificationClicked(notifyMessage, msgId, pushType, payload)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlePushIntent()
        // Finishing right after the handoff means the activity never stays on the back stack.
        finish()
    }
}
