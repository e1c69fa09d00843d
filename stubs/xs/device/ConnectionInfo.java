// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package xs.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;

/** The connection settings with the SDK's readable builder. */
public class ConnectionInfo extends printer.config.ConnectionInfo {

    public static class ConnectionBuilder {
        private final ConnectionInfo info = new ConnectionInfo();

        public ConnectionBuilder setContext(Context context) { info.context = context; return this; }

        public ConnectionBuilder setConnectionType(ConnMethod type) { info.connectionType = type; return this; }

        public ConnectionBuilder setMacAddress(String mac) { info.macAddress = mac; return this; }

        public ConnectionBuilder setUsbDevice(UsbDevice device) { info.usbDevice = device; return this; }

        public ConnectionBuilder setIpAddress(String ip) { info.ip = ip; return this; }

        public ConnectionBuilder setPort(int port) { info.port = port; return this; }

        public ConnectionBuilder setSerialPortPath(String path) { info.path = path; return this; }

        public ConnectionBuilder setBaudRate(int baudRate) { info.baudRate = baudRate; return this; }

        public ConnectionBuilder setCommand(Command command) { info.language = command.language(); return this; }

        public ConnectionBuilder setCallback(CallbackListener callback) { info.callback = callback; return this; }

        public ConnectionInfo build() { return info; }
    }
}
