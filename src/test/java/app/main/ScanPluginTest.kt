/*
 * Exercises the scan plugin's channels through the launcher's engine. The screens the plugin
 * starts are built from their intents, and the camera is shown PNG files from
 * src/test/resources/scan through BaseCameraScan.see. Each finished screen's result is handed back
 * to the launcher, which lets the pending Dart call reply. Native graphics mode decodes and draws
 * real bitmaps, and ShadowMediaImages decodes album picks from the served file. Replies that
 * arrive after invoke stops waiting are read from dart.received as text of the form late reply to
 * <method>: <kind>: <value>. Every controller is kept so that closeCameras tears screens down
 * newest first.
 */
package app.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.king.mlkit.vision.camera.BaseCameraScan
import io.flutter.plugin.platform.PlatformView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.FileInputStream
import java.time.Duration

/** hanzoscanplugin through the launcher's engine: scan screens, pick screen, platform view, album, QR code, permission. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMediaImages::class])
class ScanPluginTest {
    // The printer plugin asks for Bluetooth at start; a prompt still open would cut the scan prompt short.
    private val app = RuntimeEnvironment.getApplication()
        .also { shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) }
    /**
     * The launcher is built at construction and is always the first controller.
     */
    private val controllers = mutableListOf<ActivityController<*>>(Robolectric.buildActivity(MainActivity::class.java).setup())
    private val launcher = controllers[0].get() as MainActivity
    private val dart = Dart(launcher.flutterEngine!!)
    /**
     * Set only by the platform view test, and disposed after each test.
     */
    private var view: PlatformView? = null
    /**
     * The intent each opened screen was started with. It is needed to route that screen's result
     * back to the launcher.
     */
    private val started = mutableMapOf<Activity, Intent>()

    @After
    fun closeCameras() {
        // The platform view is disposed first, then the activities are torn down in reverse, so
        // the screens go before the launcher that started them.
        view?.dispose()
        controllers.reversed().forEach { it.pause().stop().destroy() }
    }

    /**
     * Waits only 50 ms, because the reply comes once the screen closes. uiStyle 1 opens the scan
     * screen and 2 the pick screen, as the tests use them.
     */
    private fun scan(uiStyle: Int, barcode: Boolean = true, qr: Boolean = true) =
        dart.invoke("hanzoscanplugin", "scan", mapOf("isFlashLight" to true, "isPhotoAlbum" to true,
            "isBarcode" to barcode, "isQrCode" to qr, "uiStyle" to uiStyle), 50)

    /** Opens the activity the app started, as Android would. */
    private fun open(): Activity {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        controllers.add(c)
        return c.get().also { started[it] = intent }
    }

    /** The finished screen's result goes back to the launcher. */
    private fun close(a: Activity) {
        // The screen must have finished itself before its result is sent back.
        assertTrue(a.isFinishing)
        shadowOf(launcher).receiveResult(started[a], shadowOf(a).resultCode, shadowOf(a).resultIntent)
    }

    /**
     * The file is decoded and shown to the camera pipeline, and the stream is closed once it is
     * decoded.
     */
    private fun camera(image: String) = BaseCameraScan.see(FileInputStream("src/test/resources/scan/$image.png").use { BitmapFactory.decodeStream(it) })

    /**
     * Advances the main looper's clock by ms and runs whatever falls due. With 0 it runs only what
     * is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Another call while one waits: it gets its own reply and leaves the waiting one its own. */
    private fun meanwhile() = assertEquals("success", dart.invoke("hanzoscanplugin", "getQrCode", mapOf("code" to "SF1")).kind)

    /**
     * The text of the newest late reply to the method, or null when none came.
     */
    private fun late(method: String) = dart.received.map { it.second.toString() }.lastOrNull { it.startsWith("late reply to $method") }

    private fun tap(v: View, x: Float, y: Float) {
        // A down and an up at the same point make a tap. The idle lets the click handlers run.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    /** The user answers the system's permission prompt. */
    private fun answerPermission(grant: Boolean, rationale: Boolean) {
        val prompt = shadowOf(app).nextStartedActivity
        val names = arrayOf(Manifest.permission.CAMERA)
        // The app's granted state and the rationale flag are set before the result arrives. With
        // both, the plugin can tell a denial it may ask about again from one it may not.
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(names[0], rationale)
        // Result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, one result for the one name.
        shadowOf(launcher).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (grant) 0 else -1)))
        idle()
    }

    @Test
    fun scanScreenRepliesWithTheOneCodeItSees() {
        assertEquals("pending", scan(1).kind)
        val screen = open()
        // A call made while scan waits must get its own reply and leave the scan reply to the
        // screen.
        meanwhile()
        camera("one-code")
        // 250 ms of looper time lets the frame be decoded and the screen finish with the one code.
        idle(250)
        close(screen)
        assertEquals("late reply to scan: success: SF1234567890", late("scan"))
    }

    @Test
    fun severalCodesWaitForATapOnOne() {
        scan(1)
        val screen = open()
        camera("two-codes")
        // With two codes in view the screen stays open and shows the hint instead of choosing.
        idle(500)
        assertFalse(screen.isFinishing)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_hint).visibility)
        // A tap at (160, 140) on the screen chooses the code whose reply is PKG-1001.
        tap(screen.window.decorView, 160f, 140f)
        close(screen)
        assertEquals("late reply to scan: success: PKG-1001", late("scan"))
    }

    @Test
    fun scanReadsOnlyTheFormatsAsked() {
        // A QR-only screen ignores the barcode image and finishes only on the QR image.
        scan(1, barcode = false, qr = true)
        val qrOnly = open()
        camera("barcode")
        idle(500)
        assertFalse(qrOnly.isFinishing)
        camera("one-code")
        idle(500)
        close(qrOnly)
        assertEquals("late reply to scan: success: SF1234567890", late("scan"))

        // A barcode-only screen ignores the QR image and finishes on the barcode.
        scan(1, barcode = true, qr = false)
        val barcodeOnly = open()
        camera("one-code")
        idle(500)
        assertFalse(barcodeOnly.isFinishing)
        camera("barcode")
        idle(500)
        close(barcodeOnly)
        assertEquals("late reply to scan: success: YT9876543210", late("scan"))
    }

    @Test
    fun albumPickDecodesTheImageAndAFailureShowsAToastAndRepliesEmpty() {
        // The first image decodes. The blank one replies success with an empty string and shows
        // the failure toast.
        for (image in listOf("one-code", "blank")) {
            assertEquals("pending", dart.invoke("hanzoscanplugin", "scanPhotoAlbum", null, 50).kind)
            val picker = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_PICK, picker.action)
            meanwhile()
            val uri = Uri.parse("content://media/external/images/media/$image")
            // The picked content URI is served from the resource file, and ShadowMediaImages
            // decodes it.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream("src/test/resources/scan/$image.png") }
            shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
            idle()
        }
        assertEquals(listOf("late reply to scanPhotoAlbum: success: SF1234567890", "late reply to scanPhotoAlbum: success: "),
            dart.received.map { it.second.toString() }.filter { it.startsWith("late reply") })
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getQrCodeReturnsAnImageOfTheCode() {
        // A size of 300.0 gives a bitmap 300 px wide. Its pixels are decoded with ZXing, and the
        // code text must come back unchanged.
        val reply = dart.invoke("hanzoscanplugin", "getQrCode", mapOf("code" to "SF1234567890", "size" to 300.0))
        val bytes = reply.value as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(300, bitmap.width)
        val pixels = IntArray(300 * 300).also { bitmap.getPixels(it, 0, 300, 0, 0, 300, 300) }
        val text = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 300, pixels)))).text
        assertEquals("SF1234567890", text)
        // An empty code replies with an error.
        assertEquals("error", dart.invoke("hanzoscanplugin", "getQrCode", mapOf("code" to ""), 50).kind)
    }

    @Test
    fun permissionRequestAnswersGrantedDeniedAndDeniedForGood() {
        val channel = "hanzoscanplugin"
        assertEquals("pending", dart.invoke(channel, "requestScanPermission", null, 50).kind)
        meanwhile()
        answerPermission(grant = false, rationale = true)
        dart.invoke(channel, "requestScanPermission", null, 50)
        answerPermission(grant = false, rationale = false)
        dart.invoke(channel, "requestScanPermission", null, 50)
        answerPermission(grant = true, rationale = false)
        assertEquals(listOf("-1", "-2", "0"), dart.received.map { it.second.toString() }
            .filter { it.startsWith("late reply") }.map { it.substringAfter("success: ") })
        assertEquals(Dart.Reply("success", 1), dart.invoke(channel, "requestScanPermission"))
    }

    @Test
    fun platformViewSendsCodesToDartAndPausesWhenToldTo() {
        // The camera is granted up front, so the platform view starts scanning without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The view covers a 320 by 470 widget at the origin with a pixel ratio of 1, and is added
        // over the launcher's content so touches reach it.
        view = launcher.flutterEngine!!.platformViewRegistry.createView(launcher, "hanzoscanplugin/scanview", 1,
            mapOf("leftMargin" to 0.0, "topMargin" to 0.0, "devicePixelRatio" to 1.0, "widgetWidth" to 320.0, "widgetHeight" to 470.0))
        launcher.addContentView(view!!.view, android.view.ViewGroup.LayoutParams(-1, -1))
        // listen opens the event stream on which scanned codes are sent to Dart.
        dart.invoke("com.ixmeto.scan.callback", "listen")
        camera("one-code")
        idle(250)
        // After the first code, continueScan resumes scanning. The two-code image then waits for a
        // tap, and the tap at (160, 360) sends PKG-1002.
        dart.invoke("com.ixmeto.scan.methodInvoke", "continueScan", null, 50)
        camera("two-codes")
        idle(250)
        tap(launcher.window.decorView, 160f, 360f)
        dart.invoke("com.ixmeto.scan.methodInvoke", "continueScan", null, 50)
        // pauseScan replies success, and the barcode shown afterwards sends no event. An unknown
        // method is notImplemented.
        assertEquals(Dart.Reply("success"), dart.invoke("com.ixmeto.scan.methodInvoke", "pauseScan", null, 50))
        assertEquals("notImplemented", dart.invoke("com.ixmeto.scan.methodInvoke", "nope", null, 50).kind)
        camera("barcode")
        idle(250)
        // Exactly two events arrive, in the order the codes were chosen.
        assertEquals(listOf("event: SF1234567890", "event: PKG-1002"),
            dart.received.filter { it.first == "com.ixmeto.scan.callback" }.map { it.second.toString() })
    }

    @Test
    fun pickScreenSendsEachCodeAddsDartsRowAndConfirmReturnsTheList() {
        // scan(2) opens the pick screen, which sends each code it sees as a message on
        // xs_scan_channel instead of closing.
        scan(2)
        val screen = open()
        camera("one-code")
        idle()
        assertEquals("xs_scan_channel" to "SF1234567890", dart.received.last())
        // Dart answers with a JSON row, and the screen adds that row to its list.
        dart.message("xs_scan_channel", """{"directorName":"张三","storeAddress":"深圳南山店","packageNo":"3"}""", 50)
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the RecyclerView creates its child views. Without this,
        // getChildAt would find no child.
        rows.measure(0, 0); rows.layout(0, 0, 320, 400)
        assertEquals(2, rows.adapter!!.itemCount)
        // Row 1 is Dart's row, and its package text is built from packageNo 3.
        assertEquals("第 3 个精品包裹", rows.getChildAt(1).findViewById<TextView>(R.id.tvPackageNo).text.toString())
        screen.findViewById<View>(R.id.tvConfirm).performClick()
        close(screen)
        // Confirm closes the screen, and the reply is the list of rows Dart sent, as PickItem
        // values.
        assertEquals("late reply to scan: success: [PickItem(directorName=张三, storeAddress=深圳南山店, packageNo=3)]", late("scan"))
    }
}
