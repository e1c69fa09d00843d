// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package g.g.a;

import android.content.Context;

import com.gprinter.utils.c;
import com.gprinter.utils.d_2;

/** The connection settings with the SDK's builder under its short names (as in xs.device.ConnectionInfo). */
public class a extends printer.config.ConnectionInfo {

    public static class b {
        private final a info = new a();

        public b a(Context context) { info.context = context; return this; }

        public b a(d_2 type) { info.connectionType = type; return this; }

        public b b(String mac) { info.macAddress = mac; return this; }

        public b a(c command) { info.language = command.language(); return this; }

        public b a(com.gprinter.utils.b callback) { info.callback = callback; return this; }

        public a a() { return info; }
    }
}
