/*
 * Carries a numeric code and a message and exposes both through the SynthesizeError getters, so
 * one object can report either a server answer or an error.
 */
package com.zenvivo.synthesize.library.model;

import com.zenvivo.synthesize.library.callback.SynthesizeError;

/**
 * Code and message of a server answer or an error.
 */
public class SynthesisResult implements SynthesizeError {

    private int code;
    private String message;

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
