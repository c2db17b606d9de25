/*
 * A tap-to-toggle voice input panel. Tapping the speech container starts recording with audio
 * focus and a live volume bar, and tapping again stops it. The recognizer reports back through
 * recognitionListener: end of speech swaps the volume bar for a spinning loading icon, partial and
 * final results pass through dealResult to the VoiceRecognitionListener, and errors reset the
 * panel. cancelRecord, called from outside or when audio focus is lost, sets mIsCanceled so that
 * late results are dropped. The recording flag and mIsCanceled are the state shared between tap
 * handling and these callbacks.
 */
package com.zenvivo.fininfo.memorandum.view.keyboard;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.AudioFocusHelper;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.voice.RecognizeManagerWithConfig;
import com.zenvivo.fininfo.widget.HorVoiceView;
import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.RecognitionListener;
import com.zenvivo.recognize.library.result.RecognizeResult;

/**
 * View used for voice input.
 */

public class ShortVoiceSpeechView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = ShortVoiceSpeechView.class.getName();


    private ImageView recordIcon;

    private ViewGroup loadingLayout;
    private ImageView loadingIcon;

    private ViewGroup volumeLayout;
    private HorVoiceView volumeView;

    private TextView hintText;

    private LinearLayout speechContainer;
    private AudioFocusHelper audioFocus;
    /**
     * Drives the volume polling loop; stopVolumeUpdates clears every callback and message posted
     * on it.
     */
    private Handler mHandler = new Handler();

    /**
     * True from a start tap until a stop tap, end of speech or a reset; it decides whether the
     * next tap starts or stops recording.
     */
    private boolean recording = false;
    private RecognizeManagerWithConfig speechRecognizer;
    /**
     * Set by cancelRecord and cleared at each new recording start; while it is true, dealResult
     * discards results.
     */
    private boolean mIsCanceled;
    private VoiceRecognitionListener voiceListener;

    public ShortVoiceSpeechView(Context context) {
        this(context, null);
    }

    public ShortVoiceSpeechView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortVoiceSpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These views only exist after inflation, so this view must be inflated from a layout that
        // contains all of these ids.
        loadingLayout = (ViewGroup) findViewById(R.id.loading_layout);
        loadingIcon = (ImageView) findViewById(R.id.loading_iv);

        volumeLayout = (ViewGroup) findViewById(R.id.volume_layout);
        volumeView = (HorVoiceView) findViewById(R.id.volume_view);
        speechContainer = (LinearLayout) findViewById(R.id.speechContainer);
        hintText = (TextView) findViewById(R.id.tv_hint);
        recordIcon = (ImageView) findViewById(R.id.iv_record);
        // The recognizer is configured after the children are found, because its callbacks touch
        // them.
        initRecognizer();
        speechContainer.setOnClickListener(this);
        // audioFocusListener is a field initializer, so it is already set when the helper is built
        // here.
        audioFocus = new AudioFocusHelper(getContext(), audioFocusListener);
    }

    public void setOnVoiceSpeechRecognitionListener(VoiceRecognitionListener listener) {
        voiceListener = listener;
    }

    public void cancelRecord() {
        // The flag is set before cancelling, so a result that arrives after this point is dropped
        // in dealResult.
        mIsCanceled = true;
        if (speechRecognizer != null) {
            HxLog.error("取消");
            speechRecognizer.cancel();
        }
        HxLog.debug("cancelRecord resetSpeech");
        resetSpeech();
    }

    /**
     * Stops the spinner and brings back the hint text and mic icon.
     */
    private void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
        hintText.setVisibility(View.VISIBLE);
        recordIcon.setVisibility(View.VISIBLE);
    }


    private void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Spins around its own centre at 1200 ms per turn and repeats until hideLoadingLayout
        // clears the animation.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingIcon.setPivotX(0.5f);
        loadingIcon.setPivotY(0.5f);
        loadingIcon.startAnimation(rotateAnimation);
    }

    /**
     * Display voice recording sound bar.
     */
    private void showVolumeLayout() {
        // Polling starts at the same time as the bar becomes visible.
        startVolumeUpdates();
        volumeLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        recordIcon.setVisibility(View.INVISIBLE);
        Log.d(TAG, "mVolumeLayout -> " + (volumeLayout.getVisibility() == View.VISIBLE));
    }

    private void hideVolumeLayout() {
        stopVolumeUpdates();
        // Level 0 is pushed so the bar shows silence the next time it appears.
        volumeView.pushLevel(0);
        volumeLayout.setVisibility(View.GONE);
        Log.d(TAG, "hideVolumeLayout -> " + (volumeLayout.getVisibility() == View.VISIBLE));
    }

    private void startVolumeUpdates() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Maps the recognizer volume onto the bar: (v - 10) / 30, so 10 gives 0, 25 gives
                // 0.5 and 40 gives 1. Values outside 10 to 40 give levels below 0 or above 1,
                // which are not clamped here.
                float level = (float) ((speechRecognizer.getVolume() - 10.0) / 30.0);
                volumeView.pushLevel(level);
                // The runnable reposts itself every 100 ms until stopVolumeUpdates clears the
                // handler.
                mHandler.postDelayed(this, 100);
            }
        }, 100);
    }

    private void stopVolumeUpdates() {
        // A null token removes every pending callback and message on mHandler, not only the volume
        // runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // All three kinds of focus loss cancel the recording; a gain is only logged and does
            // not restart recording.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    cancelRecord();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    cancelRecord();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    cancelRecord();
                    break;
            }
        }
    };

    protected void initRecognizer() {
        AsrConfig instance = AsrConfig.getInstance();
        String HOST_VOICE_ADDRESS = "voice.example:6061";
        // The string is split into a host and a port; parseInt requires the part after the colon
        // to be numeric.
        String[] split = HOST_VOICE_ADDRESS.split(":");
        instance.setHost(split[0]);
        instance.setPort(Integer.parseInt(split[1]));

        speechRecognizer = RecognizeManagerWithConfig.getInstance();
        // Results for this view arrive only through recognitionListener.
        speechRecognizer.setListener(recognitionListener);
    }

    private RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onEndOfSpeech(int state) {
            HxLog.infoWithTag("xx_speech", "RecognitionListener onEndOfSpeech status = " + state);
            String msg;
            // States 21 to 24 are logged with a reason; any other state skips the log but takes
            // the same path below.
            switch (state) {
                case 21:
                    msg = "结束录音回调,前端超时";
                    HxLog.warn(msg);
                    break;
                case 22:
                    msg = "结束录音回调,后端超时";
                    HxLog.warn(msg);
                    break;
                case 23:
                    msg = "结束录音回调,录音超时";
                    HxLog.warn(msg);
                    break;
                case 24:
                    msg = "结束录音回调,用户调用了停止录音接口";
                    HxLog.warn(msg);
                    break;
            }
            HxLog.debug("录音结束，识别中...");
            // Once speech ends, the container is disabled so taps are ignored until onResult or
            // onError re-enables it. The volume bar gives way to the spinner while recognition
            // finishes, and audio focus is released.
            recording = false;
            speechContainer.setEnabled(false);
            hideVolumeLayout();
            showLoadingLayout();
            HxLog.debug("onEndOfSpeech showLoadingLayout");
            audioFocus.abandonFocus();
            if (voiceListener != null) {
                voiceListener.onEndOfSpeech(state);
            }
        }

        @Override
        public void onStartOfSpeech() {
            HxLog.infoWithTag("xx_speech", "RecognitionListener onStartOfSpeech");
        }

        @Override
        public void onPartialResult(String result) {
            HxLog.infoWithTag("xx_speech", "RecognitionListener onCurrentResult result = " + result);
            // Partial results carry no sex, so an empty string is passed.
            dealResult(result, "", true);
        }

        @Override
        public void onResult(RecognizeResult result) {
            HxLog.infoWithTag("xx_speech", "RecognitionListener onResult result = " + result);
            // The final result is delivered first; then the container is re-enabled,
            // keep-screen-on is cleared and both the spinner and the volume bar are hidden.
            dealResult(result.getResult(), result.getSex(), false);
            speechContainer.setEnabled(true);
            setKeepScreenOn(false);
            hideLoadingLayout();
            hideVolumeLayout();
        }

        @Override
        public void onError(int code, String msg) {
            HxLog.infoWithTag("xx_speech", "RecognitionListener onError code = " + code + ", msg = " + msg);
            // Every error ends the session, so the view goes back to its idle state.
            HxLog.debug("onError resetSpeech");
            // resetSpeech also re-enables the container that was disabled at end of speech.
            resetSpeech();
        }
    };

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }


    /**
     * Drops results while cancelled or when the text is blank after trimming. result must be
     * non-null, since trim is called on it. Partial text goes to onCurrentResult; final text is
     * wrapped with sex in a new RecognizeResult for onResult.
     */
    private synchronized void dealResult(String result, String sex, boolean isPartial) {
        HxLog.warn("dealResult -> result: " + result + "sex: " + sex);
        if (mIsCanceled) {
            HxLog.warn("dealResult return mIsCanceled ");
            return;
        }
        if (TextUtils.isEmpty(result.trim())) {
            HxLog.warn("result return isEmpty ");
            return;
        }
        if (voiceListener != null) {
            if (isPartial) {
                voiceListener.onCurrentResult(result);
            } else {
                voiceListener.onResult(new RecognizeResult(sex, result));
            }
        }
    }

    /**
     * Returns the panel to idle: the flag is cleared, the container enabled, keep-screen-on
     * released, volume polling stopped, the spinner hidden and focus abandoned.
     */
    private void resetSpeech() {
        recording = false;
        speechContainer.setEnabled(true);
        setKeepScreenOn(false);
        hideVolumeLayout();
        HxLog.debug("resetSpeech hideLoadingLayout");
        hideLoadingLayout();
        audioFocus.abandonFocus();
        hintText.setVisibility(View.VISIBLE);
        recordIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while the recognizer is null. The stop path only asks the recognizer to stop,
     * and the visual change follows later in onEndOfSpeech.
     */
    private void toggleRecord() {
        if (speechRecognizer != null) {

            if (recording) {
                HxLog.error("录音停了...");
                speechRecognizer.stopRecord();
                recording = false;
            } else {
                HxLog.error("录音中...");
                audioFocus.requestFocus();
                recording = true;
                setKeepScreenOn(true);
                speechRecognizer.startRecord();
                showVolumeLayout();
                // Clearing the flag lets this session's results pass dealResult after an earlier
                // cancel.
                mIsCanceled = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only speechContainer is registered with this listener.
        switch (v.getId()) {
            case R.id.speechContainer:
                toggleRecord();
                break;
            default:
                break;
        }
    }
}
