/*
 * Connects to a printer over a TCP socket at the configured IP address and port, and reports
 * progress through a ConnectionCallback posted with TaskDispatcher. connect opens the socket and
 * then probes the printer with readStatus, but only when a callback is set and no language is
 * configured. After that it starts a read thread and a ping thread. The read thread appends each
 * incoming chunk to receivedData under lock and wakes any readStatus call waiting there; before
 * that thread exists, readStatus polls the socket stream itself. close clears config and language,
 * stops both threads and closes the streams and socket.
 */
package printer.port;

import android.os.SystemClock;
import android.util.Log;

import com.gprinter.utils.ByteUtils;
import com.gprinter.utils.ConnectionCallback;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PrinterLanguage;
import com.gprinter.utils.TaskDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import printer.config.ConnectionInfo;

public class EthernetPort extends AbstractPort {

    private final static String TAG = "";
    /**
     * Created anew by each connect and nulled by close; write and writeBytes refuse to send while
     * it is null.
     */
    private Socket socket = null;
    private String ip;
    private int port;
    private boolean connected = false;
    private InetAddress address;
    private SocketAddress socketAddress;
    /**
     * Length of the last chunk, written only by EthernetReadThread.
     */
    int readLength = 0;
    private PrinterLanguage language = null;
    private ConnectionCallback callback = null;
    private PingThread pingThread = null;
    private EthernetReadThread readThread = null;
    /**
     * Reused by the read thread for every read, so each chunk, at most 128 bytes, is copied out
     * before it is stored or posted.
     */
    private byte[] readBuffer = new byte[128];
    /**
     * Guards receivedData and is the monitor that readStatus waits on for a reply from the read
     * thread.
     */
    private final Object lock = new Object();
    /**
     * Bytes received since the last readStatus reset; it grows with every chunk until the next
     * status query clears it.
     */
    ByteArrayOutputStream receivedData = new ByteArrayOutputStream();

    private ConnectionInfo config;

    public EthernetPort(ConnectionInfo connectionInfo) {
        if (connectionInfo != null) {
            config = connectionInfo;
            ip = connectionInfo.getIp();
            port = connectionInfo.getPort();
            callback = connectionInfo.getCallback();
            language = connectionInfo.getLanguage();

        }
    }

