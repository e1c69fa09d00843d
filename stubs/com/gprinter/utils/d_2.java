// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/** How the printer is reached. */
public enum d_2 {
    BLUETOOTH, USB, WIFI, SERIALPORT
}
