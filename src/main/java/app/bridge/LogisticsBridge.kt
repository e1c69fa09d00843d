package app.bridge

import android.webkit.JavascriptInterface
import app.webview.jsbridge.JsBridge
import app.common.ui.BaseActivity
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.ixmeto.webview.plugin.PluginHost
import g.f.f.n_2

class LogisticsBridge : BasePlugin() {

    /**
     * Shared by every plugin instance, with one entry per attached activity.
     */
    companion object {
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
        } else {
            k.v.i_2.c(instances)
        }
    }

    /**
     * Activity and webView must be set before addJavascriptInterface reads webView.
     */
    override fun attach(api: PluginHost) {
        setActivity(api.provideActivity())
        setWebView(api.provideWebView())
        // Pages reach the bridge as "Flutter", and onDestroy removes that same name.
        webView.addJavascriptInterface(JsBridge(api), "Flutter")
        onReady()
        // Added only after onReady, so the list never holds an activity that is not ready.
        instances.add(activity)
    }

    @JavascriptInterface
    fun getLocation(params: n_2, callBack: ResultCallback<BaseResult<Map<String, Any?>?>>) {
    }

    override fun getPluginName(): String {
        return "XSLogisticsApi"
    }

}
