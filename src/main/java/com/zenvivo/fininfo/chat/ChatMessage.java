/*
 * Shared base of the chat message types, holding the direction, send state and y value that
 * subclasses inherit; each is a plain int with no checks, so it stays 0 until set.
 */
package com.zenvivo.fininfo.chat;

/**
 * Chat messages extend this; RecognizeResultDelegate reads sendState, with 2 meaning failed.
 */
public class ChatMessage {
    protected int direction;
    protected int sendState;
    protected int y;

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
