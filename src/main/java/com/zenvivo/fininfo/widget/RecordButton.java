/*
 * Touch-driven recorder control. ACTION_DOWN starts the recorder and a poll that repaints the
 * level bar every 100 ms. Moves toggle a cancel state that shows on the dialog and the label, and
 * UP, CANCEL or detaching ends the run. The recording flag gates every step after the press.
 */
package com.zenvivo.fininfo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenvivo.fininfo.R;

/**
 * Press-to-talk button over an AudioRecorder: pressing starts it, releasing stops it and reports
 * the recording, sliding up out of the button and releasing cancels it. While recording the
 * recorder's amplitude fills the button from the left; while recognizing presses are ignored.
 */
public class RecordButton extends AppCompatButton {

    public interface OnRecordListener {
        void onRecordSuccess(String audioPath);
    }

    private static final int POLL_INTERVAL_MS = 100;

    /**
     * Must be set before a press; while it is null, ACTION_DOWN is refused.
     */
    private AudioRecorder audioRecord;
    private OnRecordListener recordListener;
    private SpeechProgressDialog recordDialog;
    private final Paint levelPaint = new Paint();
    private boolean recording;
    private boolean recognizing;
    private boolean cancelState;
    private float level;

    /**
     * Worked case: an amplitude of 25 gives (25 − 10) / 30 = 0.5, which fills half the width. The
     * task re-posts itself until finishRecord removes it.
     */
    private final Runnable amplitudePoll = new Runnable() {
        @Override
        public void run() {
            // Same scale as the volume bars of the notebook: 10 gives 0, 40 gives a full button.
            level = Math.max(0f, Math.min(1f, (float) ((audioRecord.getAmplitude() - 10.0) / 30.0)));
            invalidate();
            postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        levelPaint.setColor(getResources().getColor(R.color.record_level));
        recordDialog = new SpeechProgressDialog(context);
        setText(R.string.record_press_to_talk);
    }

    public void setAudioRecord(AudioRecorder audioRecord) {
        this.audioRecord = audioRecord;
    }

    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setRecognizing(boolean recognizing) {
        this.recognizing = recognizing;
        // The label is left alone while recording, so the recording prompts are not replaced.
        if (!recording) {
            setText(recognizing ? R.string.record_recognizing : R.string.record_press_to_talk);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means the view receives no further events of that
                // gesture.
                if (recognizing || audioRecord == null) {
                    return false;
                }
                startRecord();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    // Only sliding above the top edge (negative y) arms cancel; sideways or
                    // downward moves do not.
                    setCancelState(event.getY() < 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    // Release sends or discards according to the last cancel state seen during a
                    // move.
                    finishRecord(cancelState);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    // A cancelled gesture, for example one taken over by a parent, always discards
                    // the recording.
                    finishRecord(true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startRecord() {
        recording = true;
        cancelState = false;
        setPressed(true);
        setText(R.string.record_release_to_send);
        recordDialog.showIcon();
        audioRecord.start();
        // The first level update comes one interval after the press.
        postDelayed(amplitudePoll, POLL_INTERVAL_MS);
    }

    private void setCancelState(boolean cancel) {
        // Reacting only to changes keeps each move event from re-showing the dialog and resetting
        // the label.
        if (cancel == cancelState) {
            return;
        }
        cancelState = cancel;
        if (cancel) {
            recordDialog.showCancelRecordState();
            setText(R.string.hexin_speech_cancel_record);
        } else {
            recordDialog.dismiss();
            recordDialog.showIcon();
            setText(R.string.record_release_to_send);
        }
    }

    private void finishRecord(boolean cancel) {
        recording = false;
        setPressed(false);
        // Removing the poll stops its self-reposting; the bar is then cleared by zeroing level and
        // redrawing.
        removeCallbacks(amplitudePoll);
        level = 0;
        invalidate();
        recordDialog.dismiss();
        setText(R.string.record_press_to_talk);
        if (cancel) {
            audioRecord.cancel();
        } else {
            audioRecord.stop();
            if (recordListener != null) {
                // The path is read only after stop, and only on the send branch.
                recordListener.onRecordSuccess(audioRecord.getFilePath());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window mid-recording cancels the run, which stops both the poll and the
        // recorder.
        if (recording) {
            finishRecord(true);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recording) {
            // The bar is drawn before super.onDraw, so the label text paints over it.
            canvas.drawRect(0, 0, getWidth() * level, getHeight(), levelPaint);
        }
        super.onDraw(canvas);
    }
}
