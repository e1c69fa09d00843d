/*
 * Drives the printer plugin's two method channels, one taking TSC label commands and one taking
 * ESC/POS receipt commands, through the launcher's Flutter engine against a paired
 * BluetoothPrinter, and compares the exact bytes the printer receives. Each test gets a fresh
 * launcher and Dart helper from setUp. Replies that arrive after dart.invoke has stopped waiting
 * are collected in late, and pick and held take them out in arrival order. tearDown closes
 * PrinterManager before it stops the printer.
 */
package app.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.ListView
import com.ixmeto.xs_gprinter_tsc.core.BlueToothDeviceActivity
import com.ixmeto.xs_gprinter_tsc.core.PrinterManager
import com.ixmeto.xs_gprinter_tsc.core.R
import com.ixmeto.xs_gprinter_tsc.core.TaskExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class GprinterPluginTest {
    /**
     * The two channel names share one mac, so both channels reach the same paired printer, and a
     * connection made on one can be checked from the other.
     */
    private val tsc = "xs_gprinter_tsc.ble.tsc"
    private val esc = "xs_gprinter_tsc.ble.esc"
    /**
     * The address the BluetoothPrinter is paired under and the macAddress that every successful
     * connect or status reply is expected to carry.
     */
    private val mac = "DC:0D:30:11:22:33"
    private lateinit var printer: BluetoothPrinter
    private lateinit var launcher: MainActivity
    private lateinit var dart: Dart
    /**
     * Values of replies that came back after dart.invoke stopped waiting, oldest first. The
     * listener ignores channel and method, so late replies from both channels land here, and pick
     * and held each expect exactly one.
     */
    private val late = mutableListOf<Any?>()

    @Before
    fun setUp() {
        // Bluetooth permissions are granted before the launcher is built, so the app starts
        // already holding them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // pair() returns the printer so the test can keep it, read what it received with take()
        // and set its tscStatus and escStatus bytes.
        printer = BluetoothPrinter(mac, "GP-3120TU").pair()
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(launcher.flutterEngine!!)
        dart.onLateReply = { _, _, reply -> late.add(reply.value) }
    }

    @After
    fun tearDown() {
        // The plugin's connection is closed first, then the paired printer is stopped.
        PrinterManager.close()
        printer.stop()
    }

    /**
     * The expected connect reply. A plain connect with an address replies with name "", and a
     * printer chosen in the picker replies with its paired name, as the asserts show.
     */
    private fun status(ok: Boolean, name: String) = mapOf("status" to ok, "macAddress" to mac, "name" to name)

    /**
     * ISO_8859_1 maps each byte to one char from 0 to 255, so control bytes and text can be
     * compared byte for byte as a String. printerStatusDecidesWhetherTheJobIsSent relies on each
     * take returning only what arrived since the previous take.
     */
    private fun printed() = String(printer.take(), Charsets.ISO_8859_1)

    /** Starts the device picker on a channel, taps the paired printer and waits for the connect reply. */
    private fun pick(channel: String): Any? {
        // After 100 ms the call must still be open, because it only replies once the picker screen
        // answers.
        assertEquals("pending", dart.invoke(channel, "selectAndConnectBlueTooth", waitMs = 100).kind)
        // The picker intent the plugin started. The same intent is handed back with the result, so
        // the launcher can match the answer to its request.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Dart asks meanwhile; the picked printer's reply still goes to selectAndConnectBlueTooth.
        assertEquals(false, dart.invoke(channel, "isConnected").value)
        // The picker is built from that intent, as Android would launch it. Item 0 of its paired
        // list is the one printer paired in setUp.
        val picker = Robolectric.buildActivity(BlueToothDeviceActivity::class.java, intent).setup().get()
        picker.findViewById<ListView>(R.id.lv_paired_devices).performItemClick(null, 0, 0)
        // The picker's own result code and data go back to the launcher, and this completes the
        // waiting selectAndConnectBlueTooth call.
        shadowOf(launcher).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Waits up to 3000 ms for the late reply. If none arrives, removeAt(0) throws on the empty
        // list.
        Dart.await(3000) { late.isNotEmpty() }
        return late.removeAt(0)
    }

    /** Holds the printer thread while Dart makes another call, then waits for the held call's reply. */
    private fun held(channel: String, method: String, args: Any?, meanwhile: String): Any? {
        // The latch keeps the executor task blocked until countDown, so whatever the plugin queues
        // behind it cannot reply yet.
        val gate = CountDownLatch(1)
        TaskExecutor.getInstance().execute { gate.await() }
        // The held call must still be pending after 50 ms, which shows that it is queued behind
        // the blocked task.
        assertEquals("pending", dart.invoke(channel, method, args, 50).kind)
        // The other call is made while the held one waits. Its reply must not take the held call's
        // reply, and the map is passed whichever method is named.
        dart.invoke(channel, meanwhile, mapOf("leftText" to "a", "rightText" to "b"))
        // The gate opens only after the other call has returned, so the held call's late reply is
        // the only one expected.
        gate.countDown()
        Dart.await(3000) { late.isNotEmpty() }
        return late.removeAt(0)
    }

    @Test
    fun labelGoesToThePrinterAsTsc() {
        dart.invoke(tsc, "init")
        assertEquals(status(true, ""), dart.invoke(tsc, "connect", mapOf("macAddress" to mac)).value)
        dart.invoke(tsc, "addSize", mapOf("width" to 60, "height" to 40))
        dart.invoke(tsc, "addBline", mapOf("bline" to 3))
        dart.invoke(tsc, "addText", mapOf("x" to 8, "y" to 8, "fontType" to "FONT_3", "rotation" to "ROTATION_0",
            "fontMulX" to "MUL_1", "fontMulY" to "MUL_2", "text" to "SF1"))
        dart.invoke(tsc, "addPrint")
        assertEquals(true, dart.invoke(tsc, "print").value)
        assertEquals("SIZE 60 mm,40 mm\r\nBLINE 3 mm,0 mm\r\nTEXT 8,8,\"3\",0,1,2,\"SF1\"\r\nPRINT 1,1\r\n", printed())
        // After disconnect, isConnected on the same channel reports false.
        assertEquals(true, dart.invoke(tsc, "disconnect").value)
        assertEquals(false, dart.invoke(tsc, "isConnected").value)
    }

    @Test
    fun receiptGoesToThePrinterAsEscPos() {
        // The connection comes from the picker, so the reply carries the printer's paired name
        // instead of "".
        assertEquals(status(true, "GP-3120TU"), pick(esc))
        assertEquals(true, dart.invoke(esc, "isConnected").value)
        dart.invoke(esc, "init")
        dart.invoke(esc, "addSelectJustification", mapOf("just" to "CENTER"))
        dart.invoke(esc, "addText", mapOf("text" to "Hi"))
        dart.invoke(esc, "addPrintAndLineFeed")
        dart.invoke(esc, "addCutPaper")
        assertEquals(true, dart.invoke(esc, "print").value)
        // The ESC/POS bytes for justification, text, line feed and cut arrive in the order of the
        // add calls, and nothing else is sent.
        assertEquals("\u001Ba\u0001Hi\n\u001DV\u0001", printed())
    }

    @Test
    fun printerStatusDecidesWhetherTheJobIsSent() {
        dart.invoke(tsc, "init")
        dart.invoke(tsc, "connect", mapOf("macAddress" to mac))
        dart.invoke(tsc, "addCls")
        for ((byte, text) in listOf(0x04 to "打印机缺纸", 0x01 to "打印机开盖", 0x80 to "打印机过热", 0x20 to "打印机正在走纸")) {
            printer.tscStatus = byte
            assertEquals(false, dart.invoke(tsc, "print").value)
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
        // The ESC channel connects while the TSC connection from above is still open, with no
        // disconnect in between.
        dart.invoke(esc, "connect", mapOf("macAddress" to mac))
        dart.invoke(esc, "init")
        dart.invoke(esc, "addPrintAndLineFeed")
        for ((byte, text) in listOf(0x32 to "打印机缺纸", 0x16 to "打印机开盖", 0x52 to "打印机过热")) {
            printer.escStatus = byte
            assertEquals(false, dart.invoke(esc, "print").value)
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
        // None of the refused prints on either channel reached the printer.
        assertEquals("", printed())
        // With escStatus at 0x12 the job goes through, and only the single line feed added above
        // arrives.
        printer.escStatus = 0x12
        assertEquals(true, dart.invoke(esc, "print").value)
        assertEquals("\n", printed())
    }

    @Test
    fun aCallWhileAnotherWaitsOnThePrinterLeavesItItsReply() {
        dart.invoke(tsc, "init")
        assertEquals(status(true, ""), held(tsc, "connect", mapOf("macAddress" to mac), "addCls"))
        assertEquals(true, held(tsc, "isConnected", null, "addCls"))
        assertEquals(true, held(tsc, "print", null, "addCls"))
        assertEquals(status(true, ""), held(esc, "connect", mapOf("macAddress" to mac), "formatTwoData"))
        assertEquals(true, held(esc, "isConnected", null, "formatTwoData"))
        // init and the line feed run unheld, so the held ESC print has a job to send.
        dart.invoke(esc, "init")
        dart.invoke(esc, "addPrintAndLineFeed")
        assertEquals(true, held(esc, "print", null, "formatTwoData"))
    }

    @Test
    fun aPickerAnswerWithoutAnAddressRepliesNull() {
        // The picker is answered with RESULT_OK but an empty Intent, so no address comes back.
        assertEquals("pending", dart.invoke(esc, "selectAndConnectBlueTooth", waitMs = 100).kind)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, Intent())
        Dart.await(1000) { late.isNotEmpty() }
        // Exactly one late reply, and it is null.
        assertEquals(listOf(null), late)
    }

    @Test
    fun thePickedPrinterIsRememberedForBothChannels() {
        // Before anything has been picked, autoConnectLastBlueTooth reports status false with an
        // empty address and name.
        assertEquals(mapOf("status" to false, "macAddress" to "", "name" to ""), dart.invoke(tsc, "autoConnectLastBlueTooth").value)
        assertEquals(status(true, "GP-3120TU"), pick(tsc))
        // The connection picked on the TSC channel is closed. The ESC channel's
        // autoConnectLastBlueTooth then reconnects to the same named printer, so the remembered
        // choice is shared by both channels.
        PrinterManager.close()
        assertEquals(status(true, "GP-3120TU"), dart.invoke(esc, "autoConnectLastBlueTooth").value)
        assertEquals(true, dart.invoke(esc, "isConnected").value)
    }

    @Test
    fun aSecondConnectClosesTheFirstConnection() {
        assertEquals(status(true, ""), dart.invoke(esc, "connect", mapOf("macAddress" to mac)).value)
        // The printer object after the first connect, kept to show that the second connect
        // replaces it.
        val first = PrinterManager.getPrinter()
        assertEquals(status(true, ""), dart.invoke(esc, "connect", mapOf("macAddress" to mac)).value)
        assertNotSame(first, PrinterManager.getPrinter())
        // BluetoothPrinter records every connection made to it. The wait lets the second one
        // appear before the states are checked.
        Dart.await(1000) { printer.connections.size == 2 }
        // The first connection is closed and only the newest stays open.
        assertFalse(printer.connections[0].isConnected)
        assertTrue(printer.connections[1].isConnected)
        assertEquals(true, dart.invoke(esc, "isConnected").value)
        // connect without arguments replies with status false and empty fields, and leaves the
        // channel disconnected.
        assertEquals(mapOf("status" to false, "macAddress" to "", "name" to ""), dart.invoke(esc, "connect").value)
        assertEquals(false, dart.invoke(esc, "isConnected").value)
    }
}
