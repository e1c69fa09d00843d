/*
 * Singleton wrapper around a Flutter BasicMessageChannel named "xs_scan_channel" that uses
 * StandardMessageCodec. Incoming messages reach the registered MessageListener together with their
 * reply, and sendMessage posts strings to the Dart side. sendMessage does nothing until
 * setupChannel has run.
 */
package evvirex.scan.plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

class XsScanBridge {
    private var messageChannel: BasicMessageChannel<Any?>? = null
    private var listener: MessageListener? = null

    fun setupChannel(messenger: BinaryMessenger) {
        // Calling this again replaces the channel, and sendMessage then uses the newest messenger.
        messageChannel =
            BasicMessageChannel(messenger, "xs_scan_channel", StandardMessageCodec.INSTANCE)
        // The listener is read when each message arrives, so setListener can come before or after
        // setupChannel; messages arriving with no listener set are dropped.
        messageChannel!!.setMessageHandler(BasicMessageChannel.MessageHandler { message, reply ->
            if (listener != null) {
                listener!!.onMessage(message, reply)
            }
        })
    }

    fun setListener(listener: MessageListener) {
        this.listener = listener
    }

    fun interface MessageListener {
        fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>)
    }

    fun sendMessage(message: String) {
        if (messageChannel != null) messageChannel!!.send(message)
    }

    companion object {
        /**
         * SYNCHRONIZED mode means threads that race on first access share one instance.
         */
        @JvmStatic
        val instance: XsScanBridge by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            XsScanBridge()
        }

        /**
         * Returns the same object as instance, as a plain method for Java callers.
         */
        @JvmStatic
        fun getInstanceLazy() = instance
    }
}
