// Stand-in for the Huawei HMS push SDK (com.huawei.hms.push), which no registry here serves: the app's service for HMS push events; the base versions do nothing.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onDeletedMessages() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onNewToken(String token) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onTokenError(Exception exception) {
    }
}
