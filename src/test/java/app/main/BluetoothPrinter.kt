/*
 * Call pair() before the app connects. Its accept thread waits for each connect, records the
 * socket and starts a serve thread for it. serve answers the three status queries at once and
 * appends every other chunk to received, which take() drains. stop() clears running, which ends
 * all loops; every thread is a daemon, so one left running does not keep the JVM alive.
 */
package app.main

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Plays a paired Bluetooth printer (SPP) on Robolectric's Bluetooth shadows: it keeps the socket the
 * app's next connect gets, records the bytes each connection sends, and answers status queries as a
 * printer does (ESC/POS DLE EOT 2, TSC ESC ! ?, CPCL ESC h) with the status byte set here.
 */
class BluetoothPrinter(val address: String, val name: String) {
    /**
     * The byte written back for the ESC/POS status query; tests may change it between prints.
     */
    @Volatile var escStatus = 0x12
    /**
     * The byte written back for the TSC status query.
     */
    @Volatile var tscStatus = 0x00
    /**
     * Volatile so that the loop threads see stop().
     */
    @Volatile private var running = true
    /**
     * Written by the serve threads and drained by take(), so every access holds its lock.
     */
    private val received = ByteArrayOutputStream()
    /** The sockets the app connected, in order. */
    val connections = mutableListOf<BluetoothSocket>()

    fun pair(): BluetoothPrinter {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The device becomes the adapter's only bonded device, with the given name, so a lookup of
        // paired devices finds it.
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        thread(isDaemon = true, name = "printer $name") {
            while (running) {
                // Robolectric hands every connect one shared socket: keep it until the app connects,
                // then let the next connect get a new one.
                val socket = runCatching { device.createRfcommSocketToServiceRecord(SPP) }.getOrNull()
                // If creating a socket fails, it tries again every 20 ms.
                if (socket == null) { Thread.sleep(20); continue }
                // Polls every 5 ms until the app's connect.
                while (running && !socket.isConnected) Thread.sleep(5)
                ShadowBluetoothDevice.reset()
                // Held under the list's lock because the accept thread, not the test thread, adds
                // to it.
                synchronized(connections) { connections.add(socket) }
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    private fun serve(socket: BluetoothSocket) {
        val fromApp = shadowOf(socket).outputStreamSink
        val toApp = shadowOf(socket).inputStreamFeeder
        val buf = ByteArray(4096)
        while (running && socket.isConnected) {
            // Reads only what is already available, so the loop never blocks and still notices a
            // closed socket or stop().
            val n = if (fromApp.available() > 0) fromApp.read(buf) else 0
            if (n <= 0) { Thread.sleep(5); continue }
            // A query is recognised only when it arrives alone as one whole chunk; split or joined
            // bytes are recorded as print data.
            val chunk = buf.copyOf(n)
            when {
                chunk.contentEquals(byteArrayOf(0x10, 0x04, 0x02)) -> toApp.write(escStatus)
                chunk.contentEquals(byteArrayOf(0x1B, 0x21, 0x3F)) -> toApp.write(tscStatus)
                // The CPCL query is always answered with 0.
                chunk.contentEquals(byteArrayOf(0x1B, 0x68)) -> toApp.write(0)
                else -> synchronized(received) { received.write(chunk) }
            }
            toApp.flush()
        }
        toApp.close() // the app's reader sees the connection end
    }

    /** The bytes received since the last call, once the printer has been quiet for a moment. */
    fun take(): ByteArray {
        // Returns once two sizes read 100 ms apart agree, so take() waits at least 100 ms even
        // when nothing arrives.
        var size: Int
        do {
            size = synchronized(received) { received.size() }
            Thread.sleep(100)
        } while (size != synchronized(received) { received.size() })
        // Reset under the same lock, so the next take() sees only newer bytes.
        return synchronized(received) { received.toByteArray().also { received.reset() } }
    }

    fun stop() { running = false }

    companion object {
        /**
         * The service UUID each printer socket is created with.
         */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Bytes as text: printable ASCII as is, CR and LF escaped, others as \xHH. */
        fun show(bytes: ByteArray): String = buildString {
            for (b in bytes) {
                // The mask maps negative bytes into 0..255, so -1 prints as \xFF.
                val c = b.toInt() and 0xFF
                when {
                    c == 0x0D -> append("\\r")
                    c == 0x0A -> append("\\n")
                    // A backslash falls through to the hex form, \x5C, so it cannot be mistaken
                    // for one of the escapes.
                    c in 0x20..0x7E && c != '\\'.code -> append(c.toChar())
                    else -> append("\\x%02X".format(c))
                }
            }
        }
    }
}
