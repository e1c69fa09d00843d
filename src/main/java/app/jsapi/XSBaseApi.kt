/*
 * Serves device, app and page controls to JavaScript in the web view through a plugin named
 * XSBaseApi. Each method builds its payload, often a string-keyed map, and passes it to the
 * supplied callback wrapped by ResultFactory.createSuccessResult. No shown path builds a failure
 * result. getSystemInfo and getRuntime only read values, while reload, finish and upgrade act on
 * the web view, the activity or UpgradeManager and report success as soon as the action has been
 * started.
 */
package app.jsapi

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.JavascriptInterface
import app.info.PackageInfoHelper
import app.info.ResultFactory
import app.info.ScreenUtil
import app.info.DensityUtil
import app.jsapi.checkmode.CheckMode
import app.jsapi.checkmode.UpgradeManager
import com.gyf.immersionbar.ktx.navigationBarHeight
import com.gyf.immersionbar.ktx.statusBarHeight
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import org.json.JSONException
import java.util.HashMap
import java.util.Locale
import kotlin.Throws

class XSBaseApi : BasePlugin() {
    override fun getPluginName() = "XSBaseApi"

    @SuppressLint("HardwareIds")
    @JavascriptInterface
    fun getSystemInfo(callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        val map = HashMap<String, Any>()
        map["brand"] = Build.BRAND
        map["model"] = Build.MODEL
        // pixelRatio is the screen density; the screen sizes are in dp, and the status bar height
        // is converted from px to dp so all sizes share one unit.
        map["pixelRatio"] = ScreenUtil.getDensity(appContext)
        map["screenWidth"] = ScreenUtil.getScreenWidthDp(appContext)
        map["screenHeight"] = ScreenUtil.getScreenHeightDp(appContext)
        map["statusBarHeight"] = DensityUtil.pxToDp(activity.statusBarHeight, appContext)

        // The navigation bar height, converted to dp, is reported as the bottom safe inset.
        map["bottomSafeHeight"] =
            DensityUtil.pxToDp(activity.navigationBarHeight, appContext)

        map["language"] = Locale.getDefault().language
        map["appVersion"] = PackageInfoHelper.getVersionName(appContext)
        // The version code is sent as a string, while appVersion is passed as the helper returns
        // it.
        map["appVersionCode"] = PackageInfoHelper.getVersionCode(appContext).toString()
        map["appName"] = PackageInfoHelper.getAppName(appContext)
        map["appId"] = appContext.packageName
        map["systemVersion"] = Build.VERSION.RELEASE
        map["platform"] = "Android"
        // Both API versions are fixed literals, not read from the package, so they change only
        // when edited here.
        map["apiVersion"] = "1.1.0"
        map["apiRealVersion"] = "2.2.10"
        map["isX5"] = webView.hasX5Extension()
        map["userAgent"] = webView.getUserAgent()
        // From Android O (API 26) on, the serial is not read and "unknown" is sent; only older
        // versions read Build.SERIAL, which is what the HardwareIds suppression covers.
        map["sn"] =  if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) "unknown" else Build.SERIAL
        callBack.accept(ResultFactory.createSuccessResult(map))
    }

    @JavascriptInterface
    fun getRuntime(callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        val map = HashMap<String, Any>()
        // Always true, so any page that gets a result from this call sees isXs set.
        map["isXs"] = true
        callBack.accept(ResultFactory.createSuccessResult(map))
    }

    @JavascriptInterface
    fun reload(callBack: ResultCallback<BaseResult<Unit>>) {
        // The reload runs on mainScope and the callback does not wait for it, so success means the
        // reload was only scheduled.
        mainScope.launch {
            webView.reload()
        }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun finish(callBack: ResultCallback<BaseResult<Unit>>) {

        // finish() only requests the close, so the callback below still runs afterward.
        activity.finish()
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun upgrade(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {

        // Missing keys fall back to defaults: the app's own package name, initiative true, an
        // empty grayParams object and the name "MELONS".
        val appId: String = params.get("appId")?.asString ?: appContext.packageName
        val initiator : Boolean = params.get("initiative")?.asBoolean ?: true
        val grayParams : JsonObject = params.get("grayParams")?.asJsonObject ?: JsonObject()
        val checkModeName :String = params.get("checkMode")?.asString ?: "MELONS"
        // Only an exact match selects MELONS; any other name, such as "melons" in lower case or an
        // unknown value, selects GRAPE.
        val checkMode = if(checkModeName == CheckMode.MELONS.name) CheckMode.MELONS else CheckMode.GRAPE

        //TODO 校验参数准确性
        /**
         * appId?: string; // 默认为当前应用包名
         * initiative?: boolean; // 默认为true
         * grayParams?: object;
         * checkMode?: CheckMode; // 默认使用MELONS检查模式
         */
        UpgradeManager.checkUpgrade(activity,
            appId, grayParams, initiator, checkMode)
        // Sent as soon as checkUpgrade returns, with Unit as its payload.
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
}
