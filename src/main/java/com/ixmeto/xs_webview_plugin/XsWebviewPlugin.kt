/*
 * Connects a Flutter engine to a native WebView layer: attaching to an engine wires the
 * Communicator channels, records the engine in FlutterBridge and registers a JS bridge monitor
 * keyed by this instance's random id. Attaching to a FlutterActivity records that activity,
 * registers two local broadcast receivers once per process and initializes WebViewInitializer. An
 * application-wide lifecycle observer keeps topActivity current and rebinds the current engine's
 * ActivityAware plugins whenever an activity is created or destroyed. JS messages waiting for a
 * Flutter answer are parked by random id in registerFlutterCallback and consumed by
 * onJsMethodInvoked. The receivers forward activity and permission results into the Flutter
 * activity's delegate.
 */
package com.ixmeto.xs_webview_plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.info.XsLogger
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.bridge.MonitorRegistry
import com.ixmeto.xs_webview_plugin.adapter.interface_.SimpleLifecycleObserver
import com.ixmeto.xs_webview_plugin.core.Communicator
import com.ixmeto.xs_webview_plugin.core.FlutterBridge
import com.ixmeto.xs_webview_plugin.core.FlutterLifeCycle
import com.ixmeto.xs_webview_plugin.core.FlutterMethodDispatcher
import com.ixmeto.xs_webview_plugin.core.WebViewActivityLifecycleMonitor
import com.ixmeto.xs_webview_plugin.utils.ReflectUtil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * One instance exists per attached engine, serving navigation requests from Flutter through
 * PluginApi and interceptor results through InterceptorApi, while the companion flags are shared
 * by every instance in the process.
 */
