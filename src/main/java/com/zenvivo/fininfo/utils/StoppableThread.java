/*
 * A named Thread carrying done and interrupted flags that other code sets through plain setters,
 * with isDone to read done.
 */
package com.zenvivo.fininfo.utils;

public class StoppableThread extends Thread {

    private boolean interrupted;
    private boolean done;

    public StoppableThread(String name) {
        super(name);
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
}
