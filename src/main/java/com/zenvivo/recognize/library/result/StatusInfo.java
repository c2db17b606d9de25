/*
 * An immutable pair of an integer code and a message. The no-argument constructor leaves the code
 * at 0 and the message null.
 */
package com.zenvivo.recognize.library.result;

public class StatusInfo {

    private int code;
    private String message;

    public StatusInfo() {
    }

    public StatusInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
