/*
 * Passes JS bridge events from the WebView to FlutterBridge and carries Flutter's answers back to
 * the page. Start and finish events are forwarded, except the goBackToHomePage action of the
 * set-font-scale method, which is handled natively. Unhandled methods go first to
 * SimpleJsProtocolHandler with the current top activity, and only fall through to Flutter when it
 * declines. JsCallback turns a prefixed Flutter result into a block state on the JsMessage. It
 * then either calls another H5 method or answers through the MethodCallback.
 */
package com.ixmeto.xs_webview_plugin.core

import com.tencent.smtt.sdk.WebView
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.bridge.MonitorRegistry
import com.ixmeto.webview.util.JsBridge
import com.ixmeto.xs_webview_plugin.HomeActivity
import app.info.XsLogger
import app.bridge.method.BridgeMethodNames
import org.json.JSONObject

class SimpleJsBridgeMonitor : MonitorRegistry.BridgeMonitor() {

    override fun onInvokeStart(
        jsMessage: JsMessage,
        view: WebView?,
        callback: MonitorRegistry.MethodCallback
    ) {
        XsLogger.logDebug("插件开始调用，jsMessage = $jsMessage")
        // jsMessage.uuid lets FlutterBridge match the later Flutter reply to this invocation.
        FlutterBridge.instance().onJsMethodInvoked(jsMessage.uuid, jsMessage, JsCallback(view, callback))
    }

    override fun onInvokedFinished(jsMessage: JsMessage, view: WebView?) {
        when (jsMessage.method) {
            // For this method nothing is forwarded to Flutter; only the goBackToHomePage action is
            // acted on.
            BridgeMethodNames.getSetFontScaleMethod() -> {
                val action = jsMessage.getFromH5("action") as String?
                val arg = jsMessage.getFromH5<Any>("arg")

                if (action == "goBackToHomePage") {
                    if (view == null) {
                        XsLogger.logError("goBackToHomePage处理失败，WebView被销毁！！")
                        return
                    }
                    // An arg that is not an Int opens the home page at index 0.
                    HomeActivity.navigate(view.context, arg as? Int ?: 0)
                }
            }
            else -> {
                // A null MethodCallback means a Flutter reply here can only trigger the "execute"
                // path; the normal reply branch does nothing.
                FlutterBridge.instance().onJsMethodInvokeFinished(jsMessage.uuid, jsMessage, JsCallback(view, null))
            }
        }
    }

    override fun onUnhandledJsMethodInvoked(
        jsMessage: JsMessage,
        view: WebView?,
        callback: MonitorRegistry.MethodCallback
    ) {
        val topActivity = FlutterLifeCycle.get().topActivity()
        // When the protocol handler claims the message, the page gets an empty result and Flutter
        // is not consulted. With no top activity, the message goes straight to Flutter.
        if (topActivity != null && SimpleJsProtocolHandler.getInstance().handle(
                topActivity,
                jsMessage,
                view,
                callback
            )
        ) {
            callback.onJsMethodCall("", jsMessage)
            return
        }
        FlutterBridge.instance().onUnhandledJsMethodInvoked(jsMessage.uuid, jsMessage, JsCallback(view, callback))
    }

    private class JsCallback(private val webView: WebView?, private val callback: MonitorRegistry.MethodCallback?) :
        FlutterBridge.FlutterCallback {

        override fun onGetFlutterResult(result: String, jsMessage: JsMessage) {
            XsLogger.logDebug("插件拿到回调，flutter层返回的数据result = $result, jsMessage = $jsMessage")
            applyResultState(result, jsMessage)
            /*如果 JsMessage 对象身上的阻塞状态为执行调用的话，再调用一次H5方法*/
            if (jsMessage.blockState == "execute") {
                val methodAndArgs = jsMessage.blockArg
                try {
                    val json = JSONObject(methodAndArgs)
                    if (webView != null) {
                        JsBridge.callJsMethod(webView, json.optString("method"), json.optString("arg"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    XsLogger.logError("onGetFlutterResult: errors occurred while parse params, block state is 'execute'. e = ${e.message}")
                }
            } else {
                // Any other state passes the raw result, prefix included, back to the page.
                callback?.onJsMethodCall(result, jsMessage)
            }
        }

        private fun applyResultState(result: String, jsMessage: JsMessage) {
            // Only results beginning with intercept, continue or execute change state. For
            // example, "intercept|{\"a\":1}" sets blockState "intercept" and blockArg "{\"a\":1}",
            // while "execute" without a pipe sets only blockState. Other results leave both fields
            // unchanged.
            if (result.startsWith("intercept") || result.startsWith("continue") || result.startsWith(
                    "execute"
                )
            ) {
                // The split happens at the first pipe, so args may itself contain further pipes.
                val indexOf = result.indexOf("|")
                if (indexOf != -1) {
                    //提取出 flutter层的回调结果 result
                    val action = result.substring(0, indexOf)
                    val args = result.substring(indexOf + 1, result.length)
                    //封装 JsMessage 身上的 阻塞状态
                    jsMessage.blockState = action
                    jsMessage.blockArg = args
                } else {
                    jsMessage.blockState = result
                }
            }
        }
    }
}
