/*
 * Connects to a Bluetooth printer by MAC address over an RFCOMM socket and exchanges raw bytes
 * with it. connect opens the socket, takes its streams and starts BluetoothReadThread, which
 * copies every incoming chunk into receivedData and forwards it to the ConnectionCallback.
 * readStatus clears receivedData, sends a status query, waits on lock until the reader thread
 * notifies it, and then maps the first byte received. Callback events are posted through
 * TaskDispatcher, and only when a callback was supplied. close stops the reader before closing the
 * socket, so a deliberate close is not reported as a disconnect.
 */
package printer.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.gprinter.utils.ByteUtils;
import com.gprinter.utils.ConnectionCallback;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PrinterLanguage;
import com.gprinter.utils.TaskDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import printer.config.ConnectionInfo;

/**
 * A Bluetooth printer over the serial port profile (SPP), reached by its MAC address.
 */
public class BluetoothPort extends AbstractPort {

    private final static String TAG = "BluetoothPort";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket = null;
    private String macAddress;
    private PrinterLanguage language = null;
    private ConnectionCallback callback = null;
    private BluetoothReadThread readThread = null;
    /**
     * Guards receivedData, which the reader thread fills while readStatus clears and reads it. Its
     * notifyAll wakes the status wait.
     */
    private final Object lock = new Object();
    ByteArrayOutputStream receivedData = new ByteArrayOutputStream();

    private ConnectionInfo config;

    public BluetoothPort(ConnectionInfo connectionInfo) {
        // A null ConnectionInfo leaves the address, callback and language null. Nothing is then
        // reported, and readStatus returns -1 because the language is null.
        if (connectionInfo != null) {
            config = connectionInfo;
            macAddress = connectionInfo.getMacAddress();
            callback = connectionInfo.getCallback();
            language = connectionInfo.getLanguage();
        }
    }

    private void post(Runnable runnable) {
        // Each posted Runnable dereferences callback, so skipping the post when it is null keeps
        // those runnables from throwing.
        if (callback != null) {
            TaskDispatcher.post(runnable);
        }
    }

