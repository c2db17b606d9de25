package com.zenvivo.fininfo.chat;

/**
 * A message the user sent, by voice or by keyboard; sendState 2 means sending failed.
 */
public class TextMessage extends ChatMessage {
    private String content;
    private String sex;

    public static TextMessage create() {
        return new TextMessage();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
