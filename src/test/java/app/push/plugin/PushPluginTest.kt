/*
 * Drives the push plugin end to end under Robolectric. Calls enter through the xs_push_plugin
 * channel of the launcher's Flutter engine, and Getui events enter through PushManager.deliver.
 * The tests check Dart callbacks on xs_push_plugin_android, the JSON reports that a local server
 * collects in PushReportRoutes.received, and the notifications, banners, logs and preferences on
 * the device side. start() gives each test a fresh server and an initialised SDK. Robolectric only
 * records the services and activities the app starts, so the helpers run them after every call and
 * event.
 */
package app.push.plugin

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.main.Dart
import app.main.MainActivity
import com.igexin.sdk.PushManager
import com.vivo.push.PushClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl
import server.PushReportRoutes
import server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushPluginTest {
    /**
     * A getter, so each access fetches the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var dart: Dart

    @Before
    fun start() {
        // received outlives any one server, so it is emptied before the SDK starts.
        server = StandInServer.start().also { PushReportRoutes.install(it) }
        PushReportRoutes.received.clear()
        dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)
        // baseUrl sends the SDK's reports to this test's server, and pushAppId comes back later in
        // the bind report.
        val init = mapOf("pushAppId" to "app-1", "appVersion" to "2.3.0", "deviceId" to "dev-1", "baseUrl" to server.baseUrl())
        assertEquals(Dart.Reply("success", true), push("initPushSDK", init))
        report("/report/device")
        // What the start sent in the background is not any test's business.
        var seen = -1
        // Polls every 200 ms until the log size is unchanged between two looks; seen starts at -1,
        // so at least one sleep always happens.
        while (seen != server.log.size) { seen = server.log.size; Thread.sleep(200) }
        // Cleared after the wait, since reports that land during the polling would otherwise leak
        // into the test.
        PushReportRoutes.received.clear()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun pushChannelReportsNotifiesAndShowsTheBanner() {
        assertEquals(Dart.Reply("success", true), push("bindUser", mapOf("userId" to "u1", "bizType" to "driver", "token" to "t1")))
        val bind = report("/report/device/bind")
        assertEquals("u1", bind.getString("userId"))
        assertEquals("app-1", bind.getString("pushAppId"))

        // The notification is posted under the given id 7, and updateNotification replaces it in
        // place under the same id.
        assertEquals(Dart.Reply("success", true), push("generateNotification", mapOf("id" to 7, "title" to "新运单", "content" to "W001", "payload" to "p1", "importance" to 4)))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("xsyx", notification.channelId)
        assertEquals("新运单", notification.extras.getCharSequence("android.title").toString())
        assertEquals(Dart.Reply("success", true), push("updateNotification", mapOf("id" to 7, "title" to "新运单", "content" to "W001 已接单", "payload" to "p2")))
        val updated = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("W001 已接单", updated.extras.getCharSequence("android.text").toString())
        // The payload rides as an extra on the content PendingIntent, so the update must swap the
        // intent too, not only the text.
        assertEquals("p2", shadowOf(updated.contentIntent).savedIntent.getStringExtra("payload"))

        // The banner is a view added to the WindowManager, not a notification, and overlays()
        // finds it there.
        assertEquals(Dart.Reply("success", true), push("showCustomNotice", mapOf("title" to "调度通知", "content" to "<b>W004</b> 改派", "payload" to "p4")))
        val banner = overlays().single()
        assertEquals("调度通知", banner.findViewById<TextView>(PushIdRes.tv_notify_title).text.toString())
        banner.performClick()
        // Runs a second of virtual time so that delayed work queued by the click happens before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(dart.received.any { it.second.toString().startsWith("onNotificationMessageClicked(") && "payload=p4" in it.second.toString() })
        assertTrue(overlays().isEmpty())
        assertEquals(Dart.Reply("success", true), push("hideCustomNotice"))

        assertEquals(Dart.Reply("success", true), push("turnOffPush"))
        assertEquals(Dart.Reply("success", false), push("isPushTurnedOn"))
    }

    @Test
    fun getuiEventsReachDartAndTheServer() {
        deliver("""{"event":"clientId","value":"cid-1"}""")
        assertTrue(dart.received.contains("xs_push_plugin_android" to "onReceiveClientId(cid-1)"))
        assertEquals("cid-1", report("/report/device").getString("clientId"))

        // The payload is a JSON string inside the event, and the arrival report parses msgId 77
        // out of it.
        deliver("""{"event":"message","payload":"{\"msgId\":77}","taskId":"task-9"}""")
        assertTrue(dart.received.any { it.second.toString().startsWith("onReceiveMessageData(") && "payload={\"msgId\":77}" in it.second.toString() })
        val arrived = report("/report/message/event")
        assertEquals("ma", arrived.getString("action"))
        assertEquals(77L, arrived.getLong("msgId"))
        assertEquals(2, arrived.getInt("pushType"))

        deliver("""{"event":"command","taskId":"task-9"}""")
        assertTrue(dart.received.contains("xs_push_plugin_android" to "onReceiveCommandResult({action=10006})"))

        // A tap on a posted notification opens RouteActivity, which reports it, tells Dart and finishes;
        // it carries its own payload, not that of a notification posted after it.
        push("generateNotification", mapOf("id" to 3, "title" to "到货", "content" to "W003", "payload" to "p3"))
        push("generateNotification", mapOf("id" to 4, "title" to "签收", "content" to "W004", "payload" to "p4"))
        // Sending the content PendingIntent acts as a tap; Robolectric only records the activity
        // start, so open() builds RouteActivity from that intent.
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3).contentIntent.send()
        val route = open(shadowOf(app).nextStartedActivity)
        assertTrue(route.isFinishing)
        assertEquals("mc", report("/report/message/event").getString("action"))
        assertTrue(dart.received.any { it.second.toString().startsWith("onNotificationMessageClicked(") && "payload=p3" in it.second.toString() })
        assertTrue(dart.received.none { "payload=p4" in it.second.toString() })
    }

    @Test
    fun initialisationPicksTheVendorChannelByManufacturer() {
        // A null expectation means neither the vivo text nor the Xiaomi text may appear in that
        // round's logs, which are cleared first.
        for ((maker, expected) in listOf("vivo" to "vivo push init : 0", "Xiaomi" to "获取小米regId", "HUAWEI" to null)) {
            ShadowLog.clear()
            ShadowBuild.setManufacturer(maker)
            PushSdk().init(app)
            val logs = ShadowLog.getLogsForTag("XS_PUSH_TAG").map { it.msg }
            if (expected == null) assertTrue(logs.none { "vivo" in it || "小米" in it }) else assertTrue(logs.any { expected in it })
        }
        // The vivo round registers with PushClient, so a regId must exist after the loop.
        assertNotNull(PushClient.getInstance(app).regId)
        ShadowBuild.setManufacturer(Build.UNKNOWN)
    }

    @Test
    fun newClientIdRebindsTheUserAliasAndTags() {
        deliver("""{"event":"clientId","value":"cid-1"}""")
        push("bindUser", mapOf("userId" to "u2", "bizType" to "driver", "token" to "t2"))
        report("/report/device/bind")
        push("bindAlias", mapOf("alias" to "driver-u2"))
        push("setTags", listOf("north"))
        // Running the services and then clearing the logs leaves only what the cid-2 event causes.
        runStartedServices()
        ShadowLog.clear()

        deliver("""{"event":"clientId","value":"cid-2"}""")
        // The new client id alone makes the plugin bind u2 again and replay the alias and tags set
        // under cid-1.
        assertEquals("u2", report("/report/device/bind").getString("userId"))
        val logs = ShadowLog.getLogsForTag("XS_PUSH_TAG").map { it.msg }
        assertTrue(logs.any { "绑定别名结果" in it && "code = 0" in it })
        assertTrue(logs.any { "settag result" in it && "code = 0" in it })
        // FlutterSharedPreferences with the flutter. key prefix is where Flutter's
        // shared_preferences plugin looks, so Dart can read the stored client id.
        assertEquals("cid-2", prefs().getString("flutter.key_push_client_id", null))
    }

    @Test
    fun unbindReportsAndClearsTheClientId() {
        deliver("""{"event":"clientId","value":"cid-1"}""")
        assertEquals(Dart.Reply("success", true), push("bindAlias", mapOf("alias" to "a1")))
        assertEquals(Dart.Reply("success", true), push("unbindUser", mapOf("userId" to "u3", "bizType" to "driver", "token" to "t3")))
        assertEquals("u3", report("/report/device/unbind").getString("userId"))
        // Once the user is unbound, the stored client id is cleared and alias and tag calls answer
        // false.
        assertEquals("", prefs().getString("flutter.key_push_client_id", null))
        assertEquals(Dart.Reply("success", false), push("bindAlias", mapOf("alias" to "a1")))
        assertEquals(Dart.Reply("success", false), push("setTags", listOf("north")))
    }

    @Test
    fun intentUriOpensRouteActivityWithItsExtras() {
        // msgId 42 and payload p42 must come back both in the click report and in the Dart
        // callback.
        val args = mapOf("pkg" to app.packageName, "msgId" to 42, "pushType" to 1, "payLoad" to "p42")
        val uri = push("generateIntentUri", args).value as String
        assertTrue(uri.startsWith("intent:"))
        val route = open(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME))
        assertTrue(route.isFinishing)
        val clicked = report("/report/message/event")
        assertEquals("mc", clicked.getString("action"))
        assertEquals(42L, clicked.getLong("msgId"))
        assertTrue(dart.received.any { it.second.toString() .let { s -> s.startsWith("onNotificationMessageClicked(") && "msgId=42" in s && "payload=p42" in s } })
    }

    /**
     * Passes waitMs = 50 to Dart.invoke, then runs the services the call started so their effects
     * are visible at once.
     */
    private fun push(method: String, args: Any? = null) = dart.invoke("xs_push_plugin", method, args, waitMs = 50).also { runStartedServices() }

    private fun deliver(json: String) {
        PushManager.deliver(app, json)
        runStartedServices()
    }

    /** Android creates and runs the services the app starts; Robolectric only records them. */
    private fun runStartedServices() {
        // Drains the recorded started-service intents; a service started by another one joins the
        // queue and runs in a later pass.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Each service gets its own intent, onCreate, and one start command with flags 0 and
            // startId 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
        // Idling the main looper then runs what the services posted to it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(intent: Intent): Activity {
        assertEquals("com.ixmeto.xs_push_plugin.route.RouteActivity", intent.component?.className)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The looper is idled after setup so that work posted there has run before callers check
        // isFinishing or the reports.
        return Robolectric.buildActivity(cls, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The next report that the server gets on the path (reports go out on threads of their own). */
    private fun report(path: String): JSONObject {
        // Polls every 20 ms for up to five seconds, then fails naming the path.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            synchronized(PushReportRoutes.received) {
                // Entries are the path and the JSON body split at the first space; the oldest
                // match is removed, so repeated calls read reports in arrival order.
                val i = PushReportRoutes.received.indexOfFirst { it.substringBefore(' ') == path }
                if (i >= 0) return JSONObject(PushReportRoutes.received.removeAt(i).substringAfter(' '))
            }
            Thread.sleep(20)
        }
        throw AssertionError("no $path report")
    }

    private fun overlays(): List<View> {
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only attached views that hold the banner container count, so a dismissed banner drops
        // out.
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter { it.isAttachedToWindow && it.findViewById<View>(PushIdRes.rl_notify_container) != null }
    }

    private fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
}
