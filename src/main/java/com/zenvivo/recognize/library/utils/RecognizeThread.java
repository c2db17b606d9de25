package com.zenvivo.recognize.library.utils;

/**
 * Thread named at construction that carries a running flag, which other code sets and reads
 * through getRunning.
 */
public class RecognizeThread extends Thread {
    private boolean running;
    private boolean stopped;

    public RecognizeThread(String name) {
        super(name);
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    public void setStopped(boolean isStopped) {
        this.stopped = isStopped;
    }
}
