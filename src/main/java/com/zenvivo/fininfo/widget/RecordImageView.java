/*
 * Image view with the plain constructors plus a callback type for a finished recording file;
 * nothing here records or invokes that callback.
 */
package com.zenvivo.fininfo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.File;

/**
 * Record icon; OnRecordListener receives the WAV file that fininfo.audio.AudioRecorder wrote.
 */
public class RecordImageView extends AppCompatImageView {

    public interface OnRecordListener {
        void onRecordFinished(File file);
    }

    public RecordImageView(Context context) {
        super(context);
    }

    public RecordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
