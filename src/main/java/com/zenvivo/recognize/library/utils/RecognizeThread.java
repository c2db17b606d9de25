package com.zenvivo.recognize.library.utils;

/**
 * Thread named at construction that carries a stop request, which other code sets and the thread
 * reads through isStopRequested, and a flag the thread sets while its run loop is active.
 */
public class RecognizeThread extends Thread {
    private boolean stopRequested;
    private boolean active;

    public RecognizeThread(String name) {
        super(name);
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
