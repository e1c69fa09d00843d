// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.io;

import java.io.IOException;
import java.util.Vector;

import com.gprinter.utils.Command;

/** A printer port as the SDK's callers see it: its command language, and sending data. */
public interface PortManager {
    Command getCommand();

    boolean writeDataImmediately(Vector<Byte> data) throws IOException;
}
