/*
 * Drives the xs_webview_plugin method channel through Dart on the launcher's engine. Each test
 * checks what a call leads to: stored settings, opened activities, dialogs, results sent back to
 * Dart, and listeners on the Flutter activity. Robolectric only records started activities, so
 * opened builds each one from the last started intent and keeps an explicit stack. close then
 * hands a finished page's result to the page below, as Android would. ProcessState.reset runs
 * before each launch so that once-per-process registration happens again for this test's
 * Application.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.config.AppConfig
import app.main.Dart
import app.main.MainActivity
import app.main.PageWebView
import app.upload.UploadHandlerFactory
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.xs_webview_plugin.flutter.FakeActivity
import com.ixmeto.xs_webview_plugin.flutter.TransparentFakeActivity
import com.ixmeto.xs_webview_plugin.view.BottomTab
import com.ixmeto.xs_webview_plugin.view.FileReaderView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.FileRoutes
import server.StandInServer
import java.io.File

/** The xs_webview_plugin channel as Dart calls it on the launcher's engine. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class XsWebviewPluginTest {
    private lateinit var launcher: ActivityController<MainActivity>
    private lateinit var dart: Dart
    /**
     * Only the PDF tests start a server; stop shuts down whichever was started.
     */
    private var server: StandInServer? = null

    @Before
    fun start() {
        ProcessState.reset()
        PageWebView.got.clear()
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = Dart(launcher.get().flutterEngine!!)
    }

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Returns Dart's reply, and tests compare its text, such as "success: true".
     */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = dart.invoke("xs_webview_plugin", method, args, 200)

    /**
     * Holds the pages opened above the launcher, with the top page last.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()

    /** Creates the activity the app started last over the current one, as Android would. */
    private fun <T : Activity> opened(cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        (stack.lastOrNull() ?: launcher).pause()
        return Robolectric.buildActivity(cls, intent).setup().also { stack.add(it) }
    }

    /** The finished top page hands its result to the page below, which resumes; then it is destroyed. */
    private fun close() {
        // The order matters: the opener receives the result before it resumes, and the closing
        // page is stopped and destroyed only after that.
        val page = stack.removeAt(stack.lastIndex)
        val a = page.get()
        assertTrue(a.isFinishing)
        val opener = stack.lastOrNull() ?: launcher
        page.pause()
        // The finished activity's own intent stands in as the request, and its result code and
        // intent are what the opener gets.
        shadowOf(opener.get()).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        opener.resume()
        page.stop().destroy()
    }

    /** The page's script calls the bridge; Dart lets the call go on (Flutter's `continue|`). */
    private fun pageCalls(page: Activity, method: String, data: String) {
        // JSONObject.quote turns data into a JSON string, so the message's data field is a string,
        // as in the other bridge calls.
        PageWebView.call(page.window.decorView, """Flutter postMessage {"method":"$method","guid":"g1","data":${org.json.JSONObject.quote(data)}}""")
        // The last message Dart heard on this channel belongs to the call just sent.
        val randomId = org.json.JSONObject(heard("onJsMethodInvoked").last().toString()).getString("randomId")
        dart.message("com.ixmeto.webview.FlutterCallbackApi.onJsMethodInvoked", org.json.JSONObject().put("randomId", randomId).put("result", "continue|").toString())
    }

    private fun heard(channel: String) = dart.received.filter { it.first == "com.ixmeto.webview.FlutterCallbackApi.$channel" }.map { it.second }

    @Test
    fun settingsReachRequestsAndUploadHandlers() {
        assertEquals("success: true", call("setAppInfo", mapOf("themeColor" to "#FF0081FE", "businessType" to 1)).toString())
        assertEquals("success: true", call("setBaseUrlForRequestProtocol", mapOf("materialBaseUrl" to "https://m.test", "tmsBaseUrl" to "https://t.test")).toString())
        assertEquals("success: true", call("setUserInfo", mapOf("token" to "tok", "tokenType" to "Bearer")).toString())
        // The upload handler reads what the channel stored. tokenType and token give the
        // Authorization value "Bearer tok". The path prefix picks the base URL: /materialapi goes
        // to materialBaseUrl and /tms to tmsBaseUrl.
        val handler = UploadHandlerFactory.create()
        val headers = mutableMapOf<String, String>()
        handler.addHeaders(headers)
        assertEquals("Bearer tok", headers["Authorization"])
        assertEquals("https://m.test/materialapi/up", handler.resolveUrl("/materialapi/up"))
        assertEquals("https://t.test/tms/up", handler.resolveUrl("/tms/up"))
        assertEquals("#FF0081FE", AppConfig.themeColor)
    }

    @Test
    fun homePageOpensTheGivenTabWithItsH5Pages() {
        val urls = mapOf("deliveryTask" to "https://h5.test/d", "materialHandover" to "https://h5.test/m", "supply" to "https://h5.test/s", "mine" to "https://h5.test/me")
        // Index 2 selects the third tab.
        assertEquals("success: true", call("navigateToHomePage", urls + ("index" to 2)).toString())
        val home = opened(HomeActivity::class.java).get()
        // 200 ms of looper time lets the tab selection apply.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(2, home.findViewById<ViewPager>(R.id.xsViewPager).currentItem)
        val tabs = listOf(R.id.btDelivery, R.id.btMaterials, R.id.btAnnounce, R.id.btMine).map { home.findViewById<BottomTab>(it) }
        // Only the tab at index 2 is selected.
        assertEquals(listOf(false, false, true, false), tabs.map { it.isSelected })
        assertEquals(listOf("配送任务", "物料交接", "配件供应", "我的"), tabs.map { it.findViewById<TextView>(R.id.tvTabTitle).text.toString() })
        // Each of the four tab URLs was loaded into a WebView.
        assertTrue(PageWebView.got.toString(), urls.values.all { "url $it" in PageWebView.got })
    }

    @Test
    fun pdfPageDownloadsAndShowsTheFile() {
        // baseUrl() is joined directly with "files/…", so it ends with a slash.
        server = StandInServer.start().also { FileRoutes.add(it) }
        assertEquals("success: true", call("navigateToPdfPage", mapOf("url" to server!!.baseUrl() + "files/manual.pdf")).toString())
        val pdf = opened(PdfActivity::class.java).get()
        // A loading dialog covers the page while the file downloads.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() is com.ixmeto.xs_webview_plugin.view.LoadingDialog)
        // Waits up to 3000 ms for the file view to get content.
        Dart.await(3000) { pdf.findViewById<FileReaderView>(R.id.fileView).childCount > 0 }
        // The file is fetched exactly once.
        assertEquals(listOf("GET /files/manual.pdf"), server!!.log)
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        // The download is saved as the only file under cacheDir/tempFile. ISO_8859_1 maps bytes
        // one to one, so the PDF header reads as text.
        assertTrue(File(pdf.cacheDir, "tempFile").listFiles()!!.single().readText(Charsets.ISO_8859_1).startsWith("%PDF-1.4"))
    }

    @Test
    fun pdfWithoutUrlOrWithAFailedDownloadToasts() {
        // With no URL, the page finishes at once and shows a toast.
        call("navigateToPdfPage")
        assertTrue(opened(PdfActivity::class.java).get().isFinishing)
        assertEquals("文件地址不能为空", ShadowToast.getTextOfLatestToast())
        server = StandInServer.start().also { FileRoutes.add(it) }
        // A URL whose download fails must end with the download-failure toast.
        call("navigateToPdfPage", mapOf("url" to server!!.baseUrl() + "files/missing.txt"))
        opened(PdfActivity::class.java)
        // Waits until the toast text has changed from the first test's toast and the loading
        // dialog is gone.
        Dart.await(3000) { ShadowToast.getTextOfLatestToast() != "文件地址不能为空" && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing }
        assertEquals("资源下载失败", ShadowToast.getTextOfLatestToast())
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun webPageOpensWithItsConfigAndItsParamsReachDart() {
        var reply: Any? = null
        val args = mapOf("url" to "https://h5.test/form", "toolbarColor" to "#FF112233", "torreLixWhenGoBack" to true,
            "showToolbar" to true, "useDefaultLoadingAnim" to false, "headers" to mapOf("X-A" to "1"))
        // This is dispatched by hand to keep the reply callback. The channel does not reply when
        // the page opens, only after it closes.
        launcher.get().flutterEngine!!.dartExecutor.dispatchFromDart("xs_webview_plugin",
            StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall("navigateToWebViewPage", args))) {
            StandardMethodCodec.INSTANCE.decodeEnvelope(it, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String?, msg: String?, details: Any?) { reply = "error $code" }
                override fun notImplemented() { reply = "notImplemented" }
            })
        }
        val page = opened(WebViewActivity::class.java)
        val config = page.get().intent.getSerializableExtra("key_page_config") as WebViewActivity.PageConfig
        // The page config must be built from the call's arguments.
        assertEquals(WebViewActivity.PageConfig(true, true, "#FF112233", mapOf("X-A" to "1"), false), config)
        assertEquals(null, reply)
        // The page asks to finish with a result code and params. After close, Dart's pending reply
        // becomes those params as a JSON string.
        pageCalls(page.get(), "finishWithParams", """{"resultCode":256,"params":{"ok":1}}""")
        close()
        assertEquals("""{"ok":1}""", reply)
    }

    @Test
    fun flutterPageResultGoesToOnFlutterPageBack() {
        // params is appended as a query: "/detail" with "id=3" gives "/detail?id=3", and no params
        // gives "/sheet?".
        call("navigateToFlutterPage", mapOf("url" to "/detail", "params" to "id=3"))
        val page = opened(FakeActivity::class.java)
        assertEquals("/detail?id=3", page.get().initialRoute)
        // By default the page opens opaque; opaque false opens TransparentFakeActivity instead.
        assertEquals("opaque", page.get().intent.getStringExtra("background_mode"))
        call("finishWithParams", mapOf("params" to """{"id":3}"""))
        close()
        // 500 ms of looper time lets the page's result be reported to Dart through
        // onFlutterPageBack.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(listOf("""{"id":3}"""), heard("onFlutterPageBack"))

        call("navigateToFlutterPage", mapOf("url" to "/sheet", "opaque" to false))
        val sheet = opened(TransparentFakeActivity::class.java)
        assertEquals("/sheet?", sheet.get().initialRoute)
        // finish from Dart closes the Flutter page on top.
        call("finish")
        assertTrue(sheet.get().isFinishing)
    }

    @Test
    fun pageCallsStillReachDartAfterAFlutterPageCloses() {
        // Opens and closes a Flutter page first; a page call made afterwards must still be
        // forwarded to Dart.
        call("navigateToFlutterPage", mapOf("url" to "/detail"))
        opened(FakeActivity::class.java)
        call("finish")
        close()
        call("navigateToWebViewPage", mapOf("url" to "https://h5.test/after"))
        val page = opened(WebViewActivity::class.java).get()
        PageWebView.call(page.window.decorView, """Flutter postMessage {"method":"getDeviceId","guid":"g2","data":"{}"}""")
        assertTrue(dart.received.toString(), heard("onJsMethodInvoked").any { it.toString().contains("getDeviceId") })
    }

    @Test
    fun finishRecursionKeepsFlutterActivitiesWhenAsked() {
        call("showDialog", mapOf("title" to "a"))
        val dialog = opened(DialogActivity::class.java).get()
        // With recursion and keepFlutterActivity, the dialog above closes but the launcher's
        // Flutter activity stays.
        call("finish", mapOf("recursion" to true, "keepFlutterActivity" to true))
        assertTrue(dialog.isFinishing)
        assertFalse(launcher.get().isFinishing)
    }

    @Test
    fun dialogConfirmReachesDartAndUpdateDialogHidesCancelWhenForced() {
        assertEquals("success: true", call("showDialog", mapOf("title" to "提示", "content" to "确认提交？", "showCancelButton" to true)).toString())
        val dialog = opened(DialogActivity::class.java).get()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.fl_cancel).visibility)
        assertEquals("确认提交？", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        // A confirm tap reports an empty string to Dart and closes the dialog.
        assertEquals(listOf(""), heard("onDialogConfirm"))
        assertTrue(dialog.isFinishing)

        // forceUpdate true hides the cancel button.
        call("showUpdateDialog", mapOf("title" to "新版本", "content" to "1.2.0", "url" to "https://dl.test/app.apk", "forceUpdate" to true))
        val upgrade = opened(UpgradeActivity::class.java).get()
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.fl_cancel).visibility)
        assertEquals("新版本", upgrade.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun loadingShowsOverAppCompatPagesOnlyAndDismisses() {
        // With only the launcher on top, showLoading shows no dialog; once DialogActivity is on
        // top, it does.
        call("showLoading", mapOf("message" to "x"))
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog())
        call("showDialog", mapOf("title" to "a"))
        opened(DialogActivity::class.java)
        call("showLoading", mapOf("message" to "提交中"))
        val loading = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        call("dismissLoading")
        assertFalse(loading.isShowing)
    }

    @Test
    fun nativeResultsAndPermissionResultsReachTheFlutterActivity() {
        val seen = mutableListOf<String>()
        val onResult = io.flutter.plugin.common.PluginRegistry.ActivityResultListener { req, res, data -> seen.add("result $req $res ${data?.getStringExtra("k")}"); true }
        val onPermission = io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener { req, perms, grants -> seen.add("permission $req ${perms.toList()} ${grants.toList()}"); true }
        // This test plugin records every activity result and permission result that reaches the
        // Flutter activity's binding, and removes its listeners on detach.
        launcher.get().flutterEngine!!.plugins.add(object : FlutterPlugin, ActivityAware {
            var binding: ActivityPluginBinding? = null
            override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
            override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
            override fun onAttachedToActivity(binding: ActivityPluginBinding) {
                this.binding = binding.apply { addActivityResultListener(onResult); addRequestPermissionsResultListener(onPermission) }
            }
            override fun onDetachedFromActivityForConfigChanges() {}
            override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
            override fun onDetachedFromActivity() {
                binding?.removeActivityResultListener(onResult); binding?.removeRequestPermissionsResultListener(onPermission)
            }
        })
        call("navigateToHomePage", mapOf("index" to 0))
        val home = opened(HomeActivity::class.java).get()
        val scan = Intent("scan")
        // Request code 7 with RESULT_OK (-1) and extra k=v is expected to arrive as "result 7 -1
        // v".
        home.startActivityForResult(scan, 7)
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("k", "v"))
        ShadowLooper.idleMainLooper()
        // A grant value of 0 is PERMISSION_GRANTED.
        home.onRequestPermissionsResult(9, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        assertTrue(seen.toString(), "result 7 -1 v" in seen)
        assertTrue(seen.toString(), "permission 9 [android.permission.CAMERA] [0]" in seen)
        call("navigateToWebViewPage", mapOf("url" to "https://h5.test/scan"))
        // A denied result (-1) on a WebViewActivity must also reach the Flutter activity's
        // listeners.
        opened(WebViewActivity::class.java).get().onRequestPermissionsResult(10, arrayOf("android.permission.ACCESS_FINE_LOCATION"), intArrayOf(-1))
        ShadowLooper.idleMainLooper()
        assertTrue(seen.toString(), "permission 10 [android.permission.ACCESS_FINE_LOCATION] [-1]" in seen)
    }
}
