/*
 * Routes native protocol calls from H5 pages in a WebView to Android actions: opening Flutter
 * pages, previewing files, returning to the home screen and closing the hosting page with a
 * result. handle is the only entry point; it switches on the message's method name and reports
 * whether the call was consumed. finishWithParams stores its JSON under KEY_FINISH_WITH_PARAMS.
 * navigate's result callback reads that same extra when a stock_in_page returns, so the two pass
 * data back across activities.
 */
package com.ixmeto.xs_webview_plugin.core

import android.app.Activity
import android.content.Intent
import android.content.MutableContextWrapper
import androidx.appcompat.app.AppCompatActivity
import com.tencent.smtt.sdk.WebView
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.bridge.MonitorRegistry
import com.ixmeto.webview.debug.DebugSettings
import com.ixmeto.webview.util.JsBridge
import com.ixmeto.xs_webview_plugin.HomeActivity
import com.ixmeto.xs_webview_plugin.PdfActivity
import com.ixmeto.xs_webview_plugin.flutter.FakeActivity
import app.info.XsLogger
import app.info.BrowserLauncher
import app.info.ToastUtil
import app.info.result.ActivityResultHelper
import io.flutter.embedding.android.FlutterActivity
import org.json.JSONObject

class SimpleJsProtocolHandler {
    companion object {

        /**
         * Built once, on first access, under a lock so concurrent first calls share one instance;
         * the handler itself holds no state.
         */
        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SimpleJsProtocolHandler() }

        /**
         * Exposed as a static method so Java callers can write
         * SimpleJsProtocolHandler.getInstance().
         */
        @JvmStatic
        fun getInstance() = INSTANCE

