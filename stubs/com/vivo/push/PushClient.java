// Stand-in for the vivo push SDK (com.vivo.push), which no registry here serves: the client. Supported on vivo devices; once initialised, turning push on registers and gives a reg id.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final SharedPreferences prefs;
    private boolean initialized;

    private PushClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vivo_push_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient(context);
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void turnOnPush(IPushActionListener listener) {
        int state;
        if (!initialized) {
            state = 101;
        } else if (!isSupport()) {
            state = 101;
        } else {
            // The reg id is made here from a random UUID and kept in preferences, whereas the vivo
            // SDK gets it from its push server.
            if (getRegId() == null) prefs.edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).commit();
            state = 0;
        }
        if (listener != null) listener.onStateChanged(state);
    }

    public String getRegId() {
        return prefs.getString("regId", null);
    }
}
