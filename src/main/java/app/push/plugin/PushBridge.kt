/*
 * Forwards push SDK events to Dart over one method channel, each event becoming a named method
 * call. attachMessenger must run first, since it creates the channel and the main-looper handler
 * that every sender uses. Each sender builds its arguments on the calling thread and then posts
 * the channel call to the main thread, so events arriving on SDK threads reach Flutter on the UI
 * thread.
 */
package app.push.plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class PushBridge {

    /**
     * The senders read this handler on the calling thread, so a sender called before
     * attachMessenger throws UninitializedPropertyAccessException at once.
     */
    private lateinit var mainHandler: Handler
    private lateinit var methodChannel: MethodChannel

    /**
     * Calling this again replaces both the channel and the handler.
     */
    fun attachMessenger(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, "xs_push_plugin_android")
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun sendOnlineState(isOnline: Boolean) {
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveOnlineState", isOnline)
        }
    }

    fun sendServicePid(pid: Int) {
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveServicePid", pid)
        }
    }

    fun onTransmitMessage(context: Context, msg: GTTransmitMessage?) {
        val map = hashMapOf<String, Any?>()
        // A null msg leaves the map empty, but the event is still sent.
        msg?.let {
            val payload = it.payload
            // String(ByteArray) decodes the bytes as UTF-8, the Kotlin default.
            map["payload"] = String(payload)
            map["taskId"] = it.taskId
            map["messageId"] = it.messageId
            map["payloadId"] = it.payloadId
            map["appid"] = it.appid
            map["clientId"] = it.clientId
            map["pkgName"] = it.pkgName
        }
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveMessageData", map)
        }
    }

    fun sendClientId(clientId: String) {
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveClientId", clientId)
        }
    }

    fun onCommandMessage(msg: GTCmdMessage?) {
        val map = hashMapOf<String, Any?>()
        map["action"] = msg?.action
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveCommandResult", map)
        }
    }

    fun onNotificationArrived(msg: GTNotificationMessage?) {
        val map = hashMapOf<String, Any?>()
        map["title"] = msg?.title
        map["content"] = msg?.content
        map["messageId"] = msg?.messageId
        map["taskId"] = msg?.taskId
        mainHandler.post {
            methodChannel.invokeMethod("onNotificationMessageArrived", map)
        }
    }

    /**
     * The extra arguments default to null and are copied into the map as they are, so every key is
     * present even when a caller omits them.
     */
    fun onNotificationClicked(
        msg: GTNotificationMessage?,
        msgId: Long? = null,
        pushType: Int? = null,
        payload: String? = null
    ) {
        val map = hashMapOf<String, Any?>()
        map["title"] = msg?.title
        map["content"] = msg?.content
        map["messageId"] = msg?.messageId
        map["taskId"] = msg?.taskId
        map["msgId"] = msgId
        map["pushType"] = pushType
        map["payload"] = payload
        mainHandler.post {
            methodChannel.invokeMethod("onNotificationMessageClicked", map)
        }
    }

    companion object {
        /**
         * Built once, on first access; synchronized lazy stops two threads that read it at the
         * same time from creating two bridges.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PushBridge() }
    }
}
