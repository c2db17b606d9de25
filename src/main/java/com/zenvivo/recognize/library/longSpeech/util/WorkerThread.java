package com.zenvivo.recognize.library.longSpeech.util;

/**
 * Named thread carrying running and paused flags. Both start false, and nothing synchronizes them.
 */
public class WorkerThread extends Thread {

    private boolean running;

    private boolean paused;

    public WorkerThread(String name) {
        super(name);
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
