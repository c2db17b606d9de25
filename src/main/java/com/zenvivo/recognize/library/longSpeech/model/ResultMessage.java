/*
 * Mutable holder for a numeric code and a text string; SpeechClient's handler reads the text from
 * instances sent as message objects.
 */
package com.zenvivo.recognize.library.longSpeech.model;

public class ResultMessage {
    private int code;
    private String text;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
