package com.zenvivo.fininfo.chat;

/**
 * Chat messages extend this; RecognizeResultDelegate reads x as the send state, with 2 meaning
 * failed.
 */
public class Coordinates {
    protected int direction;
    protected int x;
    protected int y;

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
