// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/** Byte helper whose result the project only logs: here a copy of its input. */
public class i_2 {
    public static byte[] a(byte[] data) {
        return data == null ? null : data.clone();
    }
}
