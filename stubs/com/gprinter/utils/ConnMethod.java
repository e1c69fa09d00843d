// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/** How the printer is reached. */
public enum ConnMethod {
    BLUETOOTH, USB, WIFI, SERIALPORT
}
