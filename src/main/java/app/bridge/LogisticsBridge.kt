/*
 * Exposes a web view plugin that attaches to its host's web view and answers a location request
 * from page script. attach takes the activity and web view from the PluginHost, adds a JsBridge as
 * a JavaScript interface and registers the plugin under getPluginName; onDestroy removes that
 * interface and drops the activity again. A companion list shared by every instance records the
 * activity of each attached plugin: attach adds it and onDestroy removes it.
 */
package app.bridge

import android.webkit.JavascriptInterface
import app.webview.jsbridge.JsBridge
import app.common.ui.BaseActivity
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.ixmeto.webview.plugin.PluginHost
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import app.info.ResultFactory
import com.google.gson.JsonObject

class LogisticsBridge : BasePlugin() {

    companion object {
        /**
         * Adds and removes pair one to one, so an activity attached twice stays listed until it
         * has been removed twice.
         */
        private var instances = mutableListOf<BaseActivity>()
        fun getBridges(): List<BaseActivity> {
            return instances
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (hasWebView()) {
            webView.removeJavascriptInterface("Flutter")
        }
        if (hasActivity()) {
            instances.remove(activity)
        }
    }

    override fun attach(api: PluginHost) {
        // These assignments come before the webView and activity reads that follow.
        mActivity = api.provideActivity()
        mWebView = api.provideWebView()
        webView.addJavascriptInterface(JsBridge(api), "Flutter")
        webView.registerPlugin(this, getPluginName())
        onReady()
        instances.add(activity)
    }

    @JavascriptInterface
    fun getLocation(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String, Any?>?>>) {
        // The newest fix any provider holds; no fresh fix is awaited.
        val granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough; with neither, a failure result is sent and
        // no provider is read.
        if (!granted) {
            callBack.accept(ResultFactory.createFailResult("定位权限未开启"))
            return
        }
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked, and those without a cached fix drop out. The fix with
        // the latest time wins, e.g. fixes at times 100 and 250 give the one at 250. No enabled
        // provider, or no cached fix at all, leaves null.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (location == null) {
            callBack.accept(ResultFactory.createFailResult("定位失败"))
            return
        }
        callBack.accept(ResultFactory.createSuccessResult(mapOf("latitude" to location.latitude, "longitude" to location.longitude, "accuracy" to location.accuracy)))
    }

    override fun getPluginName(): String {
        return "XSLogisticsApi"
    }

}
