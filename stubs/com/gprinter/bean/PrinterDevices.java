// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.bean;

import android.content.Context;

import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;

/** The connection settings with the SDK's builder (as in xs.device.ConnectionInfo). */
public class PrinterDevices extends printer.config.ConnectionInfo {

    public static class Build {
        private final PrinterDevices info = new PrinterDevices();

        public Build setContext(Context context) { info.context = context; return this; }

        public Build setConnMethod(ConnMethod type) { info.connectionType = type; return this; }

        public Build setMacAddress(String mac) { info.macAddress = mac; return this; }

        public Build setCommand(Command command) { info.language = command.language(); return this; }

        public Build setCallbackListener(CallbackListener callback) { info.callback = callback; return this; }

        public PrinterDevices build() { return info; }
    }
}
