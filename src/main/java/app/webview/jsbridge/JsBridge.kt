/*
 * Receives protocol messages that page JavaScript sends through postMessage and turns them into
 * native actions on the hosting screen, then answers the page through the WebJsBridge helpers. A
 * message first goes to the registered bridge monitor, if there is one. The monitor may block the
 * message and run a JavaScript callback instead, or hand it back for dispatch. dispatchJsMethod
 * matches the method name to a handler that drives the toolbar, clipboard, key-value storage,
 * permissions, image picking and upload, HTTP requests or navigation. Handlers reach the WebView
 * and toolbar through weak references, and some of them defer the monitor's finish notice by
 * clearing isAutoExecuteInvokeFinished.
 */
package app.webview.jsbridge

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.config.AppConfig
import app.common.ui.BaseActivity
import app.info.DensityUtil
import app.info.FileDownloader
import app.info.IpAddressUtil
import app.info.JsonUtils
import app.info.XsLogger as LogUtil
import app.info.MainThreadUtil
import app.info.MapNavigator
import app.info.PackageInfoHelper
import app.info.PrefsStore
import app.info.ScreenUtil
import app.info.ToastUtil
import app.info.result.ActivityResultHelper
import app.info.result.VersionSwitchResult
import app.bridge.LogisticsBridge
import app.webview.R
import app.ui.confirm.ConfirmDialog
import app.imageloader.DialogHelper
import app.imageloader.GlideImageLoader
import app.bridge.method.BridgeMethodNames
import app.upload.UploadHandlerFactory
import com.luck.picture.lib.PictureSelectionModel
import com.tbruyelle.rxpermissions2.RxPermissions
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.tencent.smtt.sdk.WebView
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.bridge.MonitorRegistry.MethodCallback
import com.ixmeto.webview.bridge.MonitorRegistry
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.util.JsBridge as WebJsBridge
import com.gyf.immersionbar.ktx.navigationBarHeight
import com.gyf.immersionbar.ktx.statusBarHeight
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * WebView 与 JS 之间的桥接层。
 * 接收 H5 通过 postMessage 发送的协议消息，并分发到对应的处理方法。
 *
 * 持有的引用通过 [PluginHost] 接口注入。
 */
class JsBridge(api: PluginHost) {
    /**
     * Weak references keep the bridge from holding the WebView and toolbar alive. Once they are
     * collected, get() returns null, so every handler checks for null and then stops without
     * answering the page.
     */
    private val webViewRef: WeakReference<WebView> = WeakReference(api.provideWebView())
    private val toolbarRef: WeakReference<XsToolBar> = WeakReference(api.provideToolbar())
    /**
     * The activity from the host is kept as a plain Context. Each handler casts it to Activity,
     * AppCompatActivity, FragmentActivity or WebViewActivity, depending on what that handler
     * needs.
     */
    private val context: Context = api.provideActivity()

    companion object {
        // The map is held by the companion object, so every bridge instance in the process reads
        // and writes the same entries. A page can read values that another page stored. Nothing is
        // persisted, a second write to the same key replaces the first, and the entries are lost
        // when the process ends.
        private val sharedData = HashMap<String, String>()
    }

    /**
     * Entry point exposed to page JavaScript. The raw message string is parsed into a JsMessage
     * before any routing decision is made.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        LogUtil.logDebug("调用js协议(v1)，message = $message")
        val jsMessage = JsMessage(message)
        val monitor = MonitorRegistry.instance.bridgeMonitor
        // When no monitor is registered, there is no interception step, and the parsed message is
        // dispatched as soon as it arrives.
        if (monitor == null) {
            LogUtil.logDebug("jsBridgeMonitor not register(v1)")
            dispatchMessage(jsMessage)
            return
        }
        // When a monitor exists, dispatch happens only inside its callback, and the callback may
        // pass a different JsMessage than the one sent. If the monitor never calls back, no
        // handler runs for this message.
        monitor.onInvokeStart(jsMessage, getWebView(), object : MethodCallback {
            override fun onJsMethodCall(result: String, jsMsg: JsMessage) {
                LogUtil.logDebug("拿到回调(v1): 解析后的jsMsg = $jsMsg")
                if (handleIntercept(jsMsg)) return
                dispatchMessage(jsMsg)
            }
        })
    }

    /** 处理协议拦截逻辑，拦截返回 true */
    private fun handleIntercept(jsMessage: JsMessage): Boolean {
        // Interception needs blockState to equal exactly "intercept". For example, blockState
        // "intercept" with blockArg "cb()" runs cb() in the page and skips dispatch. A null
        // blockState or any other value lets dispatch go ahead.
        val isIntercept = jsMessage.blockState == "intercept"
        LogUtil.logDebug("协议拦截结果(v1)intercept = $isIntercept")
        if (isIntercept) {
            val callback = jsMessage.blockArg
            LogUtil.logDebug("协议被拦截(v1)，callback = ${jsMessage.guid}, arg = $callback")
            // A blocked message with a blank blockArg is still blocked, but nothing is sent back
            // to the page.
            if (!callback.isNullOrBlank()) {
                getWebView()?.let { WebJsBridge.callJsMethod(it, callback, false) }
            }
        }
        return isIntercept
    }

    /** 分发消息到方法枚举处理 */
    private fun dispatchMessage(jsMessage: JsMessage) {
        dispatchJsMethod(jsMessage)
    }

