// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: a notification message that arrived or was tapped.
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTNotificationMessage implements Serializable {
    private final String title;
    private final String content;
    private final String messageId;
    private final String taskId;

    public GTNotificationMessage(String title, String content, String messageId, String taskId) {
        this.title = title;
        this.content = content;
        this.messageId = messageId;
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "GTNotificationMessage{title=" + title + ", content=" + content + ", messageId=" + messageId + ", taskId=" + taskId + "}";
    }
}
