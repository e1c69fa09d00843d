/*
 * Holds only string constants, and the picker's result extras must be read with exactly these
 * keys.
 */
package com.ixmeto.xs_gprinter_tsc.core;

/**
 * The serial printer picker's result keys (request code 3): baud rate and device path.
 */
public class SerialPortDeviceActivity {
    public static final String KEY_BAUDRATE = "baudrate";
    public static final String KEY_PATH = "path";
}
