package com.zenvivo.recognize.library.longSpeech.util;

/**
 * Named thread carrying a stop request and an active flag. Both start false, and nothing
 * synchronizes them.
 */
public class WorkerThread extends Thread {

    private boolean stopRequested;

    private boolean active;

    public WorkerThread(String name) {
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