        /**
         * Intent extra holding the params JSON string that finishWithParams sends back to the
         * activity that started the closing page for a result.
         */
        const val KEY_FINISH_WITH_PARAMS = "key_finish_with_params"
    }

    /**
     * 返回【首页】并切到指定tab
     */
    private fun backToHomePage(jsMessage: JsMessage, activity: Activity) {
        val data = jsMessage.dataFromH5
        // optInt yields 0 when index is absent or not numeric, so a bare call selects tab 0.
        val index: Int = data.optInt("index")
        HomeActivity.navigate(activity, index)
    }

    /**
     * 关闭当前页面，并返回参数
     */
    private fun finishWithParams(activity: Activity?, jsMessage: JsMessage) {
        //要返回的resultCode
        val resultCode = jsMessage.dataFromH5.optInt("resultCode")
        //要返回的参数
        val params = (jsMessage.dataFromH5.opt("params") as? JSONObject)?.toString()

        // resultCode defaults to 0 when missing, and params stays null unless it is a JSON object.
        // navigate treats code 256 from stock_in_page as carrying this extra.
        val intent = Intent()
        intent.putExtra(KEY_FINISH_WITH_PARAMS, params)
        XsLogger.logDebug("调用finishWithParams协议，activity = $activity")
        // With a null activity nothing is set or finished; only the log line runs.
        activity?.setResult(resultCode, intent)
        activity?.finish()
    }

    /**
     * 跳转页面
     */
    private fun navigate(activity: Activity, jsMessage: JsMessage, webView: WebView?) {
        val url = jsMessage.dataFromH5.optString("url")
        // The route is url and params joined by a question mark: url ship_register_page with
        // params {"id":1} gives ship_register_page?{"id":1}. A new Flutter engine is built for
        // FakeActivity on each call.
        val params = jsMessage.dataFromH5.opt("params")?.toString()

        //创建实例
        val intent = FlutterActivity
            .NewEngineIntentBuilder(FakeActivity::class.java)
            .initialRoute("$url?$params")
            .build(activity)

        // Launching is deferred to the WebView's message queue, so it runs on the UI thread after
        // the current work; with a null WebView nothing is launched.
        webView?.post {
            (activity as? AppCompatActivity)?.also { appCompatActivity ->
                ActivityResultHelper(appCompatActivity).startForResult(
                    intent, 0
                ).subscribe({
                    // Only two routes react to the result. ship_register_page always asks the H5
                    // to refresh through onResumePage. stock_in_page forwards the string extra to
                    // onFlutterPageBack, but only when the result code is 256. Other routes and
                    // codes are ignored.
                    XsLogger.logDebug("url = $url, resultCode = ${it.resultCode}")
                    //船只登记页
                    if (url == "ship_register_page") {
                        JsBridge.callJsMethod(webView, "onResumePage")
                    } else if (url == "stock_in_page" && it.resultCode == 256) {
                        val applicationId =
                            it.data.getStringExtra(KEY_FINISH_WITH_PARAMS)
                        JsBridge.callJsMethod(
                            webView, "onFlutterPageBack", applicationId
                        )
                    }
                })
            } ?: let {
                // Without an AppCompatActivity there is no result helper to use, so the page opens
                // with no result callback and an error is logged.
                activity.startActivity(intent)
                XsLogger.logError("appCompatActivity is null, activity = $activity")
            }
        }
    }

    /**
     * 跳转原生页面
     */
    private fun navigateToNativePage(
        activity: Activity,
        activity2: Activity,
        jsMessage: JsMessage,
        webView: WebView?,
    ) {
        // Unlike navigate, the route reaches FakeActivity as a plain extra, and the engine is told
        // to be torn down together with the activity.
        val intent = Intent(activity, FakeActivity::class.java)

        val url = jsMessage.dataFromH5.optString("url")
        val params = (jsMessage.dataFromH5.get("params") as? JSONObject)?.toString()
        intent.putExtra("route", "$url?$params")
        intent.putExtra("destroy_engine_with_activity", true)

        webView?.post {
            (activity as? AppCompatActivity)?.also { appCompatActivity ->
                ActivityResultHelper(appCompatActivity).startForResult(
                    intent, 0
                ).subscribe({
                    //船只登记页
                    if (url == "ship_register_page") {
                        JsBridge.callJsMethod(webView, "onResumePage")
                    }
                })
            } ?: let {
                // Here a host that is not an AppCompatActivity launches nothing; the user only
                // sees a toast.
                ToastUtil.show(activity, "跳转失败，activity需要继承AppCompatActivity")
            }
        }
    }

    /**
     * 跳转浏览器或者打开webView预览文件
     */
    private fun openFile(activity: Activity, jsMessage: JsMessage) {
        // A missing url falls back to an empty string, and a missing useBrowser falls back to
        // false.
        val url = jsMessage.getFromH5("url") as String? ?: ""
        val useBrowser = jsMessage.getFromH5("useBrowser") as Boolean? ?: false
        // The in-app PDF viewer is used only when debug mode is on and the page did not ask for
        // the browser; every other case goes through BrowserLauncher.
        if (DebugSettings.isDebugEnabled && !useBrowser) {
            //webView 打开pdf
            PdfActivity.navigate(url, activity)
        } else {
            //浏览器
            BrowserLauncher.openInBrowser(activity, url)
        }
    }


    /**
     * Returns true when the method name matches one of the four protocols, and false otherwise so
     * the caller can pass the message on. A handled branch returns true once its action is
     * dispatched, even though navigate's launch runs later on the UI thread.
     */
    fun handle(
        topActivity: Activity,
        jsMessage: JsMessage,
        view: WebView?,
        callback: MonitorRegistry.MethodCallback,
    ): Boolean {
        //原生协议
        val used: Boolean =
            when (jsMessage.method) {
                "navigate" -> {
                    navigate(topActivity, jsMessage, view)
                    true
                }
                "openFile" -> {
                    openFile(topActivity, jsMessage)
                    true
                }
                "backToHomePage" -> {
                    backToHomePage(jsMessage, topActivity)
                    true
                }
                "finishWithParams" -> {
                    // This uses the WebView's own context rather than topActivity, so the page
                    // that hosts the H5 is the one that closes. A pooled WebView holds its page
                    // as the base of a MutableContextWrapper.
                    finishWithParams(
                        (view?.context as? MutableContextWrapper)?.baseContext as? Activity ?: view?.context as? Activity,
                        jsMessage
                    )
                    true
                }

                else -> false
            }

        return used
    }

}