    /** 按 method 分发到具体处理，未命中时通知监听器 */
    private fun dispatchJsMethod(jsMessage: JsMessage) {
        // Each branch compares the method with a name from BridgeMethodNames, and the first match
        // wins. The choose-image and take-photo names both go to pickImageWithPermission, and
        // pickImage later tells them apart by sourceType.
        when (jsMessage.method) {
            BridgeMethodNames.getRequestMethod() -> sendHttpRequest(jsMessage)
            BridgeMethodNames.getSetNavigateTitleMethod() -> setToolbarTitle(jsMessage)
            BridgeMethodNames.getKeyboardMethod() -> toggleSoftInput(jsMessage)
            BridgeMethodNames.getChooseImageMethod() -> pickImageWithPermission(jsMessage)
            BridgeMethodNames.getDeviceInfoMethod() -> sendDeviceInfo(jsMessage)
            BridgeMethodNames.getUserInfoMethod() -> sendAppInfo(jsMessage)
            BridgeMethodNames.getShowLeftButtonMethod() -> setLeftButtonVisibility(jsMessage)
            BridgeMethodNames.getShowLeftTextButtonMethod() -> updateLeftTextButton(jsMessage)
            BridgeMethodNames.getShowRightTextButtonMethod() -> updateRightTextButton(jsMessage)
            BridgeMethodNames.getShowRightButtonMethod() -> updateRefreshButton(jsMessage)
            BridgeMethodNames.getOpenNewTabMethod() -> openWebView(jsMessage)
            BridgeMethodNames.getGoBackMethod() -> goBack(jsMessage)
            BridgeMethodNames.getTakePhotoMethod() -> pickImageWithPermission(jsMessage)
            BridgeMethodNames.getSetValueMethod() -> putSharedItem(jsMessage)
            BridgeMethodNames.getSignOutMethod() -> showLogoutDialog(jsMessage)
            BridgeMethodNames.getValueMethod() -> getSharedItem(jsMessage)
            BridgeMethodNames.getInvokeAMapMethod() -> showMapPicker(jsMessage)
            BridgeMethodNames.getCheckLocationPermissionMethod() -> requestLocation(jsMessage)
            BridgeMethodNames.getShowToolBarMethod() -> showToolbarLater(jsMessage)
            BridgeMethodNames.getHideToolBarMethod() -> hideToolbarLater(jsMessage)
            BridgeMethodNames.getSetNavigationBarColorMethod() -> setTitleColorsFromJs(jsMessage)
            BridgeMethodNames.getInterceptPopEventMethod() -> setBackPressInterceptor(jsMessage)
            BridgeMethodNames.getMakePhoneCallMethod() -> dialPhone(jsMessage)
            BridgeMethodNames.getSetClipboardDataMethod() -> copyToClipboard(jsMessage)
            BridgeMethodNames.getSetFontChangesWithSystemMethod() -> setFontChangeSetting(jsMessage)
            BridgeMethodNames.getSetFontScaleMethod() -> setTextZoom(jsMessage)
            BridgeMethodNames.getClipboardDataMethod() -> readClipboard(jsMessage)
            BridgeMethodNames.getDeviceIdMethod() -> sendDeviceId(jsMessage)
            BridgeMethodNames.getSetValueLocallyMethod() -> setPersistentItem(jsMessage)
            BridgeMethodNames.getValueLocallyMethod() -> getPersistentItem(jsMessage)
            BridgeMethodNames.getBrowsePictureMethod() -> openImageBrowser(jsMessage)
            BridgeMethodNames.getOpenWithSystemBrowserMethod() -> openWithBrowser(jsMessage)
            BridgeMethodNames.getBackToHomePageMethod() -> backToHomePage(jsMessage)
            else -> {
                // Dart answers this call later, through the callback below.
                jsMessage.isAutoExecuteInvokeFinished = false
                // With no monitor registered, an unknown method gets no reply at all. The flag set
                // above also stops the finish notice at the end of this method.
                val monitor = MonitorRegistry.instance.bridgeMonitor
                monitor?.onUnhandledJsMethodInvoked(jsMessage, getWebView(), object : MethodCallback {
                    override fun onJsMethodCall(result: String, jsMsg: JsMessage) {
                        // The boolean result is ignored here. The call only serves to run the page
                        // callback when the monitor's reply marks the message as blocked.
                        handleIntercept(jsMsg)
                    }
                })
            }
        }

        // Most handlers leave the flag true, so the finish notice goes out as soon as the handler
        // returns, even if that handler is still waiting on a network call or a dialog. Logout,
        // the home left text button and unknown methods clear the flag so that the notice is sent
        // later, or not sent at all.
        if (jsMessage.isAutoExecuteInvokeFinished) {
            MonitorRegistry.instance.bridgeMonitor?.onInvokedFinished(jsMessage, getWebView())
        }
    }

