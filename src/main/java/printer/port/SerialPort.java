/*
 * Talks to a printer through a serial device file opened with SerialPortControl at the configured
 * baud rate, and reports progress through a ConnectionCallback posted with TaskDispatcher. connect
 * opens the device and detects the language with readStatus when a callback is set and none is
 * configured. It then marks the port connected and starts a read thread. That thread stores
 * incoming bytes for readStatus and applies XON/XOFF flow control by setting flowPaused, which
 * write checks between 64-byte packets. close stops the thread, closes the streams and device, and
 * clears connected, which also ends a write loop still running.
 */
package printer.port;

import android.os.SystemClock;
import android.util.Log;

import com.gprinter.utils.ByteUtils;
import com.gprinter.utils.ConnectionCallback;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PrinterLanguage;
import com.gprinter.utils.SerialPortControl;
import com.gprinter.utils.TaskDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import printer.config.ConnectionInfo;

public class SerialPort extends AbstractPort {

    private final static String TAG = "";

    /**
     * Created by connect and released by close; it supplies both streams.
     */
    private SerialPortControl serialControl;
    /**
     * Length of the last chunk, written only by the read thread.
     */
    private int readLength = 0;
    private String path;

    /**
     * write sends data in packets of this many bytes, sleeping 10 ms after each.
     */
    private int packetSize = 64;

    /**
     * True from the end of a successful connect until close; write gives up when it turns false.
     */
    private boolean connected = false;

    private int baudRate;

    /**
     * 流控暂停发送
     */
    private boolean flowPaused = false;

    private PrinterLanguage language = null;

    private ConnectionCallback callback;

    private byte[] readBuffer = new byte[128];
    private SerialReadThread readThread = null;
    private final Object lock = new Object();
    /**
     * Bytes received since the last readStatus reset, guarded by lock.
     */
    ByteArrayOutputStream receivedData = new ByteArrayOutputStream();

    private ConnectionInfo config = null;

    /**
     * A null ConnectionInfo leaves path null, so connect fails in the File constructor and reports
     * onFailure from its general catch.
     */
    public SerialPort(ConnectionInfo connectionInfo) {
        if (connectionInfo != null) {
            config = connectionInfo;
            path = connectionInfo.getPath();
            baudRate = connectionInfo.getBaudRate();
            callback = connectionInfo.getCallback();
            language = connectionInfo.getLanguage();
        }
    }

