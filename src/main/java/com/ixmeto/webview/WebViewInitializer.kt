/*
 * Starts the web layer once, in the main process only. It registers the foreground observer, sets
 * up the X5 kernel or forces the system WebView, and then sets up PrefsStore. The WebView pool is
 * filled only when X5 reports that view setup has finished, so it may be ready after init returns.
 * With forceSystemWeb, that callback is never set up, so the pool is not created here.
 */
package com.ixmeto.webview

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import app.common.ui.BaseActivity
import app.info.XsLogger
import app.info.PackageInfoHelper
import app.info.PrefsStore
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import com.ixmeto.webview.debug.DebugSettings
import com.ixmeto.webview.extras.ForegroundMonitor
import com.ixmeto.webview.extras.WebViewPool

object WebViewInitializer {
    private val TAG = WebViewInitializer::class.java.simpleName

    val trackedActivities = mutableListOf<BaseActivity>()

    fun isDebugMode() = DebugSettings.isDebugPreference()

    fun saveDebugFlags(isDebug: Boolean, isDeveloper: Boolean = false) {
        DebugSettings.saveDebugFlags(isDebug, isDeveloper)
    }

    /**
     * Child processes return at once, so none of the steps below run in them.
     */
    fun init(ctx: Application, prewarm: Boolean = true, forceSystemWeb: Boolean = false) {
        val process = PackageInfoHelper.getCurrentProcessName(ctx)
        if (!TextUtils.equals(process, ctx.packageName)) return
        XsLogger.logInfo("$TAG init process name:$process")
        val startTime = System.currentTimeMillis()
        initActivityLifecycle(ctx)
        initX5(ctx, forceSystemWeb, prewarm)
        initSpUtil(ctx)
        val endTime = System.currentTimeMillis()
        XsLogger.logInfo("$TAG Init Cast: ${endTime - startTime}ms")
    }

    private fun initActivityLifecycle(ctx: Context) {
        if (ctx is Application) {
            ForegroundMonitor().register(ctx, ActivityStateObserver())
        }
    }

    private fun initX5(ctx: Context, forceSystemWeb: Boolean, preWarmWebView: Boolean) {
        val startTime = System.currentTimeMillis()

        // From API 28, the data directory suffix is set to the process name. This must happen
        // before any WebView is created.
        if (Build.VERSION.SDK_INT >= 28) {
            val processName = Application.getProcessName()
            XsLogger.logError("$TAG initX5 processName:$processName")
            WebView.setDataDirectorySuffix(processName)
        }

        if (!forceSystemWeb) {
            QbSdk.unForceSysWebView()
            val map: HashMap<String, Any> = HashMap()
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            // The TBS settings are passed in before initX5Environment so that they apply to this
            // setup.
            QbSdk.initTbsSettings(map)
            QbSdk.initX5Environment(
                ctx,
                object : QbSdk.PreInitCallback {
                    override fun onViewInitFinished(isX5: Boolean) {
                        val endTime = System.currentTimeMillis()
                        XsLogger.logInfo("$TAG Init X5 onViewInitFinished isX5:$isX5 Cast: ${endTime - startTime}ms")
                        // Pool creation waits for this callback. This ties the prewarm flag to the
                        // moment the X5 view is ready.
                        initWebViewCore(ctx, preWarmWebView)
                    }

                    override fun onCoreInitFinished() {
                        val endTime = System.currentTimeMillis()
                        XsLogger.logInfo("$TAG Init X5 onCoreInitFinished Cast: ${endTime - startTime}ms")
                    }
                },
            )
        } else {
            QbSdk.forceSysWebView()
        }

        // This timing covers only the synchronous part. The X5 callbacks log their own times
        // later.
        val endTime = System.currentTimeMillis()
        XsLogger.logInfo("$TAG Init X5 Cast: ${endTime - startTime}ms")
    }

    private fun initWebViewCore(ctx: Context, preWarmWebView: Boolean) {
        val startTime = System.currentTimeMillis()
        WebViewPool.initPool(ctx, preWarmWebView)
        val endTime = System.currentTimeMillis()
        XsLogger.logInfo("$TAG Init WebView Cast: ${endTime - startTime}ms")
    }

    private fun initSpUtil(context: Context) {
        val startTime = System.currentTimeMillis()
        PrefsStore.init(context)
        val endTime = System.currentTimeMillis()
        XsLogger.logInfo("$TAG Init SpUtil Cast: ${endTime - startTime}ms")
    }
}
