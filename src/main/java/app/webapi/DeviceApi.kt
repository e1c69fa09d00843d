/*
 * Exposes device features to web pages: the settings and dialer screens, screen brightness and
 * keep-awake, map navigation, the clipboard, cache size and cleanup, vibration and hiding the
 * keyboard. Every method takes a JSON parameter object and a ResultCallback, checks its inputs,
 * and on each path answers once with either a success result or a fail result carrying a message.
 * The activity, appContext and webView it uses come from BasePlugin. Work that touches windows or
 * dialogs is posted through MainThreadUtil.runOnMainThread, and there the callback fires inside
 * the posted block, after the change is applied.
 */
package app.webapi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import app.config.AppConfig
import app.info.MainThreadUtil
import app.info.ResultFactory
import app.info.ToastUtil
import com.blankj.utilcode.util.BrightnessUtils
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.library.view.MainThreadLoadingDialog
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject

class DeviceApi : BasePlugin() {

    override fun getPluginName(): String {
        return "XSDeviceApi"
    }

    @JavascriptInterface
    fun openSetting(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        try {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.parse("package:" + activity.packageName)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.show(activity, "跳转设置界面失败,请手动去打开")
        }
        // This line is reached after both the normal path and the failed path, so the page always
        // receives success; the toast is the only sign that opening the settings failed.
        callback.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun makePhoneCall(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        val phone = param.get("phone")?.asString;
        if (phone.isNullOrEmpty()) {
            callback.accept(ResultFactory.createFailResult("调用失败，phone 为空"))
            return
        }
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
        // without the user; a missing or empty phone is rejected above.
        val makePhoneIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        activity.startActivity(makePhoneIntent)
        callback.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun getScreenBrightness(param: JsonObject, callback: ResultCallback<BaseResult<Map<String, Any>>>) {
        val resultMap: MutableMap<String, Any> = HashMap()
        // Window brightness comes back on a 0 to 255 scale and is divided by 255 to match the 0 to
        // 1 range that setScreenBrightness accepts; for example, 128 becomes about 0.502.
        resultMap["value"] = BrightnessUtils.getWindowBrightness(activity.window).toFloat() / 255
        callback.accept(ResultFactory.createSuccessResult(resultMap))
    }

    @JavascriptInterface
    fun setScreenBrightness(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        val value = param.get("value")?.asFloat;
        if (value == null) {
            callback.accept(ResultFactory.createFailResult("调用失败，value 为空"))
            return
        }
        // Both ends are inclusive, so 0 and 1 pass while -0.1 or 1.5 fail before any window is
        // touched.
        if (value < 0) {
            callback.accept(ResultFactory.createFailResult("value 参数不能小于 0"))
            return
        }
        if (value > 1) {
            callback.accept(ResultFactory.createFailResult("value 参数不能大于 1"))
            return
        }
        MainThreadUtil.runOnMainThread {
            // The value is stored in AppConfig and then applied to every activity that
            // WebViewInitializer tracks, not only the one hosting this WebView.
            AppConfig.brightness = value
            //设置WebView所在的Activity屏幕亮度
            for (activity in WebViewInitializer.trackedActivities) {
                val window: Window = activity.window;
                val lp: WindowManager.LayoutParams = window.attributes
                lp.screenBrightness = value
                // Reassigning the attributes is what makes the window apply the new brightness;
                // changing lp alone has no visible effect.
                window.attributes = lp
            }
            callback.accept(ResultFactory.createSuccessResult(Unit))
        }
    }

    @JavascriptInterface
    fun openMapApp(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        val longitude = param.get("longitude")?.asString;
        val latitude = param.get("latitude")?.asString;
        val tencentReferer = param.get("tencentReferer")?.asString ?: ""
        if (longitude.isNullOrEmpty()) {
            callback.accept(ResultFactory.createFailResult("调用失败，longitude 为空"))
            return
        }
        if (latitude.isNullOrEmpty()) {
            callback.accept(ResultFactory.createFailResult("调用失败，latitude 为空"))
            return
        }
        MapNavigator.showMapPicker(
            activity,
            longitude,
            latitude,
            tencentReferer
        )
        // Success is sent as soon as the picker is requested, regardless of whether the user then
        // picks an app or a toast reports that none is installed.
        callback.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun writeClipBoard(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        val content = param.get("content")?.asString;
        if (content.isNullOrEmpty()) {
            callback.accept(ResultFactory.createFailResult("调用失败，content 为空"))
            return
        }
        if (appContext.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            val clipboardManager: ClipboardManager =
                appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is fixed, and only content comes from the page; an empty string is
            // rejected as well as a missing one.
            val clipData = ClipData.newPlainText("示例商城", content)
            clipboardManager.setPrimaryClip(clipData)
            callback.accept(ResultFactory.createSuccessResult(Unit))
        } else {
            callback.accept(ResultFactory.createFailResult("获取剪切板管理器失败"))
        }
    }

    @JavascriptInterface
    fun readClipBoard(param: JsonObject, callback: ResultCallback<BaseResult<Map<String, Any>>>) {
        if (appContext.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            val clipboardManager =
                appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            var clipContent = ""
            // Only the first item of the primary clip is read; with no clip or no items, the page
            // receives an empty string under content.
            if (clipboardManager.hasPrimaryClip()
                && (clipboardManager.primaryClip?.itemCount ?: 0) > 0
            ) {
                clipContent =
                    clipboardManager.primaryClip!!.getItemAt(0).text.toString()
            }
            val resultMap: MutableMap<String, Any> = HashMap()
            resultMap.put("content", clipContent)
            callback.accept(ResultFactory.createSuccessResult(resultMap))
        } else {
            callback.accept(ResultFactory.createFailResult("获取剪切板管理器失败"))
        }
    }

    @JavascriptInterface
    fun getCacheSize(param: JsonObject, callback: ResultCallback<BaseResult<Map<String, Any>>>) {
        val resultMap: MutableMap<String, Any> = HashMap()
        // The size is the formatted string from CacheManager, such as 1.23MB, not a byte count.
        resultMap["size"] = CacheManager.getTotalCacheSize(appContext)
        callback.accept(ResultFactory.createSuccessResult(resultMap))
    }

    @JavascriptInterface
    fun cleanCache(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        //清除缓存数据
        MainThreadUtil.runOnMainThread {
            // Showing the dialog, deleting and dismissing all run in one main-thread block, so the
            // clearing is synchronous there and the callback fires only after clearCache returns.
            val loadingDialog = MainThreadLoadingDialog(activity)
            loadingDialog.show()
            CacheManager.clearCache(appContext)
            loadingDialog.dismiss()
            callback.accept(ResultFactory.createSuccessResult(Unit))
        }

    }

    @JavascriptInterface
    fun vibrate(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        // A missing time defaults to 15 milliseconds; values from 0 to 1000 inclusive are
        // accepted.
        val time = param.get("time")?.asLong ?: 15L
        if (time < 0) {
            callback.accept(ResultFactory.createFailResult("time 参数不能小于 0"))
            return
        }
        if (time > 1000) {
            callback.accept(ResultFactory.createFailResult("time 参数不能大于 1000"))
            return
        }
        val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) {
            callback.accept(ResultFactory.createFailResult("当前设备无振动器"))
            return;
        }
        // The single-duration vibrate call is deprecated, so its warning is suppressed here.
        @Suppress("DEPRECATION")
        vibrator.vibrate(time)
        callback.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun setKeepScreenOn(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        val keepScreenOn = param.get("keepScreenOn")?.asBoolean;
        if (keepScreenOn == null) {
            callback.accept(ResultFactory.createFailResult("调用失败，keepScreenOn 为空"))
            return
        }
        MainThreadUtil.runOnMainThread {
            // Only the current activity's window gains or loses FLAG_KEEP_SCREEN_ON, unlike
            // brightness, which is applied to all tracked activities.
            if (keepScreenOn) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            callback.accept(ResultFactory.createSuccessResult(Unit))
        }
    }

    @JavascriptInterface
    fun hideKeyboard(param: JsonObject, callback: ResultCallback<BaseResult<Unit>>) {
        // The keyboard is hidden from the WebView's window token after focus moves to the WebView;
        // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
        webView.requestFocus(View.FOCUS_DOWN)
        val imm = appContext.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.hideSoftInputFromWindow(webView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        callback.accept(ResultFactory.createSuccessResult(Unit))
    }


}