    /** 读取剪切板内容并回传给 H5 */
    private fun readClipboard(jsMessage: JsMessage) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val wv = getWebView() ?: return
        // An empty clipboard gives a null clip, so the page gets null data. A clip item that holds
        // no text also gives null.
        val data = clipboard.primaryClip
        val text = if (data != null && data.getItemAt(0) != null) {
            data.getItemAt(0).text
        } else null
        WebJsBridge.sendResult(wv, jsMessage, data = text)
    }

    /** 获取设备 ID 并回传给 H5 */
    private fun sendDeviceId(jsMessage: JsMessage) {
        // Sends the Settings.Secure ANDROID_ID string unchanged as the result data.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val wv = getWebView() ?: return
        WebJsBridge.sendResult(wv, jsMessage, data = deviceId)
    }

    /** 收集设备信息（型号、系统、屏幕、安全区等）并回传给 H5 */
    private fun sendDeviceInfo(jsMessage: JsMessage) {
        // Screen sizes, the status bar height and the navigation bar height are sent in dp, and
        // pixelRatio gives the density. For example, a 66 px status bar at density 2.75 is
        // reported as 24. The system version is the SDK integer, not a release name.
        val json = JSONObject()
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        json.put("deviceId", deviceId)
        json.put("deviceModel", Build.MODEL)
        json.put("systemName", Build.BRAND)
        json.put("deviceName", Build.PRODUCT)
        json.put("systemVersion", Build.VERSION.SDK_INT)
        json.put("appVersion", PackageInfoHelper.getVersionName(context))
        json.put("appBuildNumber", PackageInfoHelper.getVersionCode(context))
        json.put("appIp", IpAddressUtil.getLocalIpAddress())
        json.put("pixelRatio", ScreenUtil.getDensity(context.applicationContext))
        json.put("screenWidth", ScreenUtil.getScreenWidthDp(context.applicationContext))
        json.put("screenHeight", ScreenUtil.getScreenHeightDp(context.applicationContext))
        json.put("statusBarHeight", DensityUtil.pxToDp(context.statusBarHeight, context.applicationContext))
        json.put("bottomSafeHeight", DensityUtil.pxToDp(context.navigationBarHeight, context.applicationContext))
        // The device fields are nested under "value" and sent as a JSONObject. sendAppInfo, by
        // contrast, sends its fields as a JSON string with no wrapper.
        val result = JSONObject()
        result.put("value", json)
        val wv = getWebView() ?: return
        WebJsBridge.sendResult(wv, jsMessage, success = true, data = result)
    }

    /** 收集应用信息（设备、Token、版本信息）并回传给 H5 */
    private fun sendAppInfo(jsMessage: JsMessage) {
        // The reply includes the current token and tokenType from AppConfig, so any page that can
        // call this method receives them.
        val json = JSONObject()
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        json.put("deviceId", deviceId)
        json.put("appBuildNumber", PackageInfoHelper.getVersionCode(context))
        json.put("token", AppConfig.token)
        json.put("tokenType", AppConfig.tokenType)
        json.put("versionName", PackageInfoHelper.getVersionName(context))
        json.put("model", Build.MODEL)
        json.put("androidVersion", Build.VERSION.SDK_INT)
        json.put("OSVersion", Build.PRODUCT)
        json.put("OSName", Build.BRAND)
        val wv = getWebView() ?: return
        WebJsBridge.sendResult(wv, jsMessage, success = true, data = json.toString())
    }

    /** 写入值到内存缓存 */
    private fun putSharedItem(jsMessage: JsMessage) {
        // optString turns a missing field into an empty string, so every write without "key" lands
        // in one shared entry. The page gets no reply.
        val key = jsMessage.dataFromH5.optString("key") ?: ""
        val value = jsMessage.dataFromH5.optString("val") ?: ""
        sharedData[key] = value
    }

    /** 从内存缓存中获取值并回传 */
    private fun getSharedItem(jsMessage: JsMessage) {
        val key = jsMessage.dataFromH5.optString("key") ?: ""
        // Asking for a key that was never stored sends null data back to the page.
        val value = sharedData[key]
        val wv = getWebView() ?: return
        WebJsBridge.sendResult(wv, jsMessage, data = value)
    }

    /** 写入值到持久化存储 */
    private fun setPersistentItem(jsMessage: JsMessage) {
        val key = jsMessage.dataFromH5.optString("key") ?: ""
        // Unlike the in-memory put, this stores the value in PrefsStore, so it survives a restart.
        // No reply is sent.
        val value = jsMessage.dataFromH5.optString("val")
        PrefsStore.putString(key, value)
    }

    /** 从持久化存储中获取值并回传 */
    private fun getPersistentItem(jsMessage: JsMessage) {
        // Reads back whatever setPersistentItem stored under the same key. The lookup goes through
        // PrefsStore, not the in-memory map.
        val key = jsMessage.dataFromH5.optString("key")
        val value = PrefsStore.getString(key)
        val wv = getWebView() ?: return
        WebJsBridge.sendResult(wv, jsMessage, data = value)
    }

    /** 执行返回，关闭当前 Activity */
    private fun goBack(jsMessage: JsMessage) {
        // Finishes the whole host activity rather than going back in the WebView history. If the
        // context is not an Activity, nothing happens.
        LogUtil.logDebug("goBack")
        (context as? Activity)?.finish()
    }

    /** 设置物理返回键拦截，拦截时回调 H5 的 onBackPressed */
    private fun setBackPressInterceptor(jsMessage: JsMessage) {
        // Only intercept == 1 turns interception on. A missing field or any other number counts as
        // false and is passed on as false.
        val intercept = jsMessage.dataFromH5.optInt("intercept") == 1
        val activity = context as? WebViewActivity
        // WebViewActivity invokes this lambda when the back key is handled. It calls the global
        // onBackPressed function in the page. A context that is not a WebViewActivity ignores the
        // request.
        activity?.setBackPressHandler(intercept) {
            val wv = getWebView() ?: return@setBackPressHandler
            WebJsBridge.callJsMethod(wv, "onBackPressed")
        }
    }

    /** 显示地图选择对话框，支持高德、百度、腾讯 */
    private fun showMapPicker(jsMessage: JsMessage) {
        // Coordinates stay strings and are passed on without any check. The sname and dname fields
        // reach only the openAmapRoute branch.
        val longitude = jsMessage.dataFromH5.optString("longitude") ?: ""
        val latitude = jsMessage.dataFromH5.optString("latitude") ?: ""
        val sname = jsMessage.dataFromH5.optString("sname") ?: ""
        val dname = jsMessage.dataFromH5.optString("dname") ?: ""
        val names = arrayOf("高德地图", "百度地图", "腾讯地图")
        // The menu index picks the route method. Index 0 calls openAmapRoute with longitude first,
        // while 1 and 2 call openBaiduRoute and openQQMapRoute with latitude first.
        DialogHelper.showMenu(context as AppCompatActivity, names) { _, which ->
            when (which) {
                0 -> MapNavigator.openAmapRoute(context, longitude, latitude, sname, dname)
                1 -> MapNavigator.openBaiduRoute(context, latitude, longitude)
                2 -> MapNavigator.openQQMapRoute(context, latitude, longitude)
            }
        }
    }

    /** 拨打电话，打开系统拨号界面 */
    private fun dialPhone(jsMessage: JsMessage) {
        val phone = jsMessage.dataFromH5.optString("phoneNumber") ?: ""
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call. A missing number opens the dialer with "tel:" and nothing after it.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        context.startActivity(intent)
    }

    /** 打开新的 WebView 页面（WebViewActivity） */
    private fun openWebView(jsMessage: JsMessage) {
        // Values are read with getFromH5 and casts. Missing flags fall back to fixed defaults:
        // torreLixWhenGoBack false, showToolbar true and useDefaultLoadingAnim true. A missing url
        // is passed on as null.
        val url = jsMessage.getFromH5("url") as String?
        val toolbarColor = jsMessage.getFromH5("toolbarColor") as String?
        val torreLixWhenGoBack = jsMessage.getFromH5("torreLixWhenGoBack") as Boolean? ?: false
        val showToolbar = jsMessage.getFromH5("showToolbar") as Boolean? ?: true
        val useDefaultLoadingAnim = jsMessage.getFromH5("useDefaultLoadingAnim") as Boolean? ?: true

        val params = WebViewActivity.PageConfig(
            torreLixWhenGoBack = torreLixWhenGoBack,
            showToolbar = showToolbar,
            toolbarColor = toolbarColor,
            useDefaultLoadingAnim = useDefaultLoadingAnim
        )
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("key_url", url)
        intent.putExtra("key_page_config", params)

        // Posting to the WebView moves the launch onto the main thread. If the WebView is already
        // gone, no page is opened.
        getFrameLayout()?.post { launchActivityForResult(intent) }
    }

    /** 启动 Activity 并注册结果回调 */
    private fun launchActivityForResult(intent: Intent) {
        // Request code 0 is used, and the result contents are never read. Any return from the
        // opened page just triggers onResumePage.
        val helper = ActivityResultHelper(context as AppCompatActivity)
        helper.startForResult(intent, 0).subscribe { onResumePage(it) }
    }

    /** 打开的页面返回后通知 H5 */
    private fun onResumePage(result: VersionSwitchResult) {
        val wv = getWebView() ?: return
        // The page is told to call its global onResumePage function whenever the child page
        // returns, whatever that page reported.
        WebJsBridge.callJsMethod(wv, "onResumePage")
    }

    /** 调用系统浏览器打开 URL */
    private fun openWithBrowser(jsMessage: JsMessage) {
        val url = jsMessage.dataFromH5.optString("url")

        // A missing or blank url shows a toast and opens nothing.
        if (url.isNullOrBlank()) {
            LogUtil.logError("openWithSystemBrowser error: url is null!!")
            ToastUtil.show(context, "打开浏览器失败，地址为空")
            return
        }

        // Any failure to start the activity, for example when no app can handle the URL, is logged
        // and otherwise ignored.
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.logError("打开浏览器失败")
        }
    }

    /** 预览 H5 传入地址的图片 */
    private fun openImageBrowser(jsMessage: JsMessage) {
        // Wraps the single url in a one-item LocalMedia list and opens the external preview at
        // index 0. A context that is not an Activity only logs.
        val url = jsMessage.dataFromH5.optString("url")
        val activity = context as? Activity
        if (activity != null) {
            val media = LocalMedia()
            media.setPath(url)
            val mediaList = ArrayList<LocalMedia>()
            mediaList.add(media)
            val model = PictureSelector.create(activity).themeStyle(R.style.picture_default_style)
            model.isNotPreviewDownload(true)
            model.imageEngine(GlideImageLoader.getInstance())
            model.openExternalPreview(0, mediaList)
        } else {
            LogUtil.logError("browsePicture fail，activity is null: context = $context")
        }
    }

    // 关闭多余的页面，只保留最后一个
    private fun backToHomePage(jsMessage: JsMessage) {
        // Finishing activities is pushed onto the main thread because this bridge call may arrive
        // on another thread.
        MainThreadUtil.runOnMainThread(BackToHomePageAction)
    }

    private object BackToHomePageAction : () -> Unit {
        override fun invoke() {
            // Entries are removed through the list that getBridges returns, and each one is cast
            // to BaseActivity before finish is called.
            val activityList = LogisticsBridge.getBridges() as MutableList<*>
            // An empty list is only logged. The loop below then does nothing.
            if (activityList.isEmpty()) {
                LogUtil.logError("backToHomePage异常，activityList已经为空")
            }
            val iterator = activityList.iterator()
            var i = 1
            while (iterator.hasNext()) {
                // The size is checked before each removal, so the last entry always stays. For
                // example, with three entries the first two are finished and removed, the size
                // reaches 1 and the loop stops.
                if (activityList.size == 1) {
                    //如果只有一个h5页面则保留
                    LogUtil.logDebug("只剩一个h5页面，退出销毁循环")
                    break
                }
                LogUtil.logDebug("销毁页面$i")
                (iterator.next() as BaseActivity).finish()
                iterator.remove()
                i++
            }
        }
    }

    private fun getToolbar(): XsToolBar? = toolbarRef.get()

    /**
     * Returns the WebView itself, typed as FrameLayout. Callers use it to post work to the main
     * thread and as the view for keyboard calls.
     */
    private fun getFrameLayout(): FrameLayout? = webViewRef.get()

    private fun getWebView(): WebView? = webViewRef.get()

    /** 发送 HTTP 请求并将响应结果回传给 H5 */
    private fun sendHttpRequest(jsMessage: JsMessage) {
        val json = jsMessage.dataFromH5

        val params = json.optString("params") ?: ""
        val method = json.optString("method") ?: ""
        var url = json.optString("url") ?: ""
        val headers = json.optString("headers") ?: ""
        // The headers string is parsed as a JSON object, and an empty string is treated as {}.
        // Text that is present but not an object is not caught here.
        val headerMap = JsonUtils.jsonToMap(JSONObject(headers.ifEmpty { "{}" })).toMutableMap()

        // The handler from UploadHandlerFactory may rewrite the url and add headers before the
        // request goes out. This must happen before FileDownloader.request so that its changes are
        // sent.
        val handler = UploadHandlerFactory.create()

        url = handler.resolveUrl(url)
        handler.addHeaders(headerMap)

        FileDownloader.request(
            method,
            headerMap,
            JSONObject(params.ifEmpty { "{}" }),
            url,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LogUtil.logError(e.message.toString())
                    val wv = getWebView() ?: return
                    // On failure, dataForH5 is left as it was, and the page still gets a callback.
                    sendResultOnDone(wv, jsMessage)
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body()?.string() ?: ""
                    LogUtil.logDebug("url:$url; 响应结果：$responseData")
                    // A body that is not valid JSON, or an empty body, reaches the page as an
                    // empty object. For example, an HTML error page is delivered as {}. The HTTP
                    // status code is not checked.
                    val json: JSONObject = if (with(JsonUtils) { responseData.isValidJson() }) {
                        JSONObject(responseData)
                    } else {
                        JSONObject()
                    }
                    jsMessage.dataForH5 = json
                    val wv = getWebView() ?: return
                    sendResultOnDone(wv, jsMessage)
                }
            }
        )
    }

    /** 统一回传结果给 H5 */
    private fun sendResultOnDone(webView: WebView, jsMessage: JsMessage) {
        // callbackImmediately sends back whatever dataForH5 holds at that moment, so callers must
        // set it first.
        WebJsBridge.callbackImmediately(webView, jsMessage)
    }

    /** 设置是否跟随系统字体 */
    private fun setFontChangeSetting(jsMessage: JsMessage) {
        // Only the string "1" means the text follows the system font. Any other value pins the
        // WebView text zoom at 100 right away.
        val change = jsMessage.dataFromH5.optString("change") == "1"
        if (!change) {
            val wv = getWebView()
            val webSettings = wv?.settings
            webSettings?.setTextZoom(100)
        }
        // The stored flag is inverted: following the system is saved as 0, and pinning is saved as
        // 1. For example, change "1" stores 0.
        PrefsStore.putInt("key_font_change_settings", if (change) 0 else 1)
    }

    /** 设置 WebView 文字缩放比例 */
    private fun setTextZoom(jsMessage: JsMessage) {
        // scale is a percentage and defaults to 100 when missing. For example, 120 enlarges the
        // text to 120%, and the same number is saved under key_font_scale.
        val scale = jsMessage.dataFromH5.optInt("scale", 100)
        val wv = getWebView()
        val webSettings = wv?.settings
        webSettings?.setTextZoom(scale)
        PrefsStore.putInt("key_font_scale", scale)
    }

    /** 复制文字到剪切板 */
    private fun copyToClipboard(jsMessage: JsMessage) {
        val content = jsMessage.dataFromH5.optString("text") ?: ""
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is created without a label. Missing text copies an empty string, and the page
        // gets no reply.
        val clipData = ClipData.newPlainText(null, content)
        clipboard.setPrimaryClip(clipData)
    }

    /** 申请读写权限后选择图片 */
    private fun pickImageWithPermission(jsMessage: JsMessage) {
        // RxPermissions needs a FragmentActivity. Any other context gets an immediate failure
        // reply.
        val activity = context as? FragmentActivity
        if (activity == null) {
            getWebView()?.let {
                WebJsBridge.sendResult(it, jsMessage, success = false, errMsg = "当前activity未继承FragmentActivity")
            }
            return
        }

        // The permission request is started on the UI thread because this bridge call may arrive
        // on another thread.
        activity.runOnUiThread {
            requestStoragePermission(activity, jsMessage)
        }
    }

    // 请求读/写权限
    private fun requestStoragePermission(activity: FragmentActivity, jsMessage: JsMessage) {
        // RxPermissions emits one boolean that is true only when both storage permissions are
        // granted.
        RxPermissions(activity)
            .request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { onStoragePermissionResult(activity, jsMessage, it) }
    }

    // 申请被拒绝时直接跳出流程
    private fun onStoragePermissionResult(activity: FragmentActivity, jsMessage: JsMessage, granted: Boolean) {
        // On denial, the user is pointed to the settings and the page gets a failure reply.
        // Picking does not start.
        if (!granted) {
            LogUtil.logError("user reject permission request!! process abort")
            DialogHelper.showConfirm(activity, "提示", "请到设置中开启读写存储权限")
            val wv = getWebView() ?: return
            WebJsBridge.sendResult(wv, jsMessage, success = false, errMsg = "用户拒绝了权限")
            return
        }
        // Exceptions thrown while building the selector are shown and reported to the page as an
        // upload error.
        try {
            pickImage(activity, jsMessage)
        } catch (e: Exception) {
            sendUploadError(activity, "获取照片失败：$e", jsMessage)
        }
    }

    /** 弹窗对话框 */
    private fun showAlert(activity: Activity, message: String) {
        DialogHelper.showConfirm(activity, "提示", message)
    }

    // 图片选择
    private fun pickImage(activity: FragmentActivity, jsMessage: JsMessage) {
        val selector = PictureSelector.create(activity)
        // sourceType "camera" or "gallery" opens that source directly. Anything else, including a
        // missing value, shows a menu to choose the source.
        val sourceType = jsMessage.dataFromH5.optString("sourceType")
        if (sourceType == "camera") {
            val builder = selector.openCamera(PictureMimeType.ofImage())
            configurePictureSelector(builder, jsMessage)
        } else if (sourceType == "gallery") {
            val builder = selector.openGallery(PictureMimeType.ofImage())
            configurePictureSelector(builder, jsMessage)
        } else {
            val menuItems = arrayOf("相机", "相册")
            DialogHelper.showMenu(activity as AppCompatActivity, menuItems) { _, which ->
                onPickSourceSelected(selector, jsMessage, which)
            }
        }
    }

    /** 按菜单选择打开相机或相册 */
    private fun onPickSourceSelected(selector: PictureSelector, jsMessage: JsMessage, which: Int) {
        // Menu index 0 opens the camera and index 1 opens the gallery. Any other index does
        // nothing, and the page gets no reply.
        when (which) {
            0 -> {
                val builder = selector.openCamera(PictureMimeType.ofImage())
                configurePictureSelector(builder, jsMessage)
            }
            1 -> {
                val builder = selector.openGallery(PictureMimeType.ofImage())
                configurePictureSelector(builder, jsMessage)
            }
        }
    }

    /** 从相册或相机选择图片后上传获取到的图片 */
    private fun uploadImage(result: List<LocalMedia?>, jsMessage: JsMessage) {
        // Only the first selected item is uploaded. A null item is reported back to the page as an
        // error.
        val selectedImage = result[0]
        val activity = context as? AppCompatActivity

        if (selectedImage == null) {
            sendUploadError(activity, "未获取到照片", jsMessage)
            return
        }

        // The path is chosen in this order: the compressed file when compression produced one,
        // then androidQToPath on Android Q and later, and otherwise the plain path.
        val path: String?
        if (selectedImage.isCompressed) {
            path = selectedImage.compressPath
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = selectedImage.androidQToPath
        } else {
            path = selectedImage.path
        }

        if (path.isNullOrBlank()) {
            LogUtil.logError("uploadImage stop!!! path is null")
            sendUploadError(activity, "选中的图片path为空", jsMessage)
            return
        }

        // The loading dialog appears only when the context is an AppCompatActivity. Both network
        // callbacks close it with dismissAll.
        if (activity != null) {
            DialogHelper.showLoading(activity, "正在上传照片...")
        }

        val headers = mutableMapOf<String, String>()
        val jsonHeaders = jsMessage.dataFromH5.optString("headers")
        // Header values are read with optString, so numbers become strings. If the JSON is
        // malformed, the error is logged, the keys copied before the failure are kept and the
        // upload still goes ahead.
        try {
            val headerJson = JSONObject(if (jsonHeaders.isNullOrBlank()) "{}" else jsonHeaders)
            val keys = headerJson.keys()
            for (key in keys) {
                headers[key] = headerJson.optString(key)
            }
        } catch (e: Exception) {
            LogUtil.logError("headers参数异常，e = $e")
            e.printStackTrace()
        }

        // url 优先级：H5传递的 > flutter层传递的
        val uploadImageUrl = jsMessage.getFromFlutter<Any>("uploadImageUrl") as String? ?: ""
        val url = jsMessage.dataFromH5.optString("url")
        LogUtil.logDebug("flutter层传过来的url = $uploadImageUrl, h5传过来的url = $url")
        // A non-blank url from the page wins over the one from getFromFlutter. For example, a page
        // url of "" falls back to uploadImageUrl.
        val finalUrl = url.takeIf { !it.isNullOrBlank() } ?: uploadImageUrl

        // A fresh handler adds its own headers to the same map after the page headers and builds
        // the multipart body from the chosen path.
        val handler = UploadHandlerFactory.create()
        handler.addHeaders(headers)
        val requestBody = handler.createMultipartBody(path)

        FileDownloader.upload(context, finalUrl, headers, requestBody, object : Callback {
            // The loading dialog is closed before the error is shown and the failure is sent to
            // the page.
            override fun onFailure(call: Call, e: IOException?) {
                DialogHelper.dismissAll()
                sendUploadError(activity, "上传照片失败: ${e?.message}", jsMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                DialogHelper.dismissAll()
                val code = response.code()
                val message = response.body()?.string()
                LogUtil.logDebug("message: $message")

                // Only status 200 counts as a transport success. For example, 201 is reported to
                // the page as an error.
                if (code != 200) {
                    sendUploadError(activity, "接口返回异常，code: $code, message: $message", jsMessage)
                    return
                }

                // A body that is not JSON is checked as an empty object, so the handler's
                // isSuccess rules decide whether the call succeeded.
                val json = if (message != null && with(JsonUtils) { message.isValidJson() }) JSONObject(message) else JSONObject()
                if (!handler.isSuccess(json)) {
                    sendUploadError(activity, "接口调用失败， message: $message", jsMessage)
                    return
                }

                val data = handler.parseData(json)
                // Success also needs a non-blank address from parseData, and this address becomes
                // the result data.
                if (message == null || data.isNullOrBlank()) {
                    sendUploadError(activity, "未获取到图片地址, message = $message, data = $data", jsMessage)
                    return
                }

                LogUtil.logDebug("execute webView callback: $jsMessage")
                // The file size is read from the local file at the chosen path and goes into the
                // result along with the upload data and the file name.
                val fileSize = File(path).length()
                val fileName = selectedImage.fileName ?: ""
                val resultJson = handler.buildResultJson(data, fileSize, fileName)
                val wv = getWebView() ?: return
                WebJsBridge.sendResult(wv, jsMessage, true, "上传照片成功", resultJson)
            }
        })
    }

    /** 弹出错误提示并回传失败结果 */
    private fun sendUploadError(activity: Activity?, message: String, jsMessage: JsMessage) {
        // The alert is posted to the UI thread because this method is also called from network
        // callbacks. The failure reply is sent even when there is no activity to show the alert.
        activity?.runOnUiThread { showAlert(activity, message) }
        val wv = getWebView() ?: return
        WebJsBridge.sendResult(wv, jsMessage, success = false, errMsg = message)
    }

    /** 配置图片选择参数并监听选择结果 */
    private fun configurePictureSelector(model: PictureSelectionModel, jsMessage: JsMessage) {
        // Compression on or off and the quality both come from the upload handler's config, so
        // they match what uploadImage expects to find.
        val config = UploadHandlerFactory.create().getConfig()
        model.selectionMode(1)
        model.imageEngine(GlideImageLoader.getInstance())
        model.isCompress(config.compress)
        model.a(true)
        model.compressQuality(config.compressQuality)
        // The selection result and a cancel both answer the page. A result leads to the upload,
        // and a cancel sends a failure reply.
        model.forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: List<LocalMedia>) {
                uploadImage(result, jsMessage)
            }

            override fun onCancel() {
                getWebView()?.let {
                    WebJsBridge.sendResult(it, jsMessage, success = false, errMsg = "用户取消选择图片")
                }
                LogUtil.logDebug("user cancel...")
            }
        })
    }

    /** 设置标题和标题颜色 */
    private fun setToolbarTitle(jsMessage: JsMessage) {
        val title = jsMessage.dataFromH5.optString("title") ?: ""
        val color = jsMessage.dataFromH5.optString("color") ?: ""
        // Posted to the WebView so that the toolbar changes run on the main thread.
        getFrameLayout()?.post { setTitleAndColor(title, color) }
    }

    /** 手动设置页面标题及标题颜色 */
    private fun setTitleAndColor(title: String, color: String) {
        getToolbar()?.setTitle(title)
        if (color.isNotBlank()) {
            // An unparseable color falls back to white. A blank color leaves the current title
            // color unchanged.
            val res = try { Color.parseColor(color) } catch (e: Exception) { Color.WHITE }
            getToolbar()?.setTitleColor(res)
        }
    }

    /** 延时 200ms 显示工具栏 */
    private fun showToolbarLater(jsMessage: JsMessage) {
        val toolbar = getToolbar()
        // The visibility change is delayed 200 ms and is dropped if the toolbar is already gone.
        // If show and hide are called close together, they still run in the order they were
        // called.
        toolbar?.postDelayed({ showToolbar(this) }, 200)
    }

    /** 延时 200ms 隐藏工具栏 */
    private fun hideToolbarLater(jsMessage: JsMessage) {
        val toolbar = getToolbar()
        toolbar?.postDelayed({ hideToolbar(this) }, 200)
    }

    /** 显示工具栏 */
    private fun showToolbar(host: JsBridge) {
        host.getToolbar()?.visibility = View.VISIBLE
    }

    /** 隐藏工具栏 */
    private fun hideToolbar(host: JsBridge) {
        host.getToolbar()?.visibility = View.GONE
    }

    /** 设置左侧按钮可见性，H5 传入 action=hidden 时隐藏 */
    private fun setLeftButtonVisibility(jsMessage: JsMessage) {
        val action = jsMessage.dataFromH5.optString("action")
        // Only "hidden" hides the button. Any other action, including a missing one, shows it.
        getToolbar()?.setLeftButtonVisibility(if (action == "hidden") View.GONE else View.VISIBLE)
    }

    /** 设置左侧文字按钮，goBackToHomePage 动作切换为首页按钮 */
    private fun updateLeftTextButton(jsMessage: JsMessage) {
        val action = jsMessage.dataFromH5.optString("action")
        val text = jsMessage.dataFromH5.optString("text")
        jsMessage.dataFromH5.optInt("arg")

        when (action) {
            "goBackToHomePage" -> {
                // Deferring the finish notice means it is sent on each click of the text button,
                // not when this call returns. This is the only action that does this.
                jsMessage.isAutoExecuteInvokeFinished = false
                getToolbar()?.setLeftButtonVisibility(View.GONE)
                getToolbar()?.setLeftTextButtonVisibility(View.VISIBLE)
                getToolbar()?.setLeftTextButtonText(text ?: "首页")
                getToolbar()?.setOnClickLeftTextButtonListener { handleLeftButtonClick(jsMessage, this) }
            }
            "hidden" -> getToolbar()?.setLeftTextButtonVisibility(View.GONE)
        }
    }

    /** 左侧文字按钮点击后通知监听器本次调用结束 */
    private fun handleLeftButtonClick(jsMessage: JsMessage, host: JsBridge) {
        MonitorRegistry.instance.bridgeMonitor?.onInvokedFinished(jsMessage, host.getWebView())
    }

    /** 设置右侧按钮为刷新 */
    private fun updateRefreshButton(jsMessage: JsMessage) {
        val action = jsMessage.dataFromH5.optString("action")
        // Unknown or missing actions show the refresh button, just as "refresh" does.
        when (action) {
            "refresh" -> getToolbar()?.setRefreshButtonVisibility(View.VISIBLE)
            "hidden" -> getToolbar()?.setRefreshButtonVisibility(View.GONE)
            else -> getToolbar()?.setRefreshButtonVisibility(View.VISIBLE)
        }
    }

    /** 设置右侧文字按钮，点击后将消息回传给 H5 */
    private fun updateRightTextButton(jsMessage: JsMessage) {
        val action = jsMessage.dataFromH5.optString("action")
        val text = jsMessage.dataFromH5.optString("text")
        // The text and the click listener are set even when the action hides the button.
        getToolbar()?.setRightTextButtonText(text ?: "")
        getToolbar()?.setOnClickRightButtonListener { handleRightButtonClick(jsMessage, this) }

        if (action == "hidden") {
            getToolbar()?.setRightTextButtonVisibility(View.GONE)
        } else {
            getToolbar()?.setRightTextButtonVisibility(View.VISIBLE)
        }
    }

    /** 右侧文字按钮点击后回传消息给 H5 */
    private fun handleRightButtonClick(jsMessage: JsMessage, host: JsBridge) {
        val wv = host.getWebView() ?: return
        // Each click sends the stored message back to the page again, so the same callback can run
        // many times.
        WebJsBridge.callbackImmediately(wv, jsMessage)
    }

    /** 显示退出登录确认对话框，支持强制/非强制两种模式 */
    private fun showLogoutDialog(jsMessage: JsMessage) {
        LogUtil.logDebug("退出登录")
        // The finish notice is deferred until the user confirms in the dialog.
        jsMessage.isAutoExecuteInvokeFinished = false
        // force == 1 selects the confirm wording, and any other value selects the expired-login
        // wording. Blank title and content fall back to the defaults shown.
        val needConfirm = jsMessage.dataFromH5.optInt("force") == 1
        val title = jsMessage.dataFromH5.optString("title").ifEmpty { "提示" }
        val content = jsMessage.dataFromH5.optString("content").ifEmpty {
            if (needConfirm) "确认退出登录吗" else "登录失效，点击确认重新登录"
        }

        DialogHelper.showConfirm(
            context as Activity,
            title,
            content,
            needConfirm,
            !needConfirm,
            JsBridgeConfirmCallback(jsMessage, this)
        )
    }

    /** 根据 mode=show/hide 控制软键盘 */
    private fun toggleSoftInput(jsMessage: JsMessage) {
        // The WebView is the target view for both showing and hiding the keyboard. Any mode other
        // than show or hide does nothing.
        val wv = getFrameLayout() ?: return
        val im = wv.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val mode = jsMessage.dataFromH5.optString("mode")
        when (mode) {
            "show" -> im.showSoftInput(wv, 0)
            "hide" -> im.hideSoftInputFromWindow(wv.windowToken, 0)
        }
    }

    /** 设置 Toolbar 背景色和标题文字颜色 */
    private fun setTitleColorsFromJs(jsMessage: JsMessage) {
        val backgroundColor = jsMessage.dataFromH5.optString("backgroundColor")
        val titleColor = jsMessage.dataFromH5.optString("titleColor")
        // Runs on the main thread. A blank color leaves that part of the toolbar unchanged.
        MainThreadUtil.runOnMainThread {
            if (backgroundColor.isNotBlank()) getToolbar()?.setToolbarColor(backgroundColor)
            if (titleColor.isNotBlank()) getToolbar()?.setTitleColor(titleColor)
        }
    }

    /** 退出登录确认回调，点击确定后通知监听器并启动指定 Activity */
    private inner class JsBridgeConfirmCallback(
        private val jsMessage: JsMessage,
        private val host: JsBridge
    ) : ConfirmDialog.ConfirmCallback {
        /**
         * First the dialog is dismissed, then the monitor gets the deferred finish notice, and
         * only then is the target activity started.
         */
        override fun onConfirm(dialog: ConfirmDialog) {
            dialog.dismiss()
            MonitorRegistry.instance.bridgeMonitor?.onInvokedFinished(jsMessage, host.getWebView())
            val intent = Intent().apply {
                // The action comes from getFromFlutter, and FLAG_ACTIVITY_CLEAR_TOP is set on the
                // same intent.
                action = jsMessage.getFromFlutter<Any>("activityAction") as String?
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The resolveActivity check keeps startActivity from being called with an action that
            // no installed activity handles.
            if (host.context.packageManager?.resolveActivity(intent, 0) == null) {
                LogUtil.logError("系统中不存在这个Activity，请检查activityAction")
                return
            }
            host.context.startActivity(intent)
        }
    }

    /** 申请定位权限并将结果回传给 H5 */
    private fun requestLocation(jsMessage: JsMessage) {
        // A context that is not a FragmentActivity returns without answering the page.
        val activity = context as? FragmentActivity ?: return
        activity.runOnUiThread { requestLocationPermission(activity, jsMessage) }
    }

    /** 请求定位权限 */
    private fun requestLocationPermission(activity: FragmentActivity, jsMessage: JsMessage) {
        RxPermissions(activity)
            .request(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { onLocationPermissionResult(jsMessage, it) }
    }

    // 已授权回传 "0"，未授权回传 "1"
    private fun onLocationPermissionResult(jsMessage: JsMessage, granted: Boolean) {
        val wv = getWebView() ?: return
        // The reply is "0" only when both fine and coarse location are granted, because
        // RxPermissions combines them into one boolean.
        WebJsBridge.sendResult(wv, jsMessage, data = if (granted) "0" else "1")
    }
}
