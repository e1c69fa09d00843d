/*
 * Sends messages and calls from native code into the page's window.flutterBridge object.
 * sendResult wraps an outcome into the JsMessage and hands its JSON to execute. execute and
 * callbackImmediately post to the view's thread before calling receiveMessage, while reloadPage
 * and callJsMethod run on the calling thread. Each method uses evaluateJavascript from KitKat on
 * and a javascript: URL on older versions.
 */
package com.ixmeto.webview.util

import android.os.Build
import app.info.XsLogger
import com.tencent.smtt.sdk.WebView
import com.ixmeto.webview.bridge.JsMessage
import org.json.JSONObject

/**
 * Flutter调用 JS 工具类
 *
 */
object JsBridge {

    /**
     * 发送结果给H5
     */
    @JvmStatic
    fun sendResult(
        webView: WebView, jsMessage: JsMessage, success: Boolean = true, errMsg: String = "获取成功", data: Any? = null
    ) {
        val dataObj =
            JSONObject().apply {
                put("result", success)
                put("message", errMsg)
                // org.json drops the key when data is null, so the page receives no data field
                // instead of a null value.
                put("data", data)
            }
        jsMessage.dataForH5 = dataObj
        val params = jsMessage.toJsonString()
        XsLogger.logDebug("回调结果给h5，params: $params")
        execute(webView, params)
    }

    /**
     * 调用H5 receiveMessage接口
     * @param encoded 编码后的消息
     */
    @JvmStatic
    fun execute(webView: WebView, encoded: String, flag: Boolean = true) = with(webView) {
        post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // encoded is spliced in as the argument expression, so it must already be a valid
                // JavaScript value such as a JSON object literal.
                evaluateJavascript("window.flutterBridge.receiveMessage($encoded)") { result ->
                    XsLogger.logDebug("js执行回调：，params：$encoded， callback result: $result")
                }
            } else {
                loadUrl("javascript:window.flutterBridge.receiveMessage($encoded)")
            }
        }
    }

    /**
     * 回调结果给H5，不触发data的赋值
     */
    @JvmStatic
    fun callbackImmediately(webView: WebView, jsMessage: JsMessage) = with(webView) {
        // This sends the message as it stands, leaving any existing dataForH5 untouched.
        val params = jsMessage.toJsonString()
        XsLogger.logDebug("直接回调结果给h5，params: $params")
        post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript("window.flutterBridge.receiveMessage($params)") { result ->
                    XsLogger.logDebug("${jsMessage.method} : callback result: $result")
                }
            } else {
                loadUrl("javascript:window.flutterBridge.receiveMessage($params)")
            }
        }
    }

    /**
     * 刷新页面
     */
    @JvmStatic
    fun reloadPage(webView: WebView) = with(webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("window.flutterBridge.reloadPage();") { result ->
                XsLogger.logDebug("执行js方法：refresh， callback result: $result")
            }
        } else {
            loadUrl("javascript:window.flutterBridge.reloadPage();")
        }
    }

    /**
     * 执行h5方法
     * @param method 方法名
     * @param params 参数
     */
    @JvmStatic
    fun callJsMethod(webView: WebView, method: String, params: Any? = null) = with(webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // params is inserted through its toString without quoting. For example, params 1 gives
            // flutterBridge.refresh(1);. A String must already be JavaScript literal text, and
            // null gives an empty argument list.
            evaluateJavascript("window.flutterBridge.$method(${params ?: ""});") { result: String? ->
                XsLogger.logDebug("执行js方法：$method, callback result: $result")
            }
        } else {
            loadUrl("javascript:window.flutterBridge.$method(${params ?: ""});")
        }
    }
}
