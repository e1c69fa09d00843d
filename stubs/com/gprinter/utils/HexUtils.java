// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

public class HexUtils {
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }
}
