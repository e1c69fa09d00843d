// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package printer.config;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.gprinter.utils.ConnectionCallback;
import com.gprinter.utils.PrinterLanguage;
import com.gprinter.utils.ConnMethod;

/** How to reach one printer: filled by the builders of xs.device.ConnectionInfo and com.gprinter.bean.PrinterDevices, read by the ports. */
public class ConnectionInfo extends app.device.info.ConnectionInfo {
    protected Context context;
    protected ConnMethod connectionType;
    protected String macAddress;
    protected UsbDevice usbDevice;
    protected String ip;
    protected int port;
    protected String path;
    protected int baudRate;
    protected PrinterLanguage language;
    protected ConnectionCallback callback;

    public Context getContext() { return context; }

    public ConnMethod getConnectionType() { return connectionType; }

    public String getMacAddress() { return macAddress; }

    public UsbDevice getUsbDevice() { return usbDevice; }

    public String getIp() { return ip; }

    public int getPort() { return port; }

    public String getPath() { return path; }

    public int getBaudRate() { return baudRate; }

    public PrinterLanguage getLanguage() { return language; }

    public void setLanguage(PrinterLanguage language) { this.language = language; }

    public ConnectionCallback getCallback() { return callback; }

    @Override
    public String toString() {
        return "ConnectionInfo{" + connectionType + ", mac=" + macAddress + ", ip=" + ip + ":" + port
                + ", path=" + path + "@" + baudRate + ", usb=" + (usbDevice == null ? null : usbDevice.getDeviceName())
                + ", language=" + language + "}";
    }
}
