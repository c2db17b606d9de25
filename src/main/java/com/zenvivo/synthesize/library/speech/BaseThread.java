package com.zenvivo.synthesize.library.speech;

/**
 * Named thread with a running flag and a stop flag that its loop checks.
 */
public class BaseThread extends Thread {

    private volatile boolean running;
    private volatile boolean stopped;

    public BaseThread(String name) {
        super(name);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
