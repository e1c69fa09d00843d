// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: the app's callback service, which the SDK starts with each event.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
    static final String EXTRA_EVENT = "gt_event";
    static final String EXTRA_VALUE = "gt_value";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(EXTRA_EVENT) != null) {
            Context context = getApplicationContext();
            switch (intent.getStringExtra(EXTRA_EVENT)) {
                case "clientId":
                    onReceiveClientId(context, intent.getStringExtra(EXTRA_VALUE));
                    break;
                case "online":
                    onReceiveOnlineState(context, intent.getBooleanExtra(EXTRA_VALUE, false));
                    break;
                case "pid":
                    onReceiveServicePid(context, intent.getIntExtra(EXTRA_VALUE, 0));
                    break;
                case "message":
                    onReceiveMessageData(context, (GTTransmitMessage) intent.getSerializableExtra(EXTRA_VALUE));
                    break;
                case "arrived":
                    onNotificationMessageArrived(context, (GTNotificationMessage) intent.getSerializableExtra(EXTRA_VALUE));
                    break;
                case "clicked":
                    onNotificationMessageClicked(context, (GTNotificationMessage) intent.getSerializableExtra(EXTRA_VALUE));
                    break;
                case "command":
                    onReceiveCommandResult(context, (GTCmdMessage) intent.getSerializableExtra(EXTRA_VALUE));
                    break;
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveServicePid(Context context, int pid) {
    }

    public void onReceiveClientId(Context context, String clientId) {
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    }

    public void onReceiveOnlineState(Context context, boolean online) {
    }

    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
    }

    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    }
}
