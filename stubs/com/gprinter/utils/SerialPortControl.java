// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A serial device file opened as streams (the line settings are the device's own). */
public class SerialPortControl {
    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialPortControl(File device, int baudRate, int flags) throws IOException {
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        in.close();
        out.close();
    }
}
