/*
 * A process-wide singleton holding the wake-up and recognizing flags. RecognizeController reads
 * them to choose between returning to wake-up and ending recording. It also holds a threshold of
 * 0.3 and an enabled flag that defaults to true.
 */
package com.zenvivo.recognize.library.state;

public class RecognizeState {

    private static RecognizeState instance;

    private boolean wakeupEnabled = false;
    private boolean recognizing = false;

    private double threshold = 0.3;
    private boolean enabled = true;

    private RecognizeState() {
    }

    public static synchronized RecognizeState getInstance() {
        if (instance == null) {
            instance = new RecognizeState();
        }
        return instance;
    }

    public boolean isWakeupEnabled() {
        return wakeupEnabled;
    }

    public void setWakeupEnabled(boolean wakeupEnabled) {
        this.wakeupEnabled = wakeupEnabled;
    }

    public boolean isRecognizing() {
        return recognizing;
    }

    /**
     * The change is dropped while AudioState reports dealing, so the mode only switches between
     * rounds.
     */
    public void setRecognizing(boolean identifying) {
        if (!AudioState.getInstance().isDealing()) {
            this.recognizing = identifying;
        }
    }

    public double getThreshold() {
        return threshold;
    }
}