    @Override
    public boolean connect() {
        // onConnecting is posted before the blocking connect, so it arrives even when connecting
        // fails.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnecting();
            }
        });
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // The reader starts before onSuccess is posted, so data that arrives right after
            // connecting is already captured.
            readThread = new BluetoothReadThread();
            readThread.start();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(config);
                }
            });
            return true;
        } catch (IOException | RuntimeException e) {
            // 地址无效、没有蓝牙权限或连接失败
            Log.e(TAG, "connect " + macAddress + " failed: " + e);
            // Clearing socket makes write return false until a later connect succeeds.
            socket = null;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure();
                }
            });
            return false;
        }
    }

    @Override
    public boolean write(Vector<Byte> data) throws IOException {
        try {
            // Writing before connect, or with an empty vector, returns false instead of throwing.
            if (socket == null || outputStream == null || data.size() == 0) {
                return false;
            }
            outputStream.write(ByteUtils.toByteArray(data));
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write error!", e);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onDisconnect();
                }
            });
            // After onDisconnect is posted the exception is rethrown, so the caller sees the
            // failure as well.
            throw e;
        } finally {
            // The finally block empties the caller's vector on every path: success, the false
            // return and a failed write.
            data.clear();
        }
    }

    @Override
    public PrinterLanguage getLanguage() {
        return language;
    }

    /**
     * Asks the printer for its status (ESC/POS: DLE EOT 2, TSC: ESC ! ?, CPCL: ESC h) and maps the
     * byte it answers within 2 s as the other ports do; -1 when it does not answer.
     */
    @Override
    public int readStatus(PrinterLanguage language) throws IOException {
        if (language == null) {
            return -1;
        }
        if (outputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        byte[] realVal;
        synchronized (lock) {
            // Old bytes are cleared first so that only bytes arriving after this point count. Any
            // bytes the printer sends during the wait, whether a reply or not, end it.
            receivedData.reset();
            switch (language) {
                case ESC:
                    outputStream.write(new byte[]{0x10, 0x04, 0x02});
                    break;
                case TSC:
                    outputStream.write(new byte[]{0x1B, 0x21, 0x3F});
                    break;
                case CPCL:
                    outputStream.write(new byte[]{0x1B, 0x68});
                    // For any other language nothing is sent, so the wait normally runs the full
                    // 2000 ms and returns -1.
                    break;
            }
            outputStream.flush();
            long timeout = System.currentTimeMillis() + 2000;
            while (receivedData.size() == 0 && timeout > System.currentTimeMillis()) {
                try {
                    // wait releases lock, which lets the reader thread append data and call
                    // notifyAll. The 100 ms slices recheck the deadline, and an interrupt is
                    // ignored.
                    lock.wait(100);
                } catch (InterruptedException ignored) {
                }
            }
            if (receivedData.size() == 0) {
                return -1;
            }
            realVal = receivedData.toByteArray();
        }
        LogUtils.print("status hex:\t" + HexUtils.toHexString(realVal));
        // Only the first byte counts, and it is sign-extended, so 0x80 becomes -128. Masks such as
        // b & 0x80 still test the low 8 bits correctly.
        int b = realVal[0];
        switch (language) {
            case ESC:
                // The checks run in order and the first match wins. For ESC, 0x24 has bit 0x20 set
                // and returns -2 before bit 0x04 is ever tested.
                if (b == 0x12) return 0;
                if ((b & 0x20) > 0) return -2;
                if ((b & 0x04) > 0) return -3;
                if ((b & 0x40) > 0) return -4;
                break;
            case TSC:
                if (b == 0x00) return 0;
                if ((b & 0x20) > 0) return 1;
                if ((b & 0x04) > 0) return -2;
                if ((b & 0x01) > 0) return -3;
                if ((b & 0x80) > 0) return -4;
                if ((b & 0x02) > 0) return -5;
                if ((b & 0x08) > 0) return -8;
                if ((b & 0x10) > 0) return -14;
                break;
            case CPCL:
                if (b == 0x00) return 0;
                if ((b & 1) > 0) return 1;
                // CPCL compares whole values after the bit-1 test, so 2 gives -2, but 3 already
                // matched bit 1 and gave 1.
                if (b == 2) return -2;
                if (b == 4) return -3;
                if (b == 6) return -4;
                break;
        }
        // A byte that no rule matches is returned unsigned. An ESC reply of 0x80 sets none of
        // 0x20, 0x04 or 0x40 and returns 128.
        return b & 0xFF;
    }

    @Override
    public synchronized boolean close() {
        try {
            if (readThread != null) {
                // The reader is cancelled before the socket closes. When the close makes its
                // blocking read fail, it sees running as false and posts no onDisconnect.
                readThread.cancel();
                readThread = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            // Clearing the streams makes later readStatus calls throw and write calls return false
            // until connect runs again.
            inputStream = null;
            outputStream = null;
        } catch (IOException e) {
            // If socket.close throws, the socket and streams keep their old values and false is
            // returned.
            Log.e(TAG, "Close port error!", e);
            return false;
        }
        return true;
    }

    class BluetoothReadThread extends Thread {

        private volatile boolean running = true;

        public void cancel() {
            this.running = false;
        }

        @Override
        public void run() {
            // The buffer is reused for every read, which is why each chunk is copied before it is
            // handed to another thread.
            byte[] readBuffer = new byte[128];
            try {
                while (running) {
                    int readLength = inputStream.read(readBuffer);
                    // read returns -1 when the stream ends, which leaves the loop the same way an
                    // error does.
                    if (readLength < 0) {
                        break;
                    }
                    if (readLength > 0) {
                        final byte[] data = ByteUtils.copyOfRange(readBuffer, 0, readLength);
                        synchronized (lock) {
                            receivedData.write(data);
                            lock.notifyAll();
                        }
                        // Every chunk also goes to onReceive, including replies to status queries.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onReceive(data);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            }
            // 连接断开（不是由 close() 关闭的）
            if (running) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnect();
                    }
                });
            }
        }
    }
}
