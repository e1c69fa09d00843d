/*
 * Lets the web page drive navigation under plugin name XSRouteApi: it can push a WebViewActivity,
 * replace the current page, clear all tracked pages before opening one, pop pages, exit the app or
 * toggle back navigation. The three opening calls share one fixed page config and one order of
 * steps: reject a blank url, then on the main thread finish what must go, start navigation and
 * report success.
 */
package app.route

import android.webkit.JavascriptInterface
import app.info.ResultFactory
import app.info.XsLogger.logError
import app.info.runOnMainThread
import com.blankj.utilcode.util.AppUtils
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject

class RouteApi : BasePlugin() {
    private val tag = RouteApi::class.java.simpleName

    override fun getPluginName(): String {
        return "XSRouteApi"
    }

    @JavascriptInterface
    fun navigateTo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val url = params.get("url")?.asString
        if (url.isNullOrBlank()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，url 为空"))
            return
        }
        runOnMainThread {
            WebViewActivity.navigate(
                activity, url, WebViewActivity.PageConfig(
                    showToolbar = true, toolbarColor = "#000000"
                )
            )?.subscribe()
            // Success is reported once navigation has been started, not when the new page has
            // loaded.
            callBack.accept(ResultFactory.createSuccessResult(Unit))
        }
    }

    @JavascriptInterface
    fun redirectTo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val url = params.get("url")?.asString
        if (url.isNullOrBlank()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，url 为空"))
            return
        }
        runOnMainThread {
            // The current page is finished before the new one is launched from it; finish only
            // schedules the close, so the activity still serves as the launch context.
            activity.finish()
            WebViewActivity.navigate(
                activity, url, WebViewActivity.PageConfig(
                    showToolbar = true, toolbarColor = "#000000"
                )
            )?.subscribe()
            callBack.accept(ResultFactory.createSuccessResult(Unit))
        }
    }

    @JavascriptInterface
    fun reLaunchTo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val url = params.get("url")?.asString
        if (url.isNullOrBlank()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，url 为空"))
            return
        }
        runOnMainThread {
            // The loop variable shadows the plugin's activity, so the navigate call after the loop
            // launches from the plugin's own activity, which this loop has also finished if it is
            // tracked.
            for (activity in WebViewInitializer.trackedActivities) {
                activity.finish()
            }
            WebViewActivity.navigate(
                activity, url, WebViewActivity.PageConfig(
                    showToolbar = true, toolbarColor = "#000000"
                )
            )?.subscribe()
            callBack.accept(ResultFactory.createSuccessResult(Unit))
        }
    }

    @JavascriptInterface
    fun navigateBack(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing delta pops one page; zero or a negative value runs no iterations but still
        // reports success.
        val delta = params.get("delta")?.asInt ?: 1
        runOnMainThread {
            for (i in 0 until delta) {
                // Finished pages stay in the list until onDestroy, so the top one still open is taken.
                val topActivity = WebViewInitializer.trackedActivities.lastOrNull { !it.isFinishing }
                // If delta exceeds the open pages, for example delta 3 with two open, the third
                // pass finds none, logs and stops, and success is still reported.
                if (topActivity == null) {
                    logError("$tag navigateBack异常，activityList已经为空")
                    break
                }
                topActivity.finish()
            }
            callBack.accept(ResultFactory.createSuccessResult(Unit))
        }
    }

    @JavascriptInterface
    fun exitApp(callBack: ResultCallback<BaseResult<Unit>>) {
        // The result is sent before the exit request rather than after it.
        callBack.accept(ResultFactory.createSuccessResult(Unit))
        AppUtils.exitApp()
    }

    @JavascriptInterface
    fun navigateBackEnable(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing enable turns back navigation on; unlike the routing calls, this runs on the
        // calling thread.
        val enable = params.get("enable")?.asBoolean ?: true
        activity.enableNavigateBack(enable)
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
}
