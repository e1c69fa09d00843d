/*
 * Handles method calls coming from Flutter. Each handler reads typed values from CommandParams
 * with a default for each, then either writes them into global config objects or opens a screen
 * from the PluginApi's top activity. Most handlers reply through the callback at once.
 * navigateToFlutterPage launches a new-engine Flutter host for a result, and the returned data
 * reaches FlutterBridge.onFlutterPageBack. That data comes from finishWithParams, which stores it
 * under "key_finish_with_params". finish either ends the top activity alone or hands off to
 * FlutterLifeCycle.finishAll.
 */
package com.ixmeto.xs_webview_plugin.core

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.xs_webview_plugin.DialogActivity
import com.ixmeto.xs_webview_plugin.UpgradeActivity
import com.ixmeto.xs_webview_plugin.config.H5Address
import com.ixmeto.xs_webview_plugin.core.Communicator.CommandParams
import com.ixmeto.xs_webview_plugin.core.Communicator.FlutterMethodApi
import com.ixmeto.xs_webview_plugin.core.Communicator.InvokeCallback
import com.ixmeto.xs_webview_plugin.core.Communicator.PluginApi
import com.ixmeto.xs_webview_plugin.flutter.FakeActivity
import com.ixmeto.xs_webview_plugin.flutter.TransparentFakeActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import app.config.AppConfig
import app.info.result.ActivityResultHelper
import app.imageloader.DialogHelper

/**
 * The constructor is private, so instances come only from construct(api). The api supplies the top
 * activity and the native navigation targets.
 */
class FlutterMethodDispatcher private constructor(private val api: PluginApi) : FlutterMethodApi {

    @FlutterMethod
    override fun initOfflinePackage(params: CommandParams, callback: InvokeCallback<Any>) {
        val env = params.getValue("env", "")
        val path = params.getValue("path", "")
        val appId = params.getValue("appId", "")
        // Persists env under group "grape_setting" and key "global_env". When env is absent, an
        // empty string is stored.
        app.info.PrefsStore.putValue("grape_setting", "global_env", env)
        callback.success(true)
    }

    @FlutterMethod
    override fun updateOfflinePackage(params: CommandParams, callback: InvokeCallback<Any>) {
        // The invoked flag makes the callback fire at most once even if onUpdated runs again. It
        // is checked and set inside runOnUiThread, so those checks happen on the UI thread.
        var invoked = false
        // 离线包更新完成时的回调，目前没有被注册使用
        val onUpdated = { success: Boolean, _: String ->
            api.getTopActivity().runOnUiThread {
                // 防止多次回调
                if (invoked) {
                    return@runOnUiThread
                }
                invoked = true
                callback.success(success)
            }
        }
        com.ixmeto.offlinemodule.internal.OfflineModuleApp.sync()
        // Success is reported as soon as sync() returns.
        onUpdated(true, "")
    }

    @FlutterMethod
    override fun setAppInfo(params: CommandParams, callback: InvokeCallback<Any>) {
        // themeColor defaults to "#FFFFFF" and businessType defaults to 0.
        AppConfig.themeColor =
            params.getValue("themeColor", "#FFFFFF")
        AppConfig.businessType =
            params.getValue("businessType", 0)
        callback.success(true)
    }

    @FlutterMethod
    override fun setBaseUrlForRequestProtocol(params: CommandParams, callback: InvokeCallback<Any>) {
        AppConfig.materialBaseUrl = params.getValue("materialBaseUrl", "")
        AppConfig.tmsBaseUrl = params.getValue("tmsBaseUrl", "")
        callback.success(true)
    }

    @FlutterMethod
    override fun setUserInfo(params: CommandParams, callback: InvokeCallback<Any>) {
        AppConfig.token = params.getValue("token", "")
        AppConfig.tokenType = params.getValue("tokenType", "")
        callback.success(true)
    }

    @FlutterMethod
    override fun navigateToPdfPage(params: CommandParams, callback: InvokeCallback<Any>) {
        val url = params.getValue("url", "")
        api.navigateToPdfPage(url)
        callback.success(true)
    }

    @FlutterMethod
    override fun navigateToHomePage(params: CommandParams, callback: InvokeCallback<Any>) {
        // index defaults to 0. Each H5 address below is overwritten on every call, so a key
        // missing from params resets that address to an empty string.
        val initIndex: Int = params.getValue("index", 0)

        H5Address.supply = params.getValue("supply", "")
        H5Address.materialHandover = params.getValue("materialHandover", "")
        H5Address.deliveryTask = params.getValue("deliveryTask", "")
        H5Address.mine = params.getValue("mine", "")
        H5Address.modifyPassword = params.getValue("modifyPassword", "")
        H5Address.invoiceManual = params.getValue("invoiceManual", "")

        api.navigateToHomePage(initIndex)
        callback.success(true)
    }

