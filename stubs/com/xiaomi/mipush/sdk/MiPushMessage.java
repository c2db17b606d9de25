package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/** Stand-in for the MiPush SDK's message (see standin.push.PushService). */
public class MiPushMessage implements Serializable {
    private final String content;
    private String topic;
    private String alias;
    private String userAccount;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /**
     * Topic, alias and account stay null in this stub, whereas MiPush sets them.
     */
    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
