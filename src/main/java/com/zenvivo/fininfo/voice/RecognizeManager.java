/*
 * Wraps the shared AudioCollectionManager behind one lazily created instance, built with the
 * application context from MyApplication. It forwards start, stop, cancel, volume reads and
 * listener registration to that manager without adding state of its own.
 */
package com.zenvivo.fininfo.voice;

import android.content.Context;

import com.zenvivo.fininfo.MyApplication;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.vioceCollection.audio.AudioCollectionManager;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadListener;
import com.zenvivo.fininfo.vioceCollection.audio.RecordStartListener;

public class RecognizeManager {

    /**
     * volatile, so the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile RecognizeManager sInstance = null;

    private boolean mEnabled = true;

    private AudioCollectionManager mRecognizer;

    private RecognizeManager(Context context) {
        mRecognizer = AudioCollectionManager.getInstance(context);
    }

    public static RecognizeManager getInstance() {

        if (sInstance == null) {
            synchronized (RecognizeManager.class) {
                if (sInstance == null) {
                    sInstance = new RecognizeManager(MyApplication.getInstance());
                }
            }
        }

        return sInstance;
    }

    public void startRecord() {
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

    public void setRecordStartListener(RecordStartListener listener) {
        mRecognizer.setRecorderListener(listener);
    }

    public double getVolume() {
        return mRecognizer.getVolume();
    }

    public void setRecognizeListener(AudioUploadListener listener) {

        mRecognizer.setUploadListener(listener);
    }

}
