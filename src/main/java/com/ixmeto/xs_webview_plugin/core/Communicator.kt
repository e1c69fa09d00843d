/*
 * Defines the message contract between native Android code and the Flutter side of the plugin.
 * FlutterCall receives method calls on one MethodChannel and dispatches them by reflection to a
 * FlutterMethodApi implementation, wrapping arguments in CommandParams and replies in
 * InvokeCallback. FlutterCallback listens on three named message channels for JSON payloads and
 * forwards their randomId and result fields to an InterceptorApi. NativeCall sends events and JSON
 * payloads out on channels with those same names. StandardCall supplies the payload for events
 * that carry no data.
 */
package com.ixmeto.xs_webview_plugin.core

import android.app.Activity
import app.info.XsLogger
import com.ixmeto.webview.activity.WebViewActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.json.JSONException
import org.json.JSONObject

class Communicator {
    /**
     * Wraps the argument map of a method call; both getters return the default when the key is
     * absent or mapped to null, and otherwise do an unchecked cast, so a value of the wrong type
     * only fails with ClassCastException where the caller uses it as T.
     */
    data class CommandParams(val args: Map<String, Any>) {
        fun <T> getValue(key: String, default: T): T {
            return if (args[key] == null) default else args[key] as T
        }

        /**
         * Like getValue, but the default may be null, so with no default given an absent key
         * yields null.
         */
        fun <T> getNullableValue(key: String, default: T? = null): T? {
            return if (args[key] == null) default else args[key] as T
        }
    }

    /**
     * Asynchronous reply handle given to each FlutterMethodApi method; FlutterCall maps it onto
     * the Flutter MethodChannel result.
     */
    interface InvokeCallback<T> {
        fun error(code: String?, message: String?, details: Any?)

        fun success(value: T)
    }

    interface PluginApi {
        fun getTopActivity(): Activity

        fun navigateToHomePage(tab: Int)
        
        fun navigateToPdfPage(
            url: String
        )

        /**
         * 原生跳转到`WebViewActivity`
         *
         * @param url 待加载网页链接
         * @param pageConfig `WebViewActivity`配置信息
         */
        fun navigateToWebViewPage(
            url: String,
            pageConfig: WebViewActivity.PageConfig,
            callback: (String) -> Unit
        )
    }

    // 调用原生命令，按方法名反射调用，接收`CommandParams`参数，异步返回
    interface FlutterMethodApi {
        /**
         * Each method is found by the exact Flutter method name, so renaming one here changes the
         * name the Dart side must call.
         */
        fun dismissLoading(params: CommandParams, callback: InvokeCallback<Any>)

        fun finish(params: CommandParams, callback: InvokeCallback<Any>)

        fun finishWithParams(params: CommandParams, callback: InvokeCallback<Any>)

        fun initOfflinePackage(params: CommandParams, callback: InvokeCallback<Any>)

        fun navigateToFlutterPage(params: CommandParams, callback: InvokeCallback<Any>)

        fun navigateToHomePage(params: CommandParams, callback: InvokeCallback<Any>)

        fun navigateToPdfPage(params: CommandParams, callback: InvokeCallback<Any>)

        fun navigateToWebViewPage(params: CommandParams, callback: InvokeCallback<Any>)

        fun setAppInfo(params: CommandParams, callback: InvokeCallback<Any>)

        fun setBaseUrlForRequestProtocol(params: CommandParams, callback: InvokeCallback<Any>)

        fun setUserInfo(params: CommandParams, callback: InvokeCallback<Any>)

        fun showDialog(params: CommandParams, callback: InvokeCallback<Any>)

        fun showLoading(params: CommandParams, callback: InvokeCallback<Any>)

        fun showUpdateDialog(params: CommandParams, callback: InvokeCallback<Any>)

        fun updateOfflinePackage(params: CommandParams, callback: InvokeCallback<Any>)
    }

    class FlutterCall {
        fun setup(
            binaryMessenger: BinaryMessenger, api: FlutterMethodApi
        ) {
            MethodChannel(
                binaryMessenger, "xs_webview_plugin"
            ).setMethodCallHandler { call, result ->
                val method = api.javaClass.getDeclaredMethod(
                    call.method,
                    CommandParams::class.java,
                    InvokeCallback::class.java
                )

                // Lets reflection call the method even when the implementing class is not public.
                method.isAccessible = true
                // Only methods carrying the FlutterMethod annotation are invoked; for any other
                // name the handler returns without calling result.
                if (method.getAnnotation(FlutterMethod::class.java) == null) {
                    return@setMethodCallHandler
                }

                // A null argument and one that is not a map both become an empty map, so
                // CommandParams always holds a non-null map.
                val args = if (call.arguments == null) HashMap() else {
                    call.arguments as? Map<String, Any>
                } ?: HashMap()
                method.invoke(api, CommandParams(args), object : InvokeCallback<Any> {
                    override fun error(code: String?, message: String?, details: Any?) {
                        // A null error code is replaced with an empty string, because
                        // MethodChannel.Result.error takes a non-null code.
                        result.error(code ?: "", message, details)
                    }

                    override fun success(value: Any) {
                        result.success(value)
                    }
                })
            }
        }
    }

