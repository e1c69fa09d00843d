// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import android.util.Log;

/** The SDK's log. */
public class g_2 {
    private static final String TAG = "GPrinter";

    public static void a(String msg) {
        Log.d(TAG, msg);
    }

    public static void b(byte[] data) {
        Log.d(TAG, data == null ? "null" : HexUtils.toHexString(data));
    }

    public static void c(String msg) {
        Log.e(TAG, msg);
    }
}
