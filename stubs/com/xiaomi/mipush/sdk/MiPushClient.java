// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry here serves: the reg id, which exists once the app has registered with Xiaomi push (null before).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getRegId(Context context) {
        return context.getApplicationContext().getSharedPreferences("mipush_sdk", Context.MODE_PRIVATE).getString("regId", null);
    }
}