    /**
     * Success is reported here, before connected is set and before the read thread starts.
     */
    private void applyLanguage(PrinterLanguage language) {
        this.language = language;
        // close() drops config, so a connect after it has none to update.
        if (config != null) config.setLanguage(language);
        if (callback != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(config);
                }
            });
        }
    }

    // Probes ESC, then CPCL, then TSC until the printer answers
    private void detectLanguage() throws IOException {
        // Any code other than -1 counts as an answer; each probe waits up to 2000 ms, and all run
        // before the read thread exists, so they use the polling path of readStatus.
        if (readStatus(PrinterLanguage.ESC) == -1) {
            if (readStatus(PrinterLanguage.CPCL) == -1) {
                if (readStatus(PrinterLanguage.TSC) == -1) {
                    notifyConnectFailed();
                } else {
                    applyLanguage(PrinterLanguage.TSC);
                }
            } else {
                applyLanguage(PrinterLanguage.CPCL);
            }
        } else {
            applyLanguage(PrinterLanguage.ESC);
        }
    }

    private void notifyConnectFailed() {
        if (callback != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure();
                }
            });
        }
    }

    /**
     * Synchronized with close, so opening and closing the device do not interleave.
     */
    @Override
    public synchronized boolean connect() {
        try {

            if (callback != null) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnecting();
                    }
                });
            }
            //OS file is not exist
            File deviceFile = new File(path);
            // A missing device file returns false with no onFailure, although onConnecting was
            // already posted.
            if (!deviceFile.exists()) {
                return false;
            }
            serialControl = new SerialPortControl(deviceFile, baudRate, 0);
            inputStream = serialControl.getInputStream();
            outputStream = serialControl.getOutputStream();
            // This failure also returns false without onFailure.
            if (inputStream == null || outputStream == null) {
                return false;
            }
            // Without a callback no detection runs, and language keeps the configured value,
            // possibly null.
            if (callback != null) {
                if (language == null) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDetectingLanguage();
                        }
                    });
                    detectLanguage();
                    // No probe answered: the failure is already reported, so the port closes again.
                    if (language == null) {
                        close();
                        return false;
                    }
                } else {
                    applyLanguage(language);

                }
            }
            // Set only when connect is about to return true, just before the read thread starts.
            connected = true;
            readThread = new SerialReadThread();
            readThread.start();
            return true;
        } catch (IOException e) {
            notifyConnectFailed();
            return false;
        } catch (Exception e) {
            notifyConnectFailed();
            Log.e(TAG, "OS File error" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true only when every packet was written. For 150 bytes the packets are 64, 64 and 22
     * bytes, each followed by a 10 ms sleep. Unlike the Ethernet port, it leaves the caller's
     * Vector as it is and posts no onDisconnect on failure.
     */
    @Override
    public boolean write(Vector<Byte> data) throws IOException {
        final List<byte[]> list = ByteUtils.split(ByteUtils.toByteArray(data), packetSize);
        int sent = 0;
        try {
            while (sent < list.size()) {
                // While the printer's XOFF is in effect, the loop sleeps a second at a time
                // without advancing and resumes once the read thread sees XON; this wait has no
                // time limit.
                if (flowPaused) {
                    Thread.sleep(1000);
                    Log.e(TAG, "Waiting to send..");
                } else {
                    outputStream.write(list.get(sent), 0, list.get(sent).length);
                    outputStream.flush();
                    sent++;
                    Thread.sleep(10);
                }

                // Checked after each pass, so a close during a transfer stops it after the current
                // packet or pause, and write then returns false.
                if (!connected) {
                    Log.e(TAG, "Interrupt transmission");
                    break;
                }
            }

        } catch (InterruptedException e) {
            // An interrupt ends the transfer early without being rethrown, so the caller sees
            // false.
            e.printStackTrace();

        } catch (Throwable e) {
            // Other failures reach the caller only while packets remain unsent.
            if (sent != list.size()) {
                list.clear();
                throw e;
            }
        }
        if (sent != list.size()) {
            list.clear();
            return false;
        } else {
            list.clear();
            Log.e(TAG, "send success");
            return true;
        }

    }

    @Override
    public PrinterLanguage getLanguage() {
        return language;
    }

    /**
     * Works like the Ethernet readStatus, except that it writes the probe straight to the output
     * stream without synchronizing on the port, and its ESC and CPCL decoding adds -5 for a 0x13
     * byte.
     */
    @Override
    public int readStatus(PrinterLanguage language) throws IOException {
        if (language == null) {
            return -1;
        }
        if (outputStream == null || inputStream == null) {
            throw new IOException("Please connect the printer first");
        }
        // Clears stale bytes, including earlier XON/XOFF bytes, so they are not read as the reply.
        synchronized (lock) {
            if (receivedData != null)
                if (receivedData.size() > 0)
                    receivedData.reset();
        }
        byte[] command = null;
        switch (language) {
            case ESC:
                command = new byte[]{};
                outputStream.write(command);
                break;
            case TSC:
                command = new byte[]{};
                outputStream.write(command);
                break;
            case CPCL:
                command = new byte[]{};
                outputStream.write(command);
                break;
            default:
                break;
        }

        int mReadLength = 0;

        long startTime = SystemClock.uptimeMillis();
        // The 2000 ms deadline uses uptimeMillis, which wall-clock changes do not move.
        long timeout = startTime + 2000;
        byte[] realVal = null;
        // Polling path, used during detection in connect before the read thread starts: it checks
        // every 100 ms and stops after the first successful read.
        if (readThread == null) {
            int available = 0;
            do {
                available = inputStream.available();
                if (available > 0) {
                    if (realVal == null) {
                        realVal = new byte[inputStream.available()];
                    }
                    mReadLength = inputStream.read(realVal);
                }
                if (mReadLength > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            } while (timeout > SystemClock.uptimeMillis());
        } else {
            // Waits in slices of up to 500 ms until data is present or the deadline passes; the
            // read thread's notifyAll can end a slice early.
            synchronized (lock) {
                while (receivedData.size() == 0 && timeout > SystemClock.uptimeMillis()) {
                    try {
                        lock.wait(500);//最多阻塞500ms，
                    } catch (InterruptedException ignored) {
                    }
                }

                if (receivedData != null && receivedData.size() > 0) {
                    mReadLength = receivedData.size();
                    realVal = receivedData.toByteArray();
                }
            }
            if (realVal != null) {
                LogUtils.print("model length" + mReadLength + "\thex:\t" + HexUtils.toHexString(realVal));

            }
        }
        if (mReadLength > 0) {
            // Map the first status byte to a status code for the given language
            switch (language) {
                case ESC:
                    // First match wins: 0x24 yields -2, while 0x13 passes all three bit tests and
                    // reaches the exact check, yielding -5. 0x13 is the same byte the read thread
                    // treats as XOFF.
                    if (realVal[0] == 0x12) {
                        return 0;
                    } else if ((realVal[0] & 0x20) > 0) {
                        return -2;
                    } else if ((realVal[0] & 0x04) > 0) {
                        return -3;
                    } else if ((realVal[0] & 0x40) > 0) {
                        return -4;
                    } else if (realVal[0] == 0x13) {
                        //暂停打印
                        return -5;
                    }
                    break;
                case TSC:
                    // 0x06 misses 0x20, matches 0x04 and yields -2; only 0x00 means 0.
                    if (realVal[0] == 0x00) {
                        return 0;
                    } else if ((realVal[0] & 0x20) > 0) {
                        return 1;
                    } else if ((realVal[0] & 0x04) > 0) {
                        return -2;
                    } else if ((realVal[0] & 0x01) > 0) {
                        return -3;
                    } else if ((realVal[0] & 0x80) > 0) {
                        return -4;
                    } else if (realVal[0] == 0x13) {
                        return -5;
                    } else if ((realVal[0] & 0x03) > 0) {
                        return -6;
                    } else if ((realVal[0] & 0x05) > 0) {
                        return -7;
                    } else if ((realVal[0] & 0x08) > 0) {
                        return -8;
                    } else if ((realVal[0] & 0x09) > 0) {
                        return -9;
                    } else if ((realVal[0] & 0x0a) > 0) {
                        return -10;
                    } else if ((realVal[0] & 0x0b) > 0) {
                        return -11;
                    } else if ((realVal[0] & 0x0c) > 0) {
                        return -12;
                    } else if ((realVal[0] & 0x0d) > 0) {
                        return -13;
                    } else if ((realVal[0] & 0x10) > 0) {
                        return -14;
                    } else if ((realVal[0] & 0x02) > 0) {
                        return -15;
                    }
                    break;
                case CPCL:
                    // Every odd byte yields 1 before the exact values 2, 4 and 6 are compared.
                    if (realVal[0] == 0x00) {
                        return 0;
                    } else if ((realVal[0] & 1) > 0) {
                        return 1;
                    } else if (realVal[0] == 2) {
                        return -2;
                    } else if (realVal[0] == 4) {
                        return -3;
                    } else if (realVal[0] == 6) {
                        return -4;
                    } else if (realVal[0] == 0x13) {
                        //暂停打印
                        return -5;

                    }
                    break;
                default:
                    break;
            }
            // Bytes matching no test come back unsigned, 0 to 255.
            return realVal[0] & 0xFF;
        } else {
            return -1;
        }

    }

    @Override
    public synchronized boolean close() {
        try {
            // With language cleared, a later connect with a callback runs detection again.
            config = null;
            language = null;
            // cancel takes effect at the thread's next loop check, after its current read returns.
            if (readThread != null) {
                readThread.cancel();
                readThread.interrupt();
                readThread = null;
            }
            if (receivedData != null) {
                receivedData.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (serialControl != null) {
                serialControl.close();
                serialControl = null;
            }
            // Cleared last, so a write loop still running sees it and stops.
            connected = false;
        } catch (IOException e) {
            Log.e(TAG, "Close the steam or serial port error!", e);
            return false;
        }
        return true;
    }


    /**
     * Reads the device stream for the life of the connection, tracks flow control, stores each
     * chunk for readStatus and posts a copy to onReceive.
     */
    class SerialReadThread extends Thread {

        private boolean running = true;

        public void cancel() {
            this.running = false;
        }

        @Override
        public void run() {
            try {
                while (this.running) {
                    readLength = inputStream.read(readBuffer);
                    if (readLength > 0) {
                        synchronized (lock) {

                            // XOFF (0x13) pauses sending, XON (0x11) resumes it
                            for (int i = 0; i < readLength; i++) {
                                // Only the first XON or XOFF in a chunk counts: for bytes 0x41,
                                // 0x11, 0x13 the loop stops at 0x11, so flowPaused becomes false
                                // and the later 0x13 is ignored; a chunk with neither leaves the
                                // flag unchanged.
                                if (readBuffer[i] == 0x13) {
                                    flowPaused = true;
                                    break;
                                } else if (readBuffer[i] == 0x11) {
                                    flowPaused = false;
                                    break;
                                }
                            }


                            // Flow-control bytes stay in the stored and posted data; the copy is
                            // needed because the next read reuses readBuffer.
                            final byte[] data = ByteUtils.copyOfRange(readBuffer, 0, readLength);
                            receivedData.write(data);
                            // wake up readStatus waiting for a reply
                            lock.notifyAll();

                            Thread.sleep(10);

                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onReceive(data);
                                    }
                                }
                            });
                        }
                    }


                }
            } catch (Exception e) {
                // Any exception ends the thread and posts onDisconnect, and flowPaused keeps its
                // last value.
                if (callback != null) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDisconnect();
                        }
                    });
                }
            }
        }

    }

}
