/*
 * Wraps the speech Recognizer and its AsrConfig behind one lazily created instance, applying a
 * fixed set of recognition settings once, when that instance is built. Callers register a
 * RecognitionListener, then start, stop or cancel recording, and may poll the input volume;
 * startRecord logs the configured language.
 */
package com.zenvivo.fininfo.voice;

import android.content.Context;

import com.zenvivo.fininfo.MyApplication;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.RecognitionListener;
import com.zenvivo.recognize.library.Recognizer;

public class RecognizeManagerWithConfig {

    private static volatile RecognizeManagerWithConfig sInstance = null;

    private boolean mEnabled = true;

    private Recognizer mRecognizer;

    private AsrConfig mConfig;

    /**
     * The config is applied here only, so later changes made to AsrConfig elsewhere are not reset
     * by this class.
     */
    private RecognizeManagerWithConfig(Context context) {
        mRecognizer = Recognizer.getInstance(context);
        mConfig = AsrConfig.getInstance();
        applyConfig();
    }

    public static RecognizeManagerWithConfig getInstance() {

        if (sInstance == null) {
            synchronized (RecognizeManagerWithConfig.class) {
                if (sInstance == null) {
                    sInstance = new RecognizeManagerWithConfig(MyApplication.getInstance());
                }
            }
        }

        return sInstance;
    }

    private void applyConfig() {
        mConfig.setParam("vad_bos", 3);
        mConfig.setParam("vad_eos", 3);
        mConfig.setParam("key_speech_timeout", 60);
        mConfig.setFlagEnabled(true);
        // Auto stop follows mEnabled, which starts true and has no setter here, so auto stop is
        // always on.
        mConfig.setAutoStop(isEnabled());
        mConfig.setVadEnabled(false);
    }

    public void startRecord() {
        HxLog.debug("startRecord -> " + getLanguage());
        mRecognizer.start();
    }

    public void stopRecord() {
        HxLog.debug("stopRecord");
        mRecognizer.stop();
    }

    public void cancel() {

        HxLog.debug("cancelRecognizer");
        mRecognizer.cancel();

    }

    public double getVolume() {
        return mRecognizer.getVolume();
    }

    public String getLanguage() {
        return mConfig.getLanguage();
    }

    public void setListener(RecognitionListener listener) {
        mRecognizer.setListener(listener);
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
