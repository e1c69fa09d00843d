/*
 * Holds one string constant, and the picker's result extra must be read with exactly this key.
 */
package com.ixmeto.xs_gprinter_tsc.core;

/**
 * The Wi-Fi printer picker's result key (request code 2): the printer's IP address.
 */
public class WifiDeviceActivity {
    public static final String KEY_IP_ADDRESS = "ip_address";
}
