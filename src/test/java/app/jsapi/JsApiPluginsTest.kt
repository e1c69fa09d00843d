/*
 * Exercises each H5 API plugin through H5Page, asserting both the JSON envelope the page gets back
 * and the Android effect behind it: preferences, dialogs, started intents, MediaStore inserts,
 * window attributes, popups, clipboard and location. setUp starts a fresh local server and
 * installs its routes for every test. tearDown stops the server and clears the token, token type
 * and saved check URL so the next test starts without them. Most tests chain several calls on one
 * page, so later steps rely on earlier ones: a stored URL, a granted permission or a photo just
 * taken.
 */
package app.jsapi

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.config.AppConfig
import app.info.PrefsStore
import app.jsapi.H5Page.Companion.grant
import app.main.Dart
import app.main.PageWebView
import app.media.saver.MediaSaver
import com.ixmeto.library.view.LoadingStateView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowDialog
import server.JsapiRoutes
import server.StandInServer
import java.io.File

/** Each H5 API plugin as a page in the app's WebView calls it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class JsApiPluginsTest {
    /**
     * Started anew for each test; baseUrl() gives the address that pages and plugins are sent to.
     */
    private lateinit var server: StandInServer
    /**
     * Kept so tests can publish releases and read uploaded files back.
     */
    private lateinit var routes: JsapiRoutes

    @Before
    fun setUp() {
        server = StandInServer.start()
        routes = JsapiRoutes.install(server)
    }

    @After
    fun tearDown() {
        server.stop()
        // These AppConfig fields are set through the class itself, so values from one test would
        // otherwise reach the next.
        AppConfig.token = ""
        AppConfig.tokenType = ""
        // The check URL points at this test's server, which is gone now.
        PrefsStore.removeKey("grape_setting", "qt_server_url")
    }

    /**
     * Asserts that flag is success, using the whole envelope as the failure message, and returns
     * the object for chaining.
     */
    private fun JSONObject.ok() = apply { assertEquals(toString(), "success", getString("flag")) }

    @Test
    fun baseApiInfoAndUpgradeCheckAgainstQtServerUrl() {
        val page = H5Page()
        // getSystemInfo must report the platform and this app's id.
        val info = page.call("XSBaseApi.getSystemInfo")!!.ok().getJSONObject("data")
        assertEquals("Android", info.getString("platform"))
        assertEquals("app.main", info.getString("appId"))
        assertTrue(page.call("XSBaseApi.getRuntime")!!.ok().getJSONObject("data").getBoolean("isXs"))

        // Publishes a release for this app id with 64 bytes of package content, so the upgrade
        // check has something to offer.
        routes.publish("app.main", JsapiRoutes.Release("2", "1.1.0", "修复若干问题", false, "app.apk"), ByteArray(64))
        // Points the check URL at this server through the storage plugin, the way a page would.
        page.call("XSSpApi.setValue", """{"domain":"grape_setting","key":"qt_server_url","value":"${server.baseUrl()}"}""")!!.ok()
        page.call("XSBaseApi.upgrade", """{"checkMode":"GRAPE"}""")!!.ok()
        // The dialog appears asynchronously, so the main looper is run until it shows, for up to
        // five seconds.
        Dart.await(5000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The check must have gone out as a POST carrying this app id; the server log is printed
        // on failure.
        assertTrue(server.log.toString(), server.log.any { it.startsWith("POST /application/app/getReleasesAppVersion?appId=app.main") })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("修复若干问题"))
        // Confirm downloads the package into the app's files and hands it to the installer.
        find(dialog.window!!.decorView, "确定")!!.performClick()
        // Polls because the install intent is started only after the download completes.
        var install: android.content.Intent? = null
        Dart.await(5000) { install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The package is handed over through the app's FileProvider as a content URI, not as a
        // file path.
        assertEquals("content://app.main.fileprovider/external_files/new.apk", install!!.dataString)
    }

    @Test
    fun imageApiCameraPickerAndSaves() {
        val page = H5Page()
        // The camera call needs CAMERA; write access is for the saves below.
        page.activity.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val shot = page.call("XSImageApi.camera", """{"isThumb":true}""")!!.ok().getJSONObject("data")
        // The captured photo must exist on disk at the returned path.
        assertTrue(File(shot.getString("path")).exists())
        val picked = page.call("XSImageApi.mediaPicker", """{"type":"image","maxCount":3}""")!!.ok().getJSONArray("data")
        // The picker's first item is the photo just taken, so this step depends on the camera call
        // above.
        assertEquals(shot.getString("path"), picked.getJSONObject(0).getString("path"))

        // The gallery entry is made through MediaStore (closing its stream needs java.io opened to Robolectric: see the pom).
        page.call("XSImageApi.saveImage", """{"imageUrl":"${server.baseUrl()}download/demo.png"}""")!!.ok()
        // The shadow resolver records every insert; last() is the save just made.
        val inserts = shadowOf(page.activity.contentResolver).insertStatements
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.last().uri)
        assertEquals("image/jpeg", inserts.last().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(inserts.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"))
        // Drops close-guard errors from earlier steps, so the check below covers only the video
        // save.
        ShadowCloseGuard.reset()
        page.call("XSImageApi.saveVideo", """{"videoUrl":"${server.baseUrl()}download/demo.mp4"}""")!!.ok()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(page.activity.contentResolver).insertStatements.last().uri)
        // The entry's file descriptor is closed once the video is copied in.
        assertTrue(ShadowCloseGuard.getErrors().none { e -> e.stackTrace.any { it.className == MediaSaver::class.java.name } })
    }

    @Test
    fun loadApiLoadingAndToasts() {
        val page = H5Page()
        page.call("XSLoadApi.showFullLoading", """{"hint":"稍等"}""")!!.ok()
        // A condition that never holds makes await run the looper for the full 500 ms, letting
        // posted UI work finish.
        Dart.await(500) { false }
        // A full loading shows the activity's own loading layout rather than a popup.
        assertEquals(View.VISIBLE, page.activity.findViewById<LoadingStateView>(app.common.R.id.loadingLayout).visibility)
        page.call("XSLoadApi.showToast", """{"hint":"已保存","position":"Top"}""")!!.ok()
        Dart.await(500) { false }
        // The toast is drawn as a popup window, so it is read from the latest popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("已保存", popup.contentView.findViewById<TextView>(app.toast.R.id.toast_text).text.toString())
        // A toast shown over a loading popup that was never dismissed closes it.
        page.call("XSLoadApi.showLoading", """{"hint":"加载中"}""")!!.ok()
        Dart.await(500) { false }
        // Kept so it can be checked after the next toast is shown.
        val loading = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        page.call("XSLoadApi.showInfo", """{"hint":"好了"}""")!!.ok()
        Dart.await(500) { false }
        assertFalse(loading.isShowing)
        // An empty argument still gets an answer, with flag fail.
        assertEquals("fail", page.call("XSLoadApi.showError", "{}")!!.getString("flag"))
    }

    @Test
    fun routeApiOpensAndClosesPages() {
        val page = H5Page()
        // navigateTo starts a new WebViewActivity, which openStarted builds and returns.
        page.call("XSRouteApi.navigateTo", """{"url":"https://h5.example/next.html"}""")!!.ok()
        val next = page.openStarted()!!
        assertEquals("https://h5.example/next.html", PageWebView.find(next.window.decorView)!!.let { shadowOf(it).lastLoadedUrl })
        // Sent from the second page's WebView, so it is that page that closes.
        page.call("XSRouteApi.navigateBack", "{}", web = PageWebView.find(next.window.decorView)!!)!!.ok()
        assertTrue(next.isFinishing)
        // With back navigation disabled, the system back press must leave the first page open.
        page.call("XSRouteApi.navigateBackEnable", """{"enable":false}""")!!.ok()
        page.activity.onBackPressed()
        assertTrue(!page.activity.isFinishing)
    }

    @Test
    fun storageApiDomainKeys() {
        val page = H5Page()
        // The value is only stored and read back; it is not contacted.
        page.call("XSSpApi.setValue", """{"domain":"grape_setting","key":"qt_server_url","value":"http://127.0.0.1:1/"}""")!!.ok()
        // setValue writes through to PrefsStore under the same domain and key.
        assertEquals("http://127.0.0.1:1/", PrefsStore.getValue("grape_setting", "qt_server_url"))
        assertEquals("http://127.0.0.1:1/", page.call("XSSpApi.getValue", """{"domain":"grape_setting","key":"qt_server_url"}""")!!.getJSONObject("data").getString("value"))
        page.call("XSSpApi.removeValue", """{"domain":"grape_setting","key":"qt_server_url"}""")!!.ok()
        // A removed key reads back as an empty string inside a success envelope.
        assertEquals("", page.call("XSSpApi.getValue", """{"domain":"grape_setting","key":"qt_server_url"}""")!!.getJSONObject("data").getString("value"))
    }

    @Test
    fun permissionApiByType() {
        val page = H5Page()
        page.activity.grant(Manifest.permission.CAMERA)
        // With the permission already granted, the Camera type succeeds.
        page.call("XSPermissionApi.getPermission", """{"type":"Camera"}""")!!.ok()
        // An unknown type fails with a message instead of going unanswered.
        assertEquals("未知权限", page.call("XSPermissionApi.getPermission", """{"type":"Nope"}""")!!.getString("msg"))
    }

    @Test
    fun deviceApi() {
        val page = H5Page()
        page.call("XSDeviceApi.writeClipBoard", """{"content":"运单 42"}""")!!.ok()
        assertEquals("运单 42", page.call("XSDeviceApi.readClipBoard")!!.getJSONObject("data").getString("content"))
        page.call("XSDeviceApi.setScreenBrightness", """{"value":0.5}""")!!.ok()
        // The value 0.5 reaches the window's attributes unchanged.
        assertEquals(0.5f, page.activity.window.attributes.screenBrightness, 0.001f)
        page.call("XSDeviceApi.setKeepScreenOn", """{"keepScreenOn":true}""")!!.ok()
        // Keep-screen-on is a window flag, so it is checked by masking.
        assertTrue(page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        page.call("XSDeviceApi.makePhoneCall", """{"phone":"10086"}""")!!.ok()
        // The call starts a dial intent, whose data is read from the started-activity queue.
        assertEquals("tel:10086", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        // A 2 KB file in the cache directory gives cleanCache something to remove.
        File(page.activity.cacheDir, "junk").writeBytes(ByteArray(2048))
        page.call("XSDeviceApi.cleanCache")!!.ok()
        assertTrue(!File(page.activity.cacheDir, "junk").exists())
    }

    @Test
    fun networkApiRequestDownloadUpload() {
        val page = H5Page()
        // The server echoes the request back. A method given as Get still goes out as GET, and
        // params become the query, so page 2 reads back as the string "2".
        val get = page.call("XSNetworkApi.request", """{"url":"${server.baseUrl()}api/orders","method":"Get","params":{"page":2}}""")!!.ok().getJSONObject("data")
        assertEquals("GET", get.getString("method"))
        assertEquals("2", get.getJSONObject("query").getString("page"))
        // With no method given the request is a POST; params go into the body and the caller's
        // header is passed through.
        val post = page.call("XSNetworkApi.request", """{"url":"${server.baseUrl()}api/orders","headers":{"Authorization":"Bearer t"},"params":{"id":7}}""")!!.ok().getJSONObject("data")
        assertEquals("POST", post.getString("method"))
        assertEquals("Bearer t", post.getString("authorization"))
        assertEquals(7, post.getJSONObject("body").getInt("id"))

        val path = page.call("XSNetworkApi.downloadFile", """{"fileUrl":"${server.baseUrl()}download/demo.png"}""")!!.ok().getJSONObject("data").getString("path")
        // downloadFile must return a local path whose file has content.
        assertTrue(File(path).length() > 0)
        // Params mix a nested object and a null value, and the route's reply code must come back
        // in data.
        val up = page.call("XSNetworkApi.uploadFile", """{"url":"${server.baseUrl()}upload","filePath":"$path","fileName":"demo.png","fileKey":"file","params":{"batch":{"id":7},"note":null}}""")!!.ok().getJSONObject("data")
        assertEquals(1001, up.getInt("code"))
        // The server keeps exactly one upload, and it must match the downloaded file byte for
        // byte.
        assertEquals(File(path).readBytes().toList(), routes.files[routes.uploaded.single()]!!.toList())
    }

    @Test
    fun logisticsBridgeAndV1PostMessage() {
        // Set before the page opens so that getUserInfo can report the token.
        AppConfig.token = "tok"
        AppConfig.tokenType = "Bearer"
        val page = H5Page()
        val info = page.postMessage("getUserInfo", "{}", "g-1")!!
        // The user info may arrive as escaped JSON inside a string or as plain JSON, so both forms
        // are accepted.
        assertTrue(info, info.contains("\\\"token\\\":\\\"tok\\\"") || info.contains("\"token\":\"tok\""))
        // A short wait is enough because the effect is checked directly rather than through the
        // reply.
        page.postMessage("setClipboardData", """{"text":"单号"}""", "g-2", waitMs = 200)
        val cm = page.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("单号", cm.primaryClip!!.getItemAt(0).text.toString())
        page.postMessage("setFontScale", """{"scale":"112.5"}""", "g-3", waitMs = 200)
        // Scale 112.5 becomes text zoom 112, so the fraction is dropped.
        assertEquals(112, page.webView.settings.textZoom)
        // An empty body from the upload route means the page must be told the call failed.
        server.handle("/blank") { StandInServer.reply(it, 200, "text/plain", ByteArray(0)) }
        page.activity.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val upload = page.postMessage("chooseImage", """{"sourceType":"camera","url":"${server.baseUrl()}blank"}""", "g-4")
        assertTrue(upload, upload!!.contains("接口调用失败"))
        // Without the location permission, getLocation fails with a message about it.
        assertEquals("定位权限未开启", page.call("XSLogisticsApi.getLocation")!!.getString("msg"))
        page.activity.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = page.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Gives the enabled GPS provider a last known fix for getLocation to return.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5; time = 1 })
        val at = page.call("XSLogisticsApi.getLocation")!!.ok().getJSONObject("data")
        assertEquals(listOf(31.2, 121.5), listOf(at.getDouble("latitude"), at.getDouble("longitude")))
    }

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first view depth first whose text equals the given text exactly, or null if
     * there is none.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
