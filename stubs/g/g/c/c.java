// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package g.g.c;

import java.io.IOException;
import java.util.Vector;

/** A printer port as the SDK's callers see it: b() its command language, a(data) sends data. */
public interface c {
    com.gprinter.utils.c b();

    boolean a(Vector<Byte> data) throws IOException;
}
