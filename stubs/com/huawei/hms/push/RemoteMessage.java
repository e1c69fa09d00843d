// Stand-in for the Huawei HMS push SDK (com.huawei.hms.push), which no registry here serves: a data message from HMS push.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{" + data + "}";
    }
}
