/*
 * Wraps the HMS push service so that each lifecycle and messaging callback writes an error-level
 * log line under the XS_PUSH_TAG tag. Each callback then hands off to the superclass
 * implementation unchanged. No state is kept and no arguments are altered, so the class only adds
 * tracing around the SDK's default behaviour. Because the class is open, other services can extend
 * it and keep this logging.
 */
package com.ixmeto.xs_push_plugin.vendor.huawei

import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

open class HwMessageService : HmsMessageService() {

    override fun onBind(intent: Intent?): IBinder? {
        Log.e("XS_PUSH_TAG", "onBind -> cmdMessage = ")
        return super.onBind(intent)
    }

    override fun onDeletedMessages() {
        Log.e("XS_PUSH_TAG", "onDeletedMessages -> cmdMessage = ")
        super.onDeletedMessages()
    }

    override fun onDestroy() {
        Log.e("XS_PUSH_TAG", "onDestroy -> cmdMessage = ")
        super.onDestroy()
    }

    /**
     * The message is logged through its string form before being forwarded, so the SDK's default
     * handling still runs afterwards.
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        Log.e("XS_PUSH_TAG", "onMessageReceived -> cmdMessage = $message")
        super.onMessageReceived(message)
    }

    override fun onMessageSent(msgId: String?) {
        Log.e("XS_PUSH_TAG", "onMessageSent -> cmdMessage = $msgId")
        super.onMessageSent(msgId)
    }

    /**
     * The token is written to the log in full before the superclass sees it.
     */
    override fun onNewToken(token: String?) {
        Log.e("XS_PUSH_TAG", "onNewToken -> cmdMessage = $token")
        super.onNewToken(token)
    }

    override fun onSendError(msgId: String?, exception: Exception?) {
        Log.e("XS_PUSH_TAG", "onSendError -> cmdMessage = $msgId p1 = $exception")
        super.onSendError(msgId, exception)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("XS_PUSH_TAG", "onStartCommand -> cmdMessage = ")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTokenError(exception: Exception?) {
        Log.e("XS_PUSH_TAG", "onTokenError -> cmdMessage = $exception")
        super.onTokenError(exception)
    }
}
