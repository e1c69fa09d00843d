// Stand-in for the OPPO/Heytap push SDK (com.heytap.msp.push), which no registry here serves: supported on OPPO-family devices; once initialised there it registers and gives a register id.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public class HeytapPushManager {
    private static String registerId;
    private static boolean debug;

    public static void init(Context context, boolean debugMode) {
        debug = debugMode;
        if (isSupportPush() && registerId == null) {
            registerId = context.getApplicationContext().getSharedPreferences("heytap_push_sdk", Context.MODE_PRIVATE)
                    .getString("registerId", UUID.randomUUID().toString().replace("-", ""));
        }
    }

    public static boolean isSupportPush() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return m.equals("oppo") || m.equals("realme") || m.equals("oneplus");
    }

    public static String getRegisterID() {
        return registerId;
    }

    /**
     * This stub only writes a log line, and only in debug mode, whereas the Heytap SDK's call asks
     * the user to allow notifications.
     */
    public static void requestNotificationPermission() {
        if (debug) Log.d("HeytapPush", "requestNotificationPermission");
    }
}
