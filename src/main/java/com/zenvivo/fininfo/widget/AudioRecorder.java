/*
 * Contract for a recorder that starts, stops or cancels, reports amplitude and file path, and
 * releases.
 */
package com.zenvivo.fininfo.widget;

public interface AudioRecorder {
    double getAmplitude();

    String getFilePath();

    void start();

    void stop();

    void cancel();

    void release();
}
