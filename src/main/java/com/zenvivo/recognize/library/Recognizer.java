/*
 * Process-wide facade over one RecognizeController: each call passes straight through to it, and
 * the listener set here becomes the controller's listener.
 */
package com.zenvivo.recognize.library;

import android.content.Context;

import com.zenvivo.recognize.library.pipeline.RecognizeController;

/**
 * The app's entry to short recognition: one RecognizeController for the whole process.
 */
public class Recognizer {

    private static Recognizer instance;

    private RecognizeController controller;

    /**
     * The application context is kept, so the singleton holds no activity.
     */
    private Recognizer(Context context) {
        controller = new RecognizeController(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static synchronized Recognizer getInstance(Context context) {
        if (instance == null) {
            instance = new Recognizer(context);
        }
        return instance;
    }

    public void start() {
        controller.startRecognize();
    }

    public void stop() {
        controller.endRecording();
    }

    public void cancel() {
        controller.cancelRecognize();
    }

    public double getVolume() {
        return controller.getVolume();
    }

    public void setListener(RecognitionListener listener) {
        controller.setListener(listener);
    }

    /**
     * Exposes the controller for calls this facade does not wrap.
     */
    public RecognizeController getController() {
        return controller;
    }
}