    interface InterceptorApi {
        /**
         * js端接口调用完成时调用
         *
         * @param randomId 唯一标识
         * @param params json数据
         */
        @Throws(JSONException::class)
        fun onJsMethodInvokeFinished(randomId: String, params: String)

        /**
         * 接收到js端发出的调用时调用
         *
         * @param randomId 唯一标识
         * @param params json数据
         */
        @Throws(JSONException::class)
        fun onJsMethodInvoked(randomId: String, params: String)

        /**
         * 接收到js端发出的、原生端无法处理的调用时调用
         *
         * @param randomId 唯一标识
         * @param params json数据
         */
        @Throws(JSONException::class)
        fun onUnhandledJsMethodInvoked(randomId: String, params: String)
    }

    class FlutterCallback {
        fun setup(
            binaryMessenger: BinaryMessenger,
            api: InterceptorApi
        ) {
            // Each channel expects a message whose string form is a JSON object, e.g.
            // {"randomId":"a1","result":"{}"} forwards ("a1", "{}"); missing keys become empty
            // strings through optString, and a null or non-JSON message makes the JSONObject
            // constructor throw. No reply is sent back.
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvoked", 
                StandardMessageCodec()
            ).setMessageHandler { jsonString, _ ->
                val json = JSONObject(jsonString.toString())
                val randomId = json.optString("randomId")
                val result = json.optString("result")
                api.onJsMethodInvoked(randomId, result)
            }
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onUnhandledJsMethodInvoked", 
                StandardMessageCodec()
            ).setMessageHandler { jsonString, _ ->
                val json = JSONObject(jsonString.toString())
                val randomId = json.optString("randomId")
                val result = json.optString("result")
                api.onUnhandledJsMethodInvoked(randomId, result)
            }
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvokeFinished", 
                StandardMessageCodec()
            ).setMessageHandler { jsonString, _ ->
                val json = JSONObject(jsonString.toString())
                val randomId = json.optString("randomId")
                val result = json.optString("result")
                api.onJsMethodInvokeFinished(randomId, result)
            }
        }
    }

    /**
     * Every method builds a new BasicMessageChannel on the shared messenger and sends without a
     * reply callback, so these sends return nothing to native code.
     */
    class NativeCall(private val binaryMessenger: BinaryMessenger) {
        fun onBackPressed() {
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onBackPressed",
                StandardMessageCodec()
            ).send(StandardCall.empty())
        }

        fun onDialogConfirm() {
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onDialogConfirm",
                StandardMessageCodec()
            ).send(StandardCall.empty())
        }

        /**
         * The message is sent as given, including null.
         */
        fun onFlutterPageBack(message: String?) {
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onFlutterPageBack",
                StandardMessageCodec()
            ).send(message)
        }

        /**
         * js端接口调用完成时通知Flutter端
         *
         * @param randomId 唯一标识
         * @param params json数据
         */
        fun onJsMethodInvokeFinished(randomId: String, params: String) {
            XsLogger.logDebug("FlutterCallbackApi#onJsMethodInvokeFinished")
            // The payload nests params as a string, e.g. ("a1", "{"x":1}") sends
            // {"randomId":"a1","params":"{\"x\":1}"}; the key here is params, while incoming
            // messages in FlutterCallback use result.
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvokeFinished",
                StandardMessageCodec()
            )
                .send(JSONObject().apply {
                    put("randomId", randomId)
                    put("params", params)
                }.toString())
        }

        /**
         * 接收到js端发出的调用时通知Flutter端
         *
         * @param randomId 唯一标识
         * @param params json数据
         */
        fun onJsMethodInvoked(randomId: String, params: String) {
            XsLogger.logDebug("FlutterCallbackApi#onJsMethodInvoked")
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvoked",
                StandardMessageCodec()
            )
                .send(JSONObject().apply {
                    put("randomId", randomId)
                    put("params", params)
                }.toString())
        }

        fun onResume() {
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onResume",
                StandardMessageCodec()
            ).send(StandardCall.empty())
        }

        /**
         * 接收到js端发出的、原生端无法处理的调用时通知Flutter端
         *
         * @param randomId 唯一标识
         * @param params json数据
         */
        fun onUnhandledJsMethodInvoked(randomId: String, params: String) {
            BasicMessageChannel(
                binaryMessenger, "com.ixmeto.webview.FlutterCallbackApi.onUnhandledJsMethodInvoked",
                StandardMessageCodec()
            )
                .send(JSONObject().apply {
                    put("randomId", randomId)
                    put("params", params)
                }.toString())
        }
    }


    object StandardCall {
        /**
         * Payload for event-only messages such as onBackPressed, onDialogConfirm and onResume;
         * StandardMessageCodec encodes it as an empty string.
         */
        fun empty(): Any {
            return ""
        }
    }
}
