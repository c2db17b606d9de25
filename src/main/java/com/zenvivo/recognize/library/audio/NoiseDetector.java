package com.zenvivo.recognize.library.audio;

import com.zenvivo.recognize.library.AsrConfig;

/**
 * Energy-based voice detection on the recorder's chunks. Without speech for vad_bos seconds from
 * the start it reports 21; once speech began, silence for vad_eos seconds reports 22. It then
 * stays quiet until started again.
 */
public class NoiseDetector {

    // the recorder's volume above which a chunk counts as speech
    private static final double SPEECH_VOLUME = 25;
    private static final int BYTES_PER_SECOND = AudioRecorder.SAMPLE_RATE * 2;

    private volatile NoiseCallback callback;
    private volatile boolean running;
    private volatile boolean enabled;
    private volatile boolean speaking;
    private volatile long silentBytes;

    public interface NoiseCallback {
        void onSpeechDetected();

        void onSilenceTimeout(int code);
    }

    public void start() {
        speaking = false;
        silentBytes = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallback(NoiseCallback callback) {
        this.callback = callback;
    }

    /**
     * Called on the recorder's thread only; the callback runs there without a lock held.
     */
    void onAudio(byte[] data, int length) {
        NoiseCallback cb = callback;
        if (!running || !enabled || cb == null) {
            return;
        }
        if (AudioRecorder.volumeOf(data, length) > SPEECH_VOLUME) {
            silentBytes = 0;
            if (!speaking) {
                speaking = true;
                cb.onSpeechDetected();
            }
            return;
        }
        silentBytes += length;
        int limit = AsrConfig.getInstance().getParamInt(speaking ? "vad_eos" : "vad_bos");
        if (silentBytes >= (long) limit * BYTES_PER_SECOND) {
            running = false;
            cb.onSilenceTimeout(speaking ? 22 : 21);
        }
    }
}
