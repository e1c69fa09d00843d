/*
 * Keeps one shared printer port in a static volatile field. connect runs on the TaskExecutor: it
 * closes the current port, builds a port for the connection type, publishes it only after it
 * connects, and reports the outcome to an optional listener. close and disconnect clear the field
 * and close the old port. getPrinterStatus asks whichever port is current for its status.
 */
package com.ixmeto.xs_gprinter_tsc.core;

import com.gprinter.utils.Command;

import java.io.IOException;

import printer.config.ConnectionInfo;
import printer.port.AbstractPort;
import printer.port.BluetoothPort;
import printer.port.EthernetPort;
import printer.port.SerialPort;
import xs.printer.Logger;

/**
 * Holds the one printer connection that both channels share. A new connection closes the current
 * one first; the port is made for the connection type and connected on the TaskExecutor.
 */
public class PrinterManager {

    public interface ConnectListener {
        void onConnectResult(boolean isConnected);
    }

    /**
     * Volatile, so a port published by the connect task is seen by threads calling getPrinter.
     */
    private static volatile AbstractPort printer;

    public static AbstractPort getPrinter() {
        return printer;
    }

    public static void connect(ConnectionInfo info) {
        connect(info, null);
    }

    public static void connect(final ConnectionInfo info, final ConnectListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The old port is closed before the new one is tried, so after a failed connect
                // there is no printer at all.
                close();
                AbstractPort port = createPort(info);
                // A null port from an unsupported type counts as a failed connection.
                boolean connected = port != null && port.connect();
                if (connected) {
                    printer = port;
                }
                Logger.debug("连接打印机 " + info + " : " + connected);
                if (listener != null) {
                    // Called from the executor task, not the caller's thread. It receives false
                    // both for unsupported types and for failed connects.
                    listener.onConnectResult(connected);
                }
            }
        });
    }

    private static AbstractPort createPort(ConnectionInfo info) {
        switch (info.getConnectionType()) {
            case BLUETOOTH:
                return new BluetoothPort(info);
            case WIFI:
                return new EthernetPort(info);
            case SERIALPORT:
                return new SerialPort(info);
            default:
                Logger.error("不支持的连接方式: " + info.getConnectionType());
                return null;
        }
    }

    /**
     * Closes the current connection; false when there is none or closing fails.
     */
    public static synchronized boolean close() {
        AbstractPort port = printer;
        // The field is cleared before the old port closes, so getPrinter returns null from then
        // on, even if closing fails.
        printer = null;
        return port != null && port.close();
    }

    public static boolean disconnect() {
        return close();
    }

    /**
     * The current printer's status in the given language: 0 ready, negative a fault (see the
     * ports), -1 no answer.
     */
    public static int getPrinterStatus(Command language, long timeoutMillis) throws IOException {
        // The field is read once, so a concurrent close cannot null it between the check and the
        // call.
        AbstractPort port = printer;
        if (port == null) {
            throw new IOException("Please connect Printer first...");
        }
        return port.readStatus(language.language());
    }
}
