/*
 * Receives callbacks from the vivo push SDK and handles them without side effects: clicked
 * notifications and newly assigned registration ids are only logged through PushLogger at error
 * level. Pass-through messages go straight to the superclass.
 */
package com.ixmeto.xs_push_plugin.vendor.vivo

import android.content.Context
import app.push.net.PushLogger
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {
    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        PushLogger.error("onNotificationMessageClicked ${msg?.skipContent} msg:${msg?.content}")
    }

    override fun onReceiveRegId(context: Context?, regId: String?) {
        PushLogger.error("onReceiveRegId $regId")
    }

    override fun onTransmissionMessage(context: Context?, msg: UnvarnishedMessage?) {
        // No handling is added here beyond the superclass call.
        super.onTransmissionMessage(context, msg)
    }
}
