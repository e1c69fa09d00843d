/*
 * Singleton that native pages use to push WebView and page events to Flutter. It holds the
 * FlutterEngine set through setFlutterEngine, looks up the registered XsWebviewPlugin from that
 * engine, and sends every event through the plugin's NativeCall on the main thread. For JS calls
 * it first registers the per-call FlutterCallback with the plugin under randomId, then posts the
 * notification. setFlutterEngine must run before any event can reach Flutter.
 */
package com.ixmeto.xs_webview_plugin.core

import android.os.Handler
import android.os.Looper
import app.info.XsLogger
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.xs_webview_plugin.XsWebviewPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.json.JSONException

/**
 * Flutter+Native混合开发的桥接类。
 */
class FlutterBridge {
    /**
     * js接口调用的回调
     */
    interface FlutterCallback {
        @Throws(JSONException::class)
        fun onGetFlutterResult(result: String, jsMessage: JsMessage)
    }

    private lateinit var engine: FlutterEngine
    private lateinit var xsWebviewPlugin: XsWebviewPlugin
    /**
     * Every send is posted to the main looper, so channel messages go out on the main thread
     * whatever thread the caller is on.
     */
    private var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Resolved lazily: while no plugin is cached, each read retries the lookup, and it stays null
     * until an engine is set and the plugin is found.
     */
    private val plugin: XsWebviewPlugin?
        get() {
            if (!::xsWebviewPlugin.isInitialized) {
                updatePlugin()
            }
            return if (::xsWebviewPlugin.isInitialized) xsWebviewPlugin else null
        }
    private val nativeCall: Communicator.NativeCall?
        get() {
            return plugin?.nativeCall
        }

    private class Holder {
        companion object {
            /**
             * Created eagerly when Holder is first used; instance() always returns this same
             * object.
             */
            private var INSTANCE = FlutterBridge()

            var instance
                get() = INSTANCE
                set(value) {
                    INSTANCE = value
                }
        }
    }

    companion object {
        // 获取单例实例
        fun instance(): FlutterBridge {
            return Holder.instance
        }
    }

    fun setFlutterEngine(engine: FlutterEngine) {
        this.engine = engine
        updatePlugin()
    }

    fun currentFlutterEngine(): FlutterEngine? {
        // Null until setFlutterEngine has been called.
        return if (!::engine.isInitialized) null else engine
    }

    /**
     * 将页面的native返回事件通知flutter端
     */
    fun onBackPressed() {
        // nativeCall is read when the runnable runs, not when it is posted, so the event is
        // dropped silently if the plugin is unavailable at that moment.
        mainHandler.post { nativeCall?.onBackPressed() }
    }

    /**
     * 用于通知Flutter端对话框点击了"确定"按钮
     */
    fun onDialogConfirm() {
        mainHandler.post { nativeCall?.onDialogConfirm() }
    }

    /**
     * 延迟500毫秒通知Flutter端页面返回
     */
    fun onFlutterPageBack(params: String?) {
        mainHandler.postDelayed({ nativeCall?.onFlutterPageBack(params) }, 500)
    }

    /**
     * js端接口调用完成时调用
     *
     * @param randomId 唯一标识
     * @param jsMessage js端发出的消息
     * @param flutterCallback 本次调用的回调，用以接收flutter端传递的数据
     */
    fun onJsMethodInvokeFinished(
        randomId: String,
        jsMessage: JsMessage,
        flutterCallback: FlutterCallback?
    ) {
        // Registration runs synchronously before the post, so the callback is stored before the
        // message is sent to Flutter; without a plugin nothing is registered.
        flutterCallback?.let {
            plugin?.registerFlutterCallback(randomId, jsMessage, it)
        }
        mainHandler.post { nativeCall?.onJsMethodInvokeFinished(randomId, jsMessage.message) }
    }

    /**
     * 接收到js端发出的调用时调用
     *
     * @param randomId 唯一标识
     * @param jsMessage js端发出的消息
     * @param flutterCallback 本次调用的回调，用以接收flutter端传递的数据
     */
    fun onJsMethodInvoked(randomId: String, jsMessage: JsMessage, flutterCallback: FlutterCallback?) {
        flutterCallback?.let {
            plugin?.registerFlutterCallback(randomId, jsMessage, it)
        }
        mainHandler.post { nativeCall?.onJsMethodInvoked(randomId, jsMessage.message) }
    }

    /**
     * 将页面的onResume回调通知Flutter端
     */
    fun onResume() {
        mainHandler.post { nativeCall?.onResume() }
    }

    /**
     * 接收到js端发出的、原生端无法处理的调用时调用
     *
     * @param randomId 唯一标识
     * @param jsMessage js端发出的消息
     * @param flutterCallback 本次调用的回调，用以接收flutter端传递的数据
     */
    fun onUnhandledJsMethodInvoked(
        randomId: String,
        jsMessage: JsMessage,
        flutterCallback: FlutterCallback?
    ) {
        flutterCallback?.let {
            plugin?.registerFlutterCallback(randomId, jsMessage, it)
        }
        mainHandler.post { nativeCall?.onUnhandledJsMethodInvoked(randomId, jsMessage.message) }
    }

    private fun updatePlugin(): XsWebviewPlugin? {
        if (!::engine.isInitialized) {
            XsLogger.logError("engine is null, call setFlutterEngine first!!")
            return null
        }
        try {
            // A failed lookup assigns nothing, so any plugin cached from an earlier engine stays
            // in place.
            xsWebviewPlugin = engine.plugins[Class.forName("com.ixmeto.xs_webview_plugin.XsWebviewPlugin") as Class<out FlutterPlugin>] as XsWebviewPlugin
        } catch (t: Throwable) {
            // XsWebviewPlugin类不存在或未注册时会抛出异常
            t.printStackTrace()
        }
        return if (::xsWebviewPlugin.isInitialized) xsWebviewPlugin else null
    }
}
