/*
 * Holds an integer code and a text message. RecognizeController fills both in postError, and its
 * main-thread handler passes them to the listener.
 */
package com.zenvivo.recognize.library.result;

/**
 * 错误信息
 */
public class ErrorInfo {

    /**
     * RecognizeController message 2 passes this code to onEndOfSpeech.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
