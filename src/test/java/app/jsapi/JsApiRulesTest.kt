/*
 * Checks the contracts the plugins share rather than single features. These are the success and
 * fail envelope, and how businessType picks the Authorization header and base URL for the v1
 * request call. They also include how each upload strategy judges and parses a server reply, and
 * how route calls walk the page stack. The auth test changes AppConfig between sends, so tearDown
 * resets business type, token and both base URLs after every test.
 */
package app.jsapi

import app.config.AppConfig
import app.main.PageWebView
import app.upload.UploadHandlerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.JsapiRoutes
import server.StandInServer

/** The rules the H5 API plugins rest on: the result envelope, the upload/auth strategies, the page stack. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class JsApiRulesTest {
    /**
     * Started anew for each test.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
        // The routes are only needed for their echoes, so no handle is kept.
        JsapiRoutes.install(server)
    }

    @After
    fun tearDown() {
        server.stop()
        AppConfig.businessType = 0
        AppConfig.token = ""
        AppConfig.tokenType = ""
        AppConfig.tmsBaseUrl = ""
        AppConfig.materialBaseUrl = ""
    }

    @Test
    fun resultEnvelopeOfSuccessAndFailure() {
        val page = H5Page()
        // A complete setValue gives flag, code and msg, all read as strings.
        val ok = page.call("XSSpApi.setValue", """{"domain":"d","key":"k","value":"v"}""")!!
        assertEquals(listOf("success", "0", "成功"), listOf(ok.getString("flag"), ok.getString("code"), ok.getString("msg")))
        // A missing value fails with code -1 and carries no data key.
        val fail = page.call("XSSpApi.setValue", """{"domain":"d","key":"k"}""")!!
        assertEquals(listOf("fail", "-1", "调用失败，value 为空"), listOf(fail.getString("flag"), fail.getString("code"), fail.getString("msg")))
        assertFalse(fail.has("data"))
        // The failed call left the earlier successful write in place.
        val data = page.call("XSSpApi.getValue", """{"domain":"d","key":"k"}""")!!.getJSONObject("data")
        assertEquals("v", data.getString("value"))
    }

    /** The v1 `request` call goes out with each strategy's Authorization header and URL prefix. */
    @Test
    fun authStrategiesByBusinessType() {
        AppConfig.tokenType = "Bearer"
        AppConfig.token = "tok"
        AppConfig.tmsBaseUrl = server.baseUrl() + "api/tms"
        AppConfig.materialBaseUrl = server.baseUrl() + "api/mat"
        val page = H5Page()
        // Each send switches businessType just before posting, so the strategy is chosen per
        // request, not when the page opens.
        fun send(type: Int, url: String, headers: String = "{}"): JSONObject {
            AppConfig.businessType = type
            val data = JSONObject().put("url", url).put("method", "POST").put("params", "{}").put("headers", headers)
            // The guid folds in the type and both lengths so replies to different sends do not
            // match each other. For example, type 1 with /orders and {} gives req-1-7-2.
            val reply = page.postMessage("request", data.toString(), "req-$type-${url.length}-${headers.length}")!!
            // The reply script calls receiveMessage(...); the text between the first
            // receiveMessage( and the last ) is the envelope, whose data is the server's echo.
            return JSONObject(reply.substringAfter("receiveMessage(").substringBeforeLast(")")).getJSONObject("data")
        }
        // Types 0 and 3 are absent, so expected[type] is null, and an empty authorization is
        // turned into null for the comparison.
        val expected = mapOf(1 to "Bearer tok", 2 to "Bearer tok", 4 to "Bearer tok", 5 to "Bearer tok", 6 to "tok", 7 to "tok", 8 to "tok")
        for (type in 0..8) {
            assertEquals("type $type", expected[type], send(type, server.baseUrl() + "api/x").optString("authorization").ifEmpty { null })
        }
        // For type 1 a relative path is prefixed with the tms base URL.
        assertEquals("/api/tms/orders", send(1, "/orders").getString("path"))
        // A path under /materialapi goes to the material base URL instead.
        assertEquals("/api/mat/materialapi/list", send(1, "/materialapi/list").getString("path"))
        // A caller's own Authorization header wins over the strategy's token.
        assertEquals("mine", send(7, server.baseUrl() + "api/x", """{"Authorization":"mine"}""").getString("authorization"))
    }

    @Test
    fun uploadResultRulesPerStrategy() {
        val plain = JSONObject("""{"code":1001,"data":"http:\/\/cdn\/a.jpg"}""")
        val cdn = JSONObject("""{"rspCode":"success","success":true,"data":{"cdnPath":"http://cdn/a.jpg"}}""")
        // These types accept the numeric-code reply and reject the rspCode/success one.
        for (type in listOf(0, 1, 2, 3, 4, 6)) {
            val h = UploadHandlerFactory.create(type)
            assertTrue("type $type", h.isSuccess(plain))
            assertEquals("type $type", "http://cdn/a.jpg", h.parseData(plain))
            assertFalse("type $type", h.isSuccess(cdn))
        }
        // Types 7 and 8 go by the success field, not by rspCode, and read the URL from
        // data.cdnPath.
        for (type in listOf(7, 8)) {
            val h = UploadHandlerFactory.create(type)
            assertTrue(h.isSuccess(cdn))
            assertFalse(h.isSuccess(JSONObject("""{"rspCode":"success","success":false}""")))
            assertEquals("http://cdn/a.jpg", h.parseData(cdn))
        }
        // Type 3 returns the unescaped JSON it was given, ignoring size and file name.
        assertEquals("""{"a":"b"}""", UploadHandlerFactory.create(3).buildResultJson("""{\"a\":\"b\"}""", 1, "x"))
        // Type 5 wraps url, size and fileName in one object.
        val station = JSONObject(UploadHandlerFactory.create(5).buildResultJson("u", 9, "f.jpg"))
        assertEquals(listOf("u", 9, "f.jpg"), listOf(station.get("url"), station.get("size"), station.get("fileName")))
        // Type 1 compresses uploads at quality 30.
        assertTrue(UploadHandlerFactory.create(1).getConfig().compress)
        assertEquals(30, UploadHandlerFactory.create(1).getConfig().compressQuality)
    }

    @Test
    fun routeStackBackAndRelaunch() {
        val page = H5Page()
        // b is opened from the first page and c from b, which makes a stack of three pages.
        page.call("XSRouteApi.navigateTo", """{"url":"https://h5.example/b.html"}""")!!
        val b = page.openStarted()!!
        page.call("XSRouteApi.navigateTo", """{"url":"https://h5.example/c.html"}""", web = PageWebView.find(b.window.decorView)!!)!!
        val c = page.openStarted()!!
        // A delta of 2 sent from c closes c and b and leaves the first page.
        page.call("XSRouteApi.navigateBack", """{"delta":2}""", web = PageWebView.find(c.window.decorView)!!)!!
        assertTrue(c.isFinishing && b.isFinishing)
        assertFalse(page.activity.isFinishing)

        // reLaunchTo finishes the current page and starts a new one at the given URL.
        page.call("XSRouteApi.reLaunchTo", """{"url":"https://h5.example/home.html"}""")!!
        assertTrue(page.activity.isFinishing)
        val home = page.openStarted()!!
        assertEquals("https://h5.example/home.html", org.robolectric.Shadows.shadowOf(PageWebView.find(home.window.decorView)!!).lastLoadedUrl)
    }
}