    /**
     * Success is reported here rather than at the end of connect, so onSuccess is posted before
     * the read and ping threads start.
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
        // Any result other than -1 counts as an answer, so a printer giving an error code such as
        // -2 to the ESC probe is still taken as ESC. Each probe can wait up to 2000 ms, so a
        // printer that answers none of them holds connect for about six seconds before onFailure
        // is posted.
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

    /**
     * Posts onFailure only; it neither closes the port nor changes any state.
     */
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
     * Returns true once the socket is open and both threads run; every failure returns false and,
     * when a callback is set, posts onFailure after onConnecting.
     */
    @Override
    public boolean connect() {
        try {

            // Posted before any network work, so it arrives even when the host lookup fails.
            if (callback != null) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnecting();
                    }
                });
            }
            socket = new Socket();
            address = Inet4Address.getByName(ip);
            socketAddress = new InetSocketAddress(address, port);
            // Waits at most 10000 ms for the TCP handshake; a timeout arrives as an IOException
            // and is handled by the second catch.
            socket.connect(socketAddress, 10000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Without a callback no detection runs, so language keeps whatever ConnectionInfo
            // supplied, possibly null, and getCommand receives that value.
            if (callback != null) {
                if (language == null) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDetectingLanguage();
                        }
                    });
                    // Runs while readThread is still null, so each readStatus call reads the
                    // socket stream directly instead of waiting on receivedData.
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
            // The threads start only after detection, so probe replies are not consumed by the
            // read thread; from here on readStatus takes its reply from receivedData.
            readThread = new EthernetReadThread();
            readThread.start();
            pingThread = new PingThread();
            pingThread.start();
            return true;
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so this catch must come before the general
            // one or the code would not compile.
            Log.e(TAG, e.getMessage());
            notifyConnectFailed();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            notifyConnectFailed();
            return false;
        }
    }


    /**
     * Returns false without writing when the socket or output stream is missing or data is empty.
     * For a three-element Vector it writes those three bytes, flushes and returns true.
     */
    @Override
    public boolean write(Vector<Byte> data) throws IOException {
        try {
            if (socket != null && outputStream != null) {
                if (data.size() > 0) {
                    byte[] buf = ByteUtils.toByteArray(data);
                    outputStream.write(buf, 0, data.size());
                    outputStream.flush();
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (IOException e) {
            // A failed write is treated as a lost connection: onDisconnect is posted and the
            // exception still reaches the caller.
            Log.e(TAG, "EthernetPort.class writeDataImmediately method error!", e);

            if (callback != null) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnect();
                    }
                });
            }

            throw e;
        } finally {
            // Runs on every path, so the caller's Vector is emptied even when nothing was sent or
            // the write failed.
            data.clear();
        }
        return true;
    }

    @Override
    public PrinterLanguage getLanguage() {
        return language;
    }

    /**
     * Same sending and failure handling as write, but for a raw array, which is left untouched;
     * null or empty input returns false.
     */
    public boolean writeBytes(byte[] data) throws IOException {
        try {
            if (socket != null && outputStream != null && data != null && data.length > 0) {
                outputStream.write(data, 0, data.length);
                outputStream.flush();
            } else {
                return false;
            }

        } catch (IOException e) {
            Log.e(TAG, "EthernetPort.class writeDataImmediately method error!", e);

            if (callback != null) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnect();
                    }
                });
            }

            throw e;
        }
        return true;
    }

    /**
     * Returns -1 for a null language or when no reply arrives within 2000 ms, throws when not
     * connected, and otherwise decodes only the first reply byte into a status code.
     */
    @Override
    public int readStatus(PrinterLanguage language) throws IOException {
        if (language == null) {
            return -1;
        }
        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        // Drops bytes left from earlier traffic so they are not taken for the reply to this probe.
        synchronized (lock) {
            if (receivedData.size() > 0)
                receivedData.reset();
        }
        // Serializes status queries with each other and with close, which is synchronized on the
        // same object.
        synchronized (this) {
            byte[] command = null;
            switch (language) {
                case ESC:
                    command = new byte[]{};
                    writeBytes(command);
                    break;
                case TSC:
                    command = new byte[]{};
                    writeBytes(command);
                    break;
                case CPCL:
                    command = new byte[]{};
                    writeBytes(command);
                    break;
                default:
                    break;
            }

            int mReadLength = 0;

            long startTime = SystemClock.uptimeMillis();
            // uptimeMillis does not move with wall-clock changes, so the 2000 ms deadline holds
            // even if the system time is reset.
            long timeout = startTime + 2000;
            byte[] realVal = null;
            // Polling path, used while no read thread runs, as during language detection in
            // connect: it checks available every 100 ms and stops after the first successful read.
            if (readThread == null) {
                int available = 0;
                do {
                    available = inputStream.available();
                    if (available > 0) {
                        if (realVal == null) {
                            // The buffer is sized once, to what is available at the first sign of
                            // data, and the loop ends after that read, so reply bytes that arrive
                            // later are not read.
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
                // Waits in slices of up to 500 ms until data is present or the deadline passes,
                // and the read thread's notifyAll can end a slice early; all bytes collected by
                // then form the reply.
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
                        // Tests run in order and the first match wins: a byte of 0x24 has both
                        // 0x20 and 0x04 set and yields -2.
                        if (realVal[0] == 0x12) {
                            return 0;
                        } else if ((realVal[0] & 0x20) > 0) {
                            return -2;
                        } else if ((realVal[0] & 0x04) > 0) {
                            return -3;
                        } else if ((realVal[0] & 0x40) > 0) {
                            return -4;
                        }
                        break;
                    case TSC:
                        // Same first-match rule: 0x06 fails the 0x20 test, matches 0x04 and yields
                        // -2; only 0x00 means 0.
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
                        } else if ((realVal[0] & 0x02) > 0) {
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
                        }
                        break;
                    case CPCL:
                        // Every odd byte yields 1, because the low-bit test comes before the exact
                        // values 2, 4 and 6 are compared.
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
                        }
                        break;
                    default:
                        break;
                }

                // A byte matching no test is returned unsigned, 0 to 255; for ESC, 0x80 passes
                // none of its tests and returns 128.
                return realVal[0] & 0xFF;
            } else {
                return -1;
            }
        }
    }

    /**
     * Synchronized, so it cannot run while readStatus holds the port's monitor.
     */
    @Override
    public synchronized boolean close() {
        try {

            // With language cleared, a later connect on this object runs detection again when a
            // callback is set.
            config = null;
            language = null;

            // cancel stops each loop at its next check and interrupt cuts a sleep short; a read
            // thread blocked in read does not see the flag until that read returns.
            if (pingThread != null) {
                pingThread.cancel();
                pingThread.interrupt();
                pingThread = null;
            }
            if (readThread != null) {
                readThread.cancel();
                readThread.interrupt();
                readThread = null;
            }

            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            // Closing a ByteArrayOutputStream has no effect, so the buffer stays usable if the
            // port connects again.
            if (receivedData != null) {
                receivedData.close();
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }

        } catch (IOException e) {
            Log.e(TAG, "Close port error!", e);
            return false;
        }
        return true;
    }


    /**
     * Runs for the life of a connection: it blocks on the socket stream, stores each chunk in
     * receivedData for readStatus and passes a copy to onReceive.
     */
    class EthernetReadThread extends Thread {

        private boolean running = true;

        public void cancel() {
            this.running = false;
        }

        @Override
        public void run() {
            try {
                // running is checked once per pass, so cancel takes effect only after the current
                // blocking read returns.
                while (this.running) {
                    LogUtils.log(TAG, "");
                    readLength = inputStream.read(readBuffer);
                    LogUtils.log(TAG, "len..." + readLength);
                    // -1: the printer closed the connection; the catch below reports the disconnect.
                    if (readLength == -1) throw new IOException("Connection closed by the printer");
                    if (readLength > 0) {
                        synchronized (lock) {
                            // The copy keeps the posted data apart from readBuffer, which the next
                            // read overwrites.
                            final byte[] data = ByteUtils.copyOfRange(readBuffer, 0, readLength);
                            receivedData.write(data);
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
                // Any exception, including the end-of-stream one thrown above, ends the thread and
                // posts onDisconnect.
                if (callback != null) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.log(TAG, "");
                            callback.onDisconnect();
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks that the printer's IP address still answers ping, sleeping a second between runs, and
     * posts onDisconnect when it stops answering.
     */
    class PingThread extends Thread {
        private boolean running = true;
        Process pingProcess;

        public void cancel() {
            this.running = false;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    try {
                        // An interrupt from close ends this sleep early, but the pass still runs
                        // one more ping before running is checked again.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Two echo requests, with -w 2 capping the run at about two seconds, so
                        // one cycle takes roughly three seconds.
                        String pingCmd = "ping -c 2 -w 2 " + ip;
                        pingProcess = Runtime.getRuntime().exec(pingCmd);
                        InputStream stdout = pingProcess.getInputStream();
                        BufferedReader r = new BufferedReader(new InputStreamReader(stdout));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        // The output is gathered whole so the loss summary can be searched;
                        // readLine ends when the process closes its output.
                        while ((line = r.readLine()) != null) {
                            sb.append(line);
                        }
                        stdout.close();
                        r.close();

                        // Output containing "100%", as in ping's full packet loss summary, or no
                        // output at all, is taken as a lost connection; anything else counts as
                        // reachable.
                        if (sb.toString().indexOf("100%") == -1 && !sb.toString().equals("")) {
                            LogUtils.print("connecting...");
                        } else {
                            //断开了
                            connected = false;
                            if (callback != null) {
                                // pingThread refers to this thread while it runs, so cancelling it
                                // ends the loop after this pass and onDisconnect is posted once;
                                // without a callback the thread keeps pinging.
                                if (pingThread != null) {
                                    pingThread.cancel();
                                }
                                TaskDispatcher.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.print("onDisconnect...");
                                        callback.onDisconnect();
                                    }
                                });
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Destroyed on every pass so no ping process outlives its pass.
                        pingProcess.destroy();
                    }
                }
            } catch (Exception error) {
            }
        }
    }
}
