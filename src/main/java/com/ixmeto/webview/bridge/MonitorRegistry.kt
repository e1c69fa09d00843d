/*
 * Keeps two registries of hooks for the web container: bridge monitors that observe JS method
 * calls, and activity monitors that receive the host screen's lifecycle events. Only the most
 * recently added monitor of each kind is handed out, so the lists act as stacks. Adding a monitor
 * makes it active, and removeLastBridgeMonitor makes the previous one active again. A single
 * shared instance is created lazily.
 */
package com.ixmeto.webview.bridge

import android.content.Intent
import com.tencent.smtt.sdk.WebView
import app.info.XsLogger
import org.json.JSONException

/**
 * 负责管理帮助类列表
 */
class MonitorRegistry {
    private val bridgeMonitors = mutableListOf<BridgeMonitor>()
    private val activityMonitors = mutableListOf<ActivityMonitor>()

    /**
     * When nothing has been added, this logs an error and returns null, so every caller must
     * handle null.
     */
    val activityMonitor: ActivityMonitor? get() {
        if (activityMonitors.size == 0) {
            val errorMsg = "activityMonitorList为空，请先调用addActivityMonitor"
            XsLogger.logError(errorMsg)
            return null
        }
        return activityMonitors.last()
    }

    val bridgeMonitor: BridgeMonitor? get() {
        if (bridgeMonitors.size == 0) {
            val errorMsg = "bridgeMonitorList为空，请先调用addJsBridgeMonitor"
            XsLogger.logError(errorMsg)
            return null
        }
        return bridgeMonitors.last()
    }

    /**
     * On an empty list, removeLast throws NoSuchElementException.
     */
    fun removeLastBridgeMonitor() {
        bridgeMonitors.removeLast()
    }

    fun clearBridgeMonitors() {
        bridgeMonitors.clear()
    }

    fun addActivityMonitor(monitor: ActivityMonitor) {
        this.activityMonitors.add(monitor)
    }

    fun addJsBridgeMonitor(monitor: BridgeMonitor) {
        this.bridgeMonitors.add(monitor)
    }

    companion object {
        /**
         * lazy with SYNCHRONIZED creates exactly one instance even when several threads touch it
         * first at the same time.
         */
        val instance: MonitorRegistry by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MonitorRegistry()
        }
    }

    interface MethodCallback {
        /**
         * js方法调用回调
         */
        @Throws(JSONException::class)
        fun onJsMethodCall(method: String, message: JsMessage)
    }

    abstract class BridgeMonitor {
        /**
         * js调用方法时，该方法在实际执行之前调用
         */
        abstract fun onInvokeStart(message: JsMessage, webView: WebView?, callback: MethodCallback)

        /**
         * 对于需要与flutter通信的js方法，该方法在与flutter通信结束后被调用
         */
        abstract fun onInvokedFinished(message: JsMessage, webView: WebView?)

        /**
         * 当JS方法没有被xsWebView处理时调用
         */
        @Throws(JSONException::class)
        abstract fun onUnhandledJsMethodInvoked(message: JsMessage, webView: WebView?, callback: MethodCallback)
    }

    abstract class ActivityMonitor {
        abstract fun onCreate()

        abstract fun onStart()

        abstract fun onResume()

        abstract fun onPause()

        abstract fun onStop()

        abstract fun onDestroy()

        abstract fun onBackPressed()

        abstract fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean
    }
}
