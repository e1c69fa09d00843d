// Stand-in for the vivo push SDK (com.vivo.push), which no registry here serves: the app's receiver of vivo push events (extra "type": regId, click or message, with "content", "skipContent").
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String content = intent.getStringExtra("content");
        if ("regId".equals(type)) {
            onReceiveRegId(context, content);
        } else if ("click".equals(type)) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(content, intent.getStringExtra("skipContent")));
        } else if ("message".equals(type)) {
            onTransmissionMessage(context, new UnvarnishedMessage(content));
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage msg) {
    }
}
