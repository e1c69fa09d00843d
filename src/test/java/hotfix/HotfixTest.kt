/*
 * Runs the app's hot-fix flow on a Robolectric device against a local HTTP server from
 * StandInServer. Each test first calls serve. serve points ServerConfig at a new server, clears
 * HotfixPrefs and the download directory, and sets the extra data that Dart is taken to have sent.
 * The test then drives MainActivity, PatchChecker, UpgradeReporter or FileDownloader and checks
 * what HotfixPrefs and the server recorded. The "libs" and "data" properties are set once before
 * all tests and cleared after them. Background work is waited for with await, which advances the
 * main looper, and every server started is stopped after its test.
 */
package hotfix

import android.net.ConnectivityManager
import android.os.Looper
import app.hotfix.sdk.base.util.Md5Util
import app.hotfix.util.FileDownloader
import app.hotfix.util.HotfixPrefs
import app.hotfix.util.ServerConfig
import app.main.Dart
import app.main.MainActivity
import app.main.StartApp
import com.ixmeto.flutter.hotfix.internal.DaemonService
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import com.ixmeto.flutter.hotfix.internal.check.PatchChecker
import com.ixmeto.flutter.hotfix.internal.report.UpgradeReporter
import hotfix.channel.XsHotfixPlugin
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import server.HotfixRoutes
import server.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The app starts on a device whose APK holds a small libapp.so; the hot-fix server is the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.Device::class)
class HotfixTest {
    companion object {
        /**
         * base is the same file as in the lib folder that the libs property names, so a patch
         * HotfixRoutes builds from it matches the device's libapp.so. patched is what a successful
         * install must leave in the patch directory.
         */
        private val base = File("src/test/resources/hotfix/lib/libapp.so").readBytes()
        private val patched = File("src/test/resources/hotfix/libapp_new.so").readBytes()

        @JvmStatic
        @BeforeClass
        fun device() {
            System.setProperty("libs", "src/test/resources/hotfix/lib")
            // This is a new temp directory on each run, but all tests of the class share it, so
            // per-test state is reset by serve.
            System.setProperty("data", Files.createTempDirectory("hotfix-device").toString())
        }

        @JvmStatic
        @AfterClass
        fun done() {
            // System properties are JVM-wide, so they are cleared here to keep them from later
            // test classes in the same JVM.
            System.clearProperty("libs")
            System.clearProperty("data")
        }
    }

    /**
     * This is a getter, so each use fetches the application of the test now running rather than
     * one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<StandInServer>()

    /** A stand-in server for this test, offering the patch from old to the patched libapp.so; Dart has sent extra. */
    private fun serve(old: ByteArray = base, extra: Map<String, Any>? = mapOf("userId" to "u1")): HotfixRoutes {
        val server = StandInServer.start().also { servers.add(it) }
        // ServerConfig is global, so each test's checks reach the server started just above.
        ServerConfig.baseUrl = server.baseUrl()
        HotfixPrefs.reset()
        // Removes any patch files an earlier test downloaded, so each test starts from the base
        // library.
        File(HotFixStarter.hotFixDownloadDir).deleteRecursively()
        // null leaves the extra for Dart to supply over the channel, as
        // engineInstallsThePatchThatDartsCheckFinds does with u2.
        XsHotfixPlugin.pendingData = extra
        // The 1 is the patch version later read back as "1" from HotfixPrefs and from
        // getPatchVersion.
        return HotfixRoutes(server, old, patched, 1)
    }

