/*
 * Checks the H5 scan bridge under Robolectric. A page call starts XsScanActivity, a bitmap is fed
 * in as the camera frame, and the activity's result is handed back to the page activity so that
 * the page's cb1 callback script can be inspected. A second test denies the camera permission by
 * answering the system permission request with a denial. PageWebView.got is a shared list that
 * grows across calls, so each test picks its answer from it by the callback prefix.
 */
package com.ixmeto.scan.api

import android.Manifest
import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import app.jsapi.H5Page
import app.jsapi.H5Page.Companion.grant
import app.main.PageWebView
import com.king.mlkit.vision.camera.BaseCameraScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileInputStream
import java.time.Duration

/** An H5 page's XSScanApi.scan opens the web-side scan screen and gets the decoded code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class ScanApiTest {
    /**
     * Its shadow records the activities the app starts and the permissions it denies.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends the scan call and drains the main looper so the bridge can start the screen. It then
     * builds XsScanActivity from the recorded intent, or returns null if nothing was started.
     */
    private fun scan(page: H5Page): Activity? {
        page.call("XSScanApi.scan", """{"isFlashLight":false,"isPhotoAlbum":true}""", 0)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(XsScanActivity::class.java.name, intent.component!!.className)
        // setup() drives the screen to resumed, and the intent is set again so that screen.intent
        // is the same object later passed to receiveResult.
        return Robolectric.buildActivity(XsScanActivity::class.java, intent).setup().get().also { it.intent = intent }
    }

    @Test
    fun pageScanGetsTheCodeTheCameraSees() {
        val page = H5Page()
        // Both permissions are granted up front so the scan path does not stop at a permission
        // request.
        page.activity.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Marks where this test's entries begin in the shared log, so that earlier entries cannot
        // match.
        val from = PageWebView.got.size
        val screen = scan(page)!!
        // Feeds the PNG from test resources to the camera scan as the frame it sees.
        BaseCameraScan.see(FileInputStream("src/test/resources/scan/one-code.png").use { BitmapFactory.decodeStream(it) })
        // Advancing the looper clock by 250 ms lets the delayed decode and finish work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(screen.isFinishing)
        // Does the step Android would do when the screen closes: the screen's result code and
        // intent are delivered to the page activity.
        shadowOf(page.activity).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // The last cb1 script after the mark carries the answer, which must hold data.result and
        // the success flag.
        val answer = PageWebView.got.drop(from).last { it.startsWith("script window.cb1&&") }
        assertTrue(answer, answer.contains(""""data":{"result":"SF1234567890"},"flag":"success""""))
    }

    @Test
    fun deniedCameraFailsWithoutOpeningTheScreen() {
        val page = H5Page()
        // With the camera denied, the bridge has to ask before it can open anything.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        page.call("XSScanApi.scan", "{}", 0)
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = shadowOf(app).nextStartedActivity
        // The started activity is the system permission prompt, not the scan screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.action)
        // A result of -1 (PackageManager.PERMISSION_DENIED) for the one requested permission.
        shadowOf(page.activity).receiveResult(prompt, Activity.RESULT_OK, prompt.putExtra(
            "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1)))
        shadowOf(Looper.getMainLooper()).idle()
        // With no scan screen opened, the last cb1 script is the failure answer.
        val answer = PageWebView.got.last { it.startsWith("script window.cb1&&") }
        assertTrue(answer, answer.contains("权限获取失败"))
    }
}