class XsWebviewPlugin :
    FlutterPlugin,
    Communicator.PluginApi,
    Communicator.InterceptorApi,
    ActivityAware {

    private lateinit var applicationContext: Context

    /**
     * Created in onAttachedToEngine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nativeCall: Communicator.NativeCall
        private set
    /**
     * Set when a FlutterActivity attaches and by LifecycleObserver on create and resume, so it can
     * also hold a non-Flutter activity.
     */
    private lateinit var topActivity: Activity
    /**
     * Both maps use the same randomId key; registerFlutterCallback fills them together and
     * onJsMethodInvoked empties them together.
     */
    private var flutterCallbackMap = mutableMapOf<String, FlutterBridge.FlutterCallback>()
    private var jsMessageMap = mutableMapOf<String, JsMessage>()

    /**
     * A UUID with its dashes stripped, giving 32 lowercase hex characters, so attach and detach
     * address this instance's own bridge monitor.
     */
    private var monitorId = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)

    /**
     * Reads FlutterLifeCycle's tracking rather than the topActivity field; the !! throws if no
     * activity is recorded.
     */
    override fun getTopActivity(): Activity {
        return FlutterLifeCycle.get().topActivity()!!
    }

    /**
     * Prefers an activity context and falls back to the application context; if neither is set
     * yet, the call does nothing and reports no error.
     */
    override fun navigateToHomePage(pageIndex: Int) {
        if (this::topActivity.isInitialized) {
            HomeActivity.navigate(topActivity, pageIndex)
        } else if (this::applicationContext.isInitialized) {
            HomeActivity.navigate(applicationContext, pageIndex)
        }
    }

    override fun navigateToPdfPage(url: String) {
        if (this::topActivity.isInitialized) {
            PdfActivity.navigate(url, topActivity)
        } else if (this::applicationContext.isInitialized) {
            PdfActivity.navigate(url, applicationContext)
        }
    }

    override fun navigateToWebViewPage(
        url: String,
        pageConfig: WebViewActivity.PageConfig,
        result: (String) -> Unit
    ) {
        if (this::topActivity.isInitialized) {
            // With an activity, result runs when the navigate stream emits and receives the
            // "key_finish_with_params" extra, or "" if it is absent; a null return from navigate
            // means result is never called.
            WebViewActivity.navigate(topActivity, url, pageConfig)?.subscribe {
                result(it.intent?.getStringExtra("key_finish_with_params") ?: "")
            }
        } else if (this::applicationContext.isInitialized) {
            WebViewActivity.navigate(applicationContext, url, pageConfig)
            // Without an activity, the caller is answered at once with {"success":true}, before
            // the page has done anything.
            result(JSONObject().apply {
                put("success", true)
            }.toString())
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        XsLogger.logDebug("LifeCycle#onAttachedToEngine")
        this.applicationContext = flutterPluginBinding.applicationContext

        // The flag keeps a second engine from registering another observer, so only the first
        // plugin instance receives the callbacks.
        if (!hasRegisterLifecycleObserver) {
            (applicationContext as Application).registerActivityLifecycleCallbacks(
                LifecycleObserver()
            )
            hasRegisterLifecycleObserver = true
        }

        Communicator.FlutterCall()
            .apply {
                // Incoming Flutter method calls are routed through the dispatcher built around
                // this plugin.
                setup(
                    flutterPluginBinding.binaryMessenger,
                    FlutterMethodDispatcher.construct(this@XsWebviewPlugin)
                )
            }
        this.nativeCall = Communicator.NativeCall(flutterPluginBinding.binaryMessenger)

        // Results coming back from the interceptor channel land in this plugin's InterceptorApi
        // methods.
        Communicator.FlutterCallback().apply {
            setup(flutterPluginBinding.binaryMessenger, this@XsWebviewPlugin)
        }

        FlutterBridge.instance().setFlutterEngine(flutterPluginBinding.flutterEngine)
        // attachBridgeMonitor must run before getBridgeMonitor, or the !! on the next line throws.
        FlutterLifeCycle.get().attachBridgeMonitor(monitorId)
        MonitorRegistry.instance
            .addJsBridgeMonitor(FlutterLifeCycle.get().getBridgeMonitor(monitorId)!!)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        XsLogger.logDebug("LifeCycle#onDetachedFromEngine")
        // Points FlutterBridge back at the engine of the Flutter activity FlutterLifeCycle now
        // holds; if that lookup yields null, the bridge's engine is left unchanged.
        val flutterEngine = ReflectUtil.invokeGetFlutterEngineMethod(
            FlutterLifeCycle.get().flutterActivity(), "getFlutterEngine"
        ) as FlutterEngine?

        XsLogger.logDebug("flutterEngine = $flutterEngine")
        flutterEngine?.let { FlutterBridge.instance().setFlutterEngine(it) }
        FlutterLifeCycle.get().detachBridgeMonitor(monitorId)
        // Engines attach and detach as a stack (a Flutter page's engine closes before the one
        // that opened it), so this engine's monitor is the last one registered.
        MonitorRegistry.instance.removeLastBridgeMonitor()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Non-Flutter hosts are skipped entirely, including when updateActivityInPlugin rebinds
        // this plugin to a plain activity.
        if (binding.activity !is FlutterActivity) return
        XsLogger.logDebug("LifeCycle#onAttachedToActivity")
        FlutterLifeCycle.get().attachFlutterActivity(binding.activity)

        FlutterLifeCycle.get().addActivity(binding.activity)
        topActivity = binding.activity

        try {
            // Receivers are registered once per process; a failure is logged and the rest of the
            // attach still runs.
            if (!hasRegisterLocalReceiver) {
                val intentFilterUpdateRw = IntentFilter("com.ixmeto.action.localBoradcast")
                val intentFilterRequestPermissionResult =
                    IntentFilter("com.ixmeto.action.localBoradcast.requestPermission")
                LocalBroadcastManager.getInstance(topActivity)
                    .registerReceiver(UpdateRwBroadcastReceiver(), intentFilterUpdateRw)
                LocalBroadcastManager.getInstance(topActivity).registerReceiver(
                    RequestPermissionResultReceiver(),
                    intentFilterRequestPermissionResult
                )
                hasRegisterLocalReceiver = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("XsWebviewPlugin", e.message.toString())
        }

        // Runs on every accepted attach, including the reattachments triggered by
        // updateActivityInPlugin.
        MonitorRegistry.instance.addActivityMonitor(WebViewActivityLifecycleMonitor())

        WebViewInitializer.init(applicationContext as Application, false)

        XsLogger.logDebug("LifeCycle#onAttachedToActivity 执行完毕")
    }

    /**
     * Both configuration hooks are empty, so the Flutter activity recorded in FlutterLifeCycle
     * survives a configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
        XsLogger.logDebug("LifeCycle#onDetachedFromActivity")
        // Only FlutterLifeCycle is cleared; the topActivity field keeps its last value.
        FlutterLifeCycle.get().detachFlutterActivity()
    }

    @Throws(JSONException::class)
    override fun onJsMethodInvokeFinished(randomId: String, result: String) {
        // The finished, invoked and unhandled paths all funnel into onJsMethodInvoked, so each
        // randomId is answered at most once.
        onJsMethodInvoked(randomId, result)
    }

    @Throws(JSONException::class)
    override fun onJsMethodInvoked(randomId: String, result: String) {
        // Both entries are removed before the check, so a repeated or unknown randomId finds no
        // message and only logs an error; a message whose callback is missing is dropped without
        // logging.
        val jsMessage = jsMessageMap.remove(randomId)
        val flutterCallback = flutterCallbackMap.remove(randomId)
        if (result != null && jsMessage != null) {
            flutterCallback?.onGetFlutterResult(result, jsMessage)
        } else {
            XsLogger.logError("从拦截器回调到原生层异常，result = $result, jsMessage = $jsMessage")
        }
    }

    @Throws(JSONException::class)
    override fun onUnhandledJsMethodInvoked(randomId: String, fromBridge: String) {
        onJsMethodInvoked(randomId, fromBridge)
    }

    @SuppressLint("LongLogTag")
    fun registerFlutterCallback(
        randomId: String,
        jsMessage: JsMessage,
        flutterCallback: FlutterBridge.FlutterCallback
    ) {
        XsLogger.logDebug("registerFlutterCallback")
        // Registering an id that is already pending overwrites the earlier callback and message.
        flutterCallbackMap[randomId] = flutterCallback
        jsMessageMap[randomId] = jsMessage
    }

    /**
     * Being an inner class, it updates the topActivity of the plugin instance that registered it.
     */
    inner class LifecycleObserver : SimpleLifecycleObserver() {
        @SuppressLint("PrivateApi", "LongLogTag")
        private fun updateActivityInPlugin() {
            // When no engine is current, the registry is null and any failure in the field reads
            // is caught and logged by the callers.
            val flutterEngine = FlutterBridge.instance().currentFlutterEngine()
            val flutterEngineConnectionRegistry: PluginRegistry? = flutterEngine?.plugins
            // 获取plugins对象
            val plugins = ReflectUtil
                .getDeclaredField(flutterEngineConnectionRegistry, "plugins") as Map<Any, FlutterPlugin>

            XsLogger.logDebug("获取到plugins对象，plugins = $plugins")

            val activityPluginBinding = ReflectUtil
                .getDeclaredField(flutterEngineConnectionRegistry, "activityPluginBinding") as ActivityPluginBinding

            // The one shared binding is made to point at topActivity, so every ActivityAware
            // plugin is detached and then reattached with the newest activity.
            ReflectUtil.setPrivateField(activityPluginBinding, "activity", topActivity)

            // 循环插件，并调用onDetachedFromActivity和onAttachedToActivity
            plugins.forEach {
                val flutterPlugin = it.value
                XsLogger.logDebug("当前插件" + flutterPlugin.javaClass.simpleName)
                if (flutterPlugin is ActivityAware) {
                    XsLogger.logDebug("调用插件onAttachedToActivity方法")
                    flutterPlugin.onDetachedFromActivity()
                    flutterPlugin.onAttachedToActivity(activityPluginBinding)
                }
            }
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            super.onActivityCreated(activity, bundle)
            // topActivity is set before the rebind so plugins receive this activity; Flutter
            // activities are added to FlutterLifeCycle by onAttachedToActivity instead.
            topActivity = activity
            if (activity !is FlutterActivity) {
                FlutterLifeCycle.get().addActivity(activity)
            }

            XsLogger.logDebug("onActivityCreated， activity = $activity")

            try {
                updateActivityInPlugin()
            } catch (e: Exception) {
                XsLogger.logError("调用插件onAttachedToActivity方法报错，e = $e")
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            super.onActivityDestroyed(activity)
            // topActivity is not changed here, so the rebind uses whatever activity was last
            // created or resumed.
            FlutterLifeCycle.get().removeActivity(activity)

            try {
                updateActivityInPlugin()
            } catch (e: Exception) {
                XsLogger.logError("调用插件onAttachedToActivity方法报错，e = $e")
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Resuming only updates the field and does not rebind plugins.
            topActivity = activity
        }
    }

    inner class UpdateRwBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                XsLogger.logDebug("收到UpdateRwBroadcastReceiver事件")
                // Missing extras default to 0; a null intent yields nulls, which are passed on as
                // they are.
                val requestCode = intent?.getIntExtra("request_code", 0)
                val resultCode = intent?.getIntExtra("result_code", 0)
                val resultData = intent?.getParcelableExtra<Intent>("result_data")

                XsLogger.logDebug(
                    "UpdateRwBroadcastReceiver: requestCode = $requestCode, resultCode = " +
                        "$resultCode, data = $resultData"
                )

                // The Flutter activity's delegate field is obtained through ReflectUtil, and the
                // result triple is replayed into it as if the Flutter activity had received it.
                val flutterActivityDelegate = ReflectUtil.getParentDeclaredField(
                    FlutterLifeCycle.get().flutterActivity(),
                    "delegate"
                )

                ReflectUtil.invokeOnActivityResultMethod(
                    flutterActivityDelegate,
                    "onActivityResult",
                    requestCode,
                    resultCode,
                    resultData
                )
            } catch (e: Exception) {
                e.printStackTrace()
                XsLogger.logError(e.message.toString())
            }
        }
    }

    inner class RequestPermissionResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                XsLogger.logDebug("收到RequestPermissionResultReceiver事件")
                // With a null intent requestCode is null, and invoking a method that takes a
                // primitive int then throws, which the catch logs.
                val requestCode = intent?.getIntExtra("request_code", 0)
                val permissions = intent?.getStringArrayExtra(
                    "result_permissions"
                )
                val grantResults = intent?.getIntArrayExtra("result_grants")

                XsLogger.logDebug(
                    "UpdateRwBroadcastReceiver: requestCode = $requestCode, permissions = " +
                        "$permissions, grantResults = $grantResults"
                )

                val flutterActivityDelegate = ReflectUtil.getParentDeclaredField(
                    FlutterLifeCycle.get().flutterActivity(),
                    "delegate"
                )

                // getDeclaredMethod searches only the delegate's own class and needs the exact
                // types int, String[] and int[].
                val onRequestPermissionsResult = flutterActivityDelegate.javaClass.getDeclaredMethod(
                    "onRequestPermissionsResult",
                    Int::class.java,
                    Array<String>::class.java,
                    IntArray::class.java
                )
                // Needed because the method may not be public; without it invoke would throw
                // IllegalAccessException.
                onRequestPermissionsResult.isAccessible = true
                onRequestPermissionsResult.invoke(flutterActivityDelegate, requestCode, permissions, grantResults)
            } catch (e: Exception) {
                e.printStackTrace()
                XsLogger.logError(e.message.toString())
            }
        }
    }

    companion object {
        /**
         * Process-wide flags shared by all plugin instances, so registration happens once even
         * when several engines attach.
         */
        private var hasRegisterLocalReceiver = false
        private var hasRegisterLifecycleObserver = false
    }
}