    /**
     * Polls for up to 10 s of wall time. Each round advances the main looper by 100 ms so that
     * posted and delayed tasks run, then sleeps 50 ms for other threads, so a 5 s delay elapses
     * after about 50 rounds. The final assert fails the test if done never turned true.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    @After
    fun stop() = servers.forEach { it.stop() }

    @Test
    fun engineInstallsThePatchThatDartsCheckFinds() {
        // With no preset extra, the only userId the check can send is u2 from Dart's message
        // below.
        val routes = serve(extra = null)
        // setup runs the activity through create, start and resume, so its Flutter engine exists
        // before Dart is built from it.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(launcher.flutterEngine!!)
        dart.message("xs_hotfix", mapOf("userId" to "u2"))
        await { dart.received.any { it.second.toString().contains("install=patch 1") } }
        // The first request the server saw must carry Dart's extra; the first argument is only the
        // failure message, showing that request.
        assertTrue(routes.received[0], routes.received[0].contains("\"extra\":{\"userId\":\"u2\"}"))
        val patch = File(HotfixPrefs.getPatchPath(app)!!, "lib/libapp.so")
        assertEquals(Md5Util.fileMd5(patch), HotfixPrefs.getSoMd5(app))
        assertTrue(patch.readBytes().contentEquals(patched))
        assertEquals("1", dart.message("xs_hotfix", "getPatchVersion"))

        // The daemon checks again 5 s after the network comes back.
        Robolectric.buildService(DaemonService::class.java).create()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Fires onAvailable on every registered network callback, as a returning network would.
        // The count of 2 below is the launch's check plus one more from the daemon.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await { routes.received.count { it.startsWith("/api/patch/check") } == 2 }
    }

    @Test
    fun patchWhoseZipMd5DiffersIsNotInstalled() {
        val routes = serve()
        // The server announces an MD5 other than the zip's, so the downloaded zip fails the
        // comparison and nothing is installed.
        routes.announcedMd5 = "0".repeat(32)
        // The asserts straight after startCheck(true) rely on the check and any install finishing
        // before it returns, as the next test's non-empty path also shows.
        PatchChecker.startCheck(true)
        // No patch is shown by an empty path, not by null.
        assertEquals("", HotfixPrefs.getPatchPath(app))
    }

    @Test
    fun statusMinusOneResetsToTheBaseAndKeepsTheVersion() {
        val routes = serve()
        PatchChecker.startCheck(true)
        assertTrue(HotfixPrefs.getPatchPath(app)!!.isNotEmpty())
        routes.status = -1
        PatchChecker.startCheck(true)
        assertEquals("", HotfixPrefs.getPatchPath(app))
        assertEquals("", HotfixPrefs.getSoMd5(app))
        assertEquals("1", HotfixPrefs.getPatchVersion(app))
    }

    @Test
    fun patchForAnotherBaseIsNotAppliedAndTheLogIsUploaded() {
        // The patch is built against bytes other than the device's libapp.so, so applying it must
        // fail.
        val routes = serve(old = "another libapp.so".toByteArray())
        PatchChecker.startCheck(true)
        assertEquals("", HotfixPrefs.getPatchPath(app))
        // This is awaited rather than checked at once, so the log upload may come after startCheck
        // returns; the request must name a logFile.
        await { routes.received.any { it.startsWith("/api/patch/upload") && it.contains("logFile=") } }
    }

    @Test
    fun downloadAnswered404OrCutShortFailsWithNoPath() {
        val server = StandInServer.start().also { servers.add(it) }
        // Declares a fixed length of 100 bytes but writes only 10 and ends the exchange, so the
        // body comes up short; "missing/" has no handler at all.
        server.handle("/cut/") { it.sendResponseHeaders(200, 100); it.responseBody.write(ByteArray(10)); it.responseBody.flush() }
        val got = mutableListOf<String>()
        val listener = object : FileDownloader.DownloadListener {
            override fun onDownloadSuccess(path: String) { got.add(path) }
            override fun onDownloadFailed() { got.add("failed") }
        }
        val dir = Files.createTempDirectory("download").toString()
        // Each failed download returns null and calls onDownloadFailed, never onDownloadSuccess,
        // which the got list then shows in order.
        assertNull(FileDownloader.getInstance()!!.download(server.baseUrl() + "missing/p.zip", dir, "p.zip", listener))
        assertNull(FileDownloader.getInstance()!!.download(server.baseUrl() + "cut/p.zip", dir, "p.zip", listener))
        assertEquals(listOf("failed", "failed"), got)
    }

    @Test
    fun upgradeReportFlagIsClearedOnlyByCode200() {
        val routes = serve()
        HotfixPrefs.setReportUpgradeFlag(app, true)
        // With a 500 reply the report is still sent, as the next assert shows, but the flag stays
        // set.
        routes.replyCode = 500
        UpgradeReporter.reportUpgradeIfNeeded()
        assertTrue(routes.received.last().startsWith("/api/patch/upgrade"))
        assertTrue(HotfixPrefs.getReportUpgradeFlag(app))
        routes.replyCode = 200
        UpgradeReporter.reportUpgradeIfNeeded()
        assertFalse(HotfixPrefs.getReportUpgradeFlag(app))
        assertFalse(UpgradeReporter.isReportPending())
    }
}