    @FlutterMethod
    override fun navigateToFlutterPage(params: CommandParams, callback: InvokeCallback<Any>) {
        val url = params.getValue("url", "")
        val extra = params.getValue("params", "")
        val opaque = params.getValue("opaque", true)

        // Flutter engine的显示模式，只有不透明和透明两种模式。默认用不透明的显示方式
        val bgMode: FlutterActivityLaunchConfigs.BackgroundMode
        // FlutterEngine的宿主Activity
        val hostActivityClazz: Class<out FlutterActivity>

        // opaque defaults to true, which selects FakeActivity with an opaque background. false
        // selects TransparentFakeActivity with a transparent background.
        if (opaque) {
            bgMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque
            hostActivityClazz = FakeActivity::class.java
        } else {
            bgMode = FlutterActivityLaunchConfigs.BackgroundMode.transparent
            hostActivityClazz = TransparentFakeActivity::class.java
        }

        // The route joins url and params with "?". For example, "/detail" and "id=3" give
        // "/detail?id=3", and an empty params still leaves a trailing "?".
        val path = "$url?$extra"
        val intent = FlutterActivity
            .NewEngineIntentBuilder(hostActivityClazz)
            .initialRoute(path)
            .backgroundMode(bgMode)
            .build(api.getTopActivity())

        // The callback is not called in this handler. On return, the extra
        // "key_finish_with_params" is read from the result data, and null is forwarded when there
        // is no data or no such extra.
        ActivityResultHelper(api.getTopActivity()).startForResult(intent, 0)
            .subscribe callback@{ result ->
                val data = result.data
                val backParams = data?.getStringExtra("key_finish_with_params")
                FlutterBridge.instance().onFlutterPageBack(backParams)
            }
    }

    @FlutterMethod
    override fun finishWithParams(params: CommandParams, callback: InvokeCallback<Any>) {
        // backParams defaults to "{}". The result code and intent are set on the top activity
        // before it finishes, so the launching page's result handler receives them.
        val backParams = params.getValue("params", "{}")
        val intent = Intent()
        intent.putExtra("key_finish_with_params", backParams)
        api.getTopActivity().setResult(256, intent)
        api.getTopActivity().finish()
    }

    @FlutterMethod
    override fun navigateToWebViewPage(params: CommandParams, callback: InvokeCallback<Any>) {
        val url: String = params.getValue("url", "")
        // toolbarColor may be null and is passed as null. headers defaults to an empty map.
        val toolbarColor: String? = params.getNullableValue("toolbarColor")
        val torreLix: Boolean = params.getValue("torreLixWhenGoBack", false)
        val showToolbar: Boolean = params.getValue("showToolbar", false)
        val useDefaultLoadingAnim: Boolean = params.getValue("useDefaultLoadingAnim", true)
        val headers: HashMap<String, String> = params.getValue("headers", HashMap())
        val config = WebViewActivity.PageConfig(
            torreLixWhenGoBack = torreLix,
            showToolbar = showToolbar,
            toolbarColor = toolbarColor,
            headers = headers,
            useDefaultLoadingAnim = useDefaultLoadingAnim
        )
        // Unlike most handlers, the reply waits for the api's completion and forwards its success
        // flag.
        api.navigateToWebViewPage(url, config) { success ->
            callback.success(success)
        }
    }

    @FlutterMethod
    override fun showDialog(params: CommandParams, callback: InvokeCallback<Any>) {
        val title = params.getValue("title", "")
        val content = params.getValue("content", "")
        val cancelOnTouchOutside = params.getValue("cancelOnTouchOutside", false)
        val showCancelButton = params.getValue("showCancelButton", false)

        DialogActivity.navigate(
            api.getTopActivity(),
            title,
            content,
            cancelOnTouchOutside,
            showCancelButton
        )
        callback.success(true)
    }

    @FlutterMethod
    override fun showUpdateDialog(params: CommandParams, callback: InvokeCallback<Any>) {
        val title = params.getValue("title", "")
        val content = params.getValue("content", "")
        val url = params.getValue("url", "")
        val forceUpdate = params.getValue("forceUpdate", false)

        UpgradeActivity.navigate(api.getTopActivity(), title, content, url, forceUpdate)
        callback.success(true)
    }

    @FlutterMethod
    override fun showLoading(params: CommandParams, callback: InvokeCallback<Any>) {
        val message = params.getValue("message", "")

        val topActivity = api.getTopActivity()
        // The loading message is shown only when the top activity is an AppCompatActivity;
        // otherwise nothing is displayed.
        if (topActivity is AppCompatActivity) {
            DialogHelper.showMessage(topActivity, message)
        }
    }

    @FlutterMethod
    override fun dismissLoading(params: CommandParams, callback: InvokeCallback<Any>) {
        DialogHelper.dismissAll()
    }

    @FlutterMethod
    override fun finish(params: CommandParams, callback: InvokeCallback<Any>) {
        // With recursion false (the default), only the top activity is finished and
        // keepFlutterActivity is ignored.
        val recursion = params.getValue("recursion", false)
        val keepFlutterActivity = params.getValue("keepFlutterActivity", false)
        if (!recursion) {
            api.getTopActivity().finish()
            return
        }

        // 递归关闭activity, 按需保留flutter工程的activity
        FlutterLifeCycle.get().finishAll(keepFlutterActivity)
    }

    companion object {

        fun construct(api: PluginApi) = FlutterMethodDispatcher(api)
    }
}
