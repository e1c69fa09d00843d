// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: a pass-through (transmission) message with its payload.
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTTransmitMessage implements Serializable {
    private final byte[] payload;
    private final String taskId;
    private final String messageId;
    private final String payloadId;
    private final String appid;
    private final String clientId;
    private final String pkgName;

    public GTTransmitMessage(byte[] payload, String taskId, String messageId, String payloadId, String appid, String clientId, String pkgName) {
        this.payload = payload;
        this.taskId = taskId;
        this.messageId = messageId;
        this.payloadId = payloadId;
        this.appid = appid;
        this.clientId = clientId;
        this.pkgName = pkgName;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public String getAppid() {
        return appid;
    }

    public String getClientId() {
        return clientId;
    }

    public String getPkgName() {
        return pkgName;
    }
}
