/*
 * Callback that AudioRecorder calls once the microphone is recording and its record thread has
 * started.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

public interface RecordStartListener {
    void onStart();
}
