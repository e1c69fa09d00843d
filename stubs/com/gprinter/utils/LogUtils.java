// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import android.util.Log;

public class LogUtils {
    public static void print(String msg) {
        Log.d("GPrinter", msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag == null || tag.isEmpty() ? "GPrinter" : tag, msg);
    }

    public static void printHex(byte[] data) {
        Log.d("GPrinter", data == null ? "null" : HexUtils.toHexString(data));
    }

    public static void printError(String msg) {
        Log.e("GPrinter", msg);
    }
}
