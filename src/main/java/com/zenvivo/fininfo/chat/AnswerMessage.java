package com.zenvivo.fininfo.chat;

/**
 * An answer of the chat robot; its content may hold HTML links.
 */
public class AnswerMessage extends ChatMessage {
    private String content;

    public static AnswerMessage create() {
        return new AnswerMessage();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
