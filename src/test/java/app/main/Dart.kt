package app.main

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/**
 * Plays the Dart side of an engine: sends method calls and messages to the native handlers as
 * Dart would, and records what native code sends to Dart.
 */
class Dart(val engine: FlutterEngine) {
    /** What native code sent to Dart: channel and the decoded call, envelope or message. */
    val received = mutableListOf<Pair<String, Any?>>()
    var onReceive: ((String, Any?) -> Unit)? = null

    init {
        engine.dartExecutor.setDartReceiver { channel, message, reply ->
            val decoded = decode(message)
            synchronized(received) { received.add(channel to decoded) }
            onReceive?.invoke(channel, decoded)
            reply?.reply(null)
        }
    }

    /** A method call's reply: success value, error or not implemented. */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
        override fun toString() = when (kind) {
            "success" -> "success: ${show(value)}"
            "error" -> "error: $code $message ${show(value)}"
            "pending" -> "no reply yet"
            else -> "not implemented"
        }
    }

    /** A reply that comes after invoke stopped waiting goes to onReceive as "channel reply to method". */
    fun invoke(channel: String, method: String, args: Any? = null, waitMs: Long = 2000): Reply {
        var reply: Reply? = null
        var returned = false
        engine.dartExecutor.dispatchFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, args))) {
            StandardMethodCodec.INSTANCE.decodeEnvelope(it, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply("success", result) }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply("error", errorDetails, errorCode, errorMessage)
                }
                override fun notImplemented() { reply = Reply("notImplemented") }
            })
            if (returned) onReceive?.invoke("$channel reply to $method", reply)
        }
        await(waitMs) { reply != null }
        returned = true
        return reply ?: Reply("pending")
    }

    /** A message on a BasicMessageChannel with the standard codec; returns the decoded reply. */
    fun message(channel: String, value: Any?, waitMs: Long = 2000): Any? {
        var reply: Any? = null
        var replied = false
        engine.dartExecutor.dispatchFromDart(channel, StandardMessageCodec.INSTANCE.encodeMessage(value)) {
            reply = StandardMessageCodec.INSTANCE.decodeMessage(it); replied = true
        }
        await(waitMs) { replied }
        return reply
    }

    companion object {
        /** Runs the main looper until the condition holds or the time is up. */
        fun await(waitMs: Long, done: () -> Boolean) {
            val end = System.currentTimeMillis() + waitMs
            do {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(10)
            } while (System.currentTimeMillis() < end)
        }

        fun decode(message: ByteBuffer?): Any? {
            if (message == null) return null
            runCatching { val c = StandardMethodCodec.INSTANCE.decodeMethodCall(message); return "${c.method}(${show(c.arguments)})" }
            if (message.get(0).toInt() == 0 && message.remaining() > 1) {
                runCatching {
                    var v: Any? = null
                    StandardMethodCodec.INSTANCE.decodeEnvelope(message, object : MethodChannel.Result {
                        override fun success(result: Any?) { v = "event: ${show(result)}" }
                        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { v = "event error: $errorCode $errorMessage" }
                        override fun notImplemented() {}
                    })
                    return v
                }
            }
            return runCatching { show(StandardMessageCodec.INSTANCE.decodeMessage(message)) }.getOrElse { "<${message.remaining()} bytes>" }
        }

        fun show(v: Any?): String = when (v) {
            is ByteArray -> "<${v.size} bytes>"
            is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
            else -> v.toString()
        }

        /** JSON text to the standard codec's values: objects to maps, arrays to lists. */
        fun fromJson(text: String?): Any? {
            val t = text?.trim()
            if (t.isNullOrEmpty()) return null
            return toValue(if (t.startsWith("{") || t.startsWith("[")) JSONArray("[$t]").get(0) else JSONArray("[$t]").opt(0))
        }

        private fun toValue(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { toValue(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { toValue(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
