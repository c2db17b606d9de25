package com.zenvivo.voicebox.pushlibrary.config;

/**
 * 推送消息: the DESC, TITLE and ID of a pushed payload.
 */
public class PushMessage {
    private String description;
    private String title;
    // An empty payload gets the id that parseMessage gives a payload without ID.
    private String id = "167";

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
