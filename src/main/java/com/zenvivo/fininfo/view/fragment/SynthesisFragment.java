/*
 * Provides the text-to-speech screen: the user types text, picks a speed on a seek bar and starts
 * or stops playback through one synthesizer built in onCreate. Taps go through onClick to
 * startSpeaking, which strips emojis, checks the text, shows a loading dialog and hands the text
 * to the synthesizer. Results come back through speechListener, which swaps the play/stop icon,
 * keeps the screen on and takes or gives up audio focus. Keyboard show and hide events from the
 * observer switch between the large play button and the small play and clear buttons. The chosen
 * speed is saved in onPause into the static lastSpeed and put back on the bar in onResume.
 */
package com.zenvivo.fininfo.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.AudioFocusHelper;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.SoftKeyboardObserver;
import com.zenvivo.fininfo.view.ThsLoginActivity;
import com.zenvivo.fininfo.view.VoiceStoreActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.base.BaseFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;
import com.zenvivo.fininfo.voice.EmptySynthesizeListener;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.vdurmont.emoji.EmojiParser;

/**
 * 文本朗读功能
 */
public class SynthesisFragment extends BaseFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, SoftKeyboardObserver.KeyboardListener {
    private ViewGroup synthesisLayout;
    private EditText contentEditText;
    private ImageView speechImage;


    /**
     * Created in onCreate, before any view exists, and shared by every play, stop and speed call
     * in this fragment.
     */
    private SynthesizeManager speechSynthesizer;// 语音合成客户端

    private ViewGroup floatLayout;
    private SeekBar speedSeekBar;
    private LinearLayout speedRateLayout;
    private int screenHeight;

    private View rootLayout;

    private TextView cleanEditView;
    private ImageView smallSpeechImage;

    private TextView cleanView;
    private SoftKeyboardObserver keyboardMonitor;

    /**
     * pendingIndex, userVisible, screenHeight and layoutReady are only written in this class,
     * never read.
     */
    private int pendingIndex = 1;
    private boolean userVisible;
    private TextView currentAudioNameView;
    private TextView selectView;
    private TextView textLengthView;

    private SpeechProgressDialog loadingDialog;
    private AudioFocusHelper audioFocusManager;
    /**
     * Filled in onAttach, because getString needs an attached context.
     */
    private String girlText = "";
    private String englishText = "";

    public static SynthesisFragment newInstance() {
        return new SynthesisFragment();
    }

    /**
     * The synthesizer and the audio focus helper are built here rather than in onCreateView, so
     * they survive view recreation and exist before speechListener or stopSpeaking can use them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        initSynthesizer();
        initAudioFocus();
        HxLog.debug("SynthesisFragment onCreate 耗时 -> " + (System.currentTimeMillis() - start));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        // Inflated with a null parent, so the layout's root layout parameters are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_read_book, null);
        bindViews(view);
        setupListeners(view);
        loadScreenHeight();
        HxLog.debug("SynthesisFragment onCreateView 耗时 -> " + (System.currentTimeMillis() - start));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        girlText = getString(R.string.hexin_speech_girl_text);
        englishText = getString(R.string.hexin_speech_girl_english_text);
    }


    private void bindViews(View view) {
        synthesisLayout = (ViewGroup) view.findViewById(R.id.synthesis_layout);
        contentEditText = (EditText) view.findViewById(R.id.content_et);
        speechImage = (ImageView) view.findViewById(R.id.iv_speech);
        floatLayout = (ViewGroup) view.findViewById(R.id.float_layout);
        speedSeekBar = (SeekBar) view.findViewById(R.id.sb_speed_rate);
        speedRateLayout = (LinearLayout) view.findViewById(R.id.ll_speed_rate);
        rootLayout = view.findViewById(R.id.ll_root);
        cleanEditView = (TextView) view.findViewById(R.id.tv_clean_edit);
        smallSpeechImage = (ImageView) view.findViewById(R.id.iv_speech_small);
        cleanView = (TextView) view.findViewById(R.id.clean_tv);
        currentAudioNameView = (TextView) view.findViewById(R.id.tvCurrentAudioName);
        selectView = (TextView) view.findViewById(R.id.tvSelect);
        textLengthView = (TextView) view.findViewById(R.id.tvTextLength);
    }

    private void setupListeners(View view) {
        // The observer watches rootLayout and reports to this fragment through onKeyboardShown,
        // onKeyboardChanged and onKeyboardHidden; onDestroyView removes the listener again.
        keyboardMonitor = new SoftKeyboardObserver(rootLayout);
        ImageView smallIv = (ImageView) view.findViewById(R.id.speech_small_iv);
        smallIv.setOnClickListener(this);
        synthesisLayout.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        speechImage.setOnClickListener(this);
        cleanEditView.setOnClickListener(this);
        smallSpeechImage.setOnClickListener(this);
        cleanView.setOnClickListener(this);
        selectView.setOnClickListener(this);

        speedSeekBar.setOnSeekBarChangeListener(this);
        keyboardMonitor.addListener(this);

        // Puts the cursor after any text already in the field; the cursor stays hidden until the
        // keyboard opens.
        contentEditText.setSelection(contentEditText.getText().toString().length());
        contentEditText.setCursorVisible(false);

        loadingDialog = new SpeechProgressDialog(getContext());
        synthesisLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        // Sets the counter once for the initial text, since the watcher below only fires on later
        // edits.
        updateTextLength(contentEditText.getText().length());
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTextLength(s.length());
            }
        });
    }

    /**
     * Shows the count against a limit of 30 and turns it to the error colour from 30 up: 29 gives
     * "29/30" in the main colour, 30 or 31 give "30/30" or "31/30" in the error colour. Nothing
     * here stops typing past 30.
     */
    private void updateTextLength(int length) {
        if (length >= 30) {
            textLengthView.setTextColor(getResources().getColor(R.color.text_error));
        } else {
            textLengthView.setTextColor(getResources().getColor(R.color.text_main));
        }
        textLengthView.setText(length + "/30");
    }

    /**
     * Shows the selected voice's name, or a fixed default name when no voice is stored.
     */
    private void updateAudioName() {
        AudioInfo voice = UserPrefs.getInstance().getSelectedVoice();
        if (voice != null) {
            currentAudioNameView.setText(voice.getAudioName());
        } else {
            currentAudioNameView.setText("小花");
        }
    }

    /**
     * isShow is true while the keyboard is open: the large play button is hidden, and the clear
     * button and small play button take its place.
     */
    private void updateSpeechButtons(boolean isShow) {
        speechImage.setVisibility(isShow ? View.GONE : View.VISIBLE);
        cleanEditView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        smallSpeechImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void loadScreenHeight() {
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
    }


    private void initSynthesizer() {
        speechSynthesizer = new SynthesizeManager(getContext());
    }

    /**
     * 注册音频焦点检测监听器
     */
    private void initAudioFocus() {
        audioFocusManager = new AudioFocusHelper(getContext(), mAudioFocusChangeListener);
    }

    /**
     * Routes every registered click: background taps close the keyboard, the large button toggles
     * play, both small play views speak, both clear views empty the field, and the select view
     * opens the voice store or a login prompt.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ll_root:
            case R.id.synthesis_layout:
                hideKeyboard();
                break;
            case R.id.iv_speech:
                toggleSpeech();
                break;
            case R.id.speech_small_iv:
            case R.id.iv_speech_small:
                speakFromSmallButton();
                break;
            case R.id.clean_tv:
            case R.id.tv_clean_edit:
                contentEditText.setText("");
                break;
            case R.id.tvSelect:
                if (UserPrefs.getInstance().isLogin()) {
                    VoiceStoreActivity.start(getActivity(), true);
                } else {
                    showLoginHint();
                }
                break;
        }
    }

    private void showLoginHint() {
        showConfirmDialog("选择播报助手需要先登录账号", "取消", "去登录");
    }

    /**
     * The action callback opens the login screen whatever tag or value the dialog passes back.
     */
    private void showConfirmDialog(String content, String leftButtonText, String rightButtonText) {
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent(content)
                .setRightButtonText(rightButtonText)
                .setLeftButtonText(leftButtonText)
                .build();
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String tag, String value) {
                startActivity(new Intent(getActivity(), ThsLoginActivity.class));
            }
        });
        dialog.show(getChildFragmentManager(),"");
    }

    /**
     * Stops playback if the synthesizer reports it is speaking; otherwise starts a new speech from
     * the current text.
     */
    private void toggleSpeech() {
        (speechSynthesizer.isSpeaking()
                ? (Runnable) speechSynthesizer::stop
                : ((Runnable) this::startSpeaking))
                .run();
    }

    /**
     * Checks for empty text before closing the keyboard, so an empty field keeps the keyboard open
     * and only shows the message; startSpeaking repeats the same checks.
     */
    private void speakFromSmallButton() {
        String text = EmojiParser.removeAllEmojis(contentEditText.getText().toString()).trim();
        if (TextUtils.isEmpty(text)) {
            showToastRes(R.string.hexin_speech_empty_text);
            return;
        }
        hideKeyboard();
        startSpeaking();
    }

    /**
     * Set on the synthesizer before every speech in startSpeaking.
     */
    private EmptySynthesizeListener speechListener = new EmptySynthesizeListener() {
        @Override
        public void onSpeechStart() {
            HxLog.warn("onSpeakStart");
            setKeepScreenOn(true);
            speechImage.setImageResource(R.drawable.ic_stop_white);
            loadingDialog.dismiss();
            audioFocusManager.requestFocus();
        }

        @Override
        public void onTextSent(String text) {
            HxLog.warn("onAudioReceiveFinish");
            loadingDialog.dismiss();
        }

        // Stop and complete leave the same state: play icon, screen allowed to sleep, audio focus
        // released.
        @Override
        public void onSpeechStop() {
            setKeepScreenOn(false);
            speechImage.setImageResource(R.drawable.ic_play_white);
            audioFocusManager.abandonFocus();
        }

        @Override
        public void onSpeechComplete() {
            setKeepScreenOn(false);
            speechImage.setImageResource(R.drawable.ic_play_white);
            audioFocusManager.abandonFocus();
        }


        // Dismisses the loading dialog and restores the play icon, then shows the error text
        // passed in by the synthesizer.
        @Override
        public void onError(int code, String error) {
            HxLog.debug("onError  " + code + "  " + error);
            setKeepScreenOn(false);
            loadingDialog.dismiss();
            speechImage.setImageResource(R.drawable.ic_play_white);
            showToast(error);
        }
    };

    /**
     * Text is stripped of emojis and trimmed first, so a field holding only emojis and spaces
     * counts as empty. Text longer than 65535 characters is refused with a message before the
     * empty check.
     */
    private void startSpeaking() {
        String text = EmojiParser.removeAllEmojis(contentEditText.getText().toString()).trim();
        if (text.length() > 65535) {
            showToast("允许合成的最大长度为65535");
            return;
        }
        if (TextUtils.isEmpty(text)) {
            showToastRes(R.string.hexin_speech_empty_text);
            return;
        }
        // Cancelling the loading dialog, for example with back, stops the synthesis it was waiting
        // for.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                speechSynthesizer.stop();
            }
        });
        loadingDialog.showSpeechSynthesizing();
        speechSynthesizer.setSynthesizeListener(speechListener);
        // The speed is read from the bar at each start, so a bar change takes effect from the next
        // speech.
        speechSynthesizer.setSpeedValue((int) getSpeedRate());
        speechSynthesizer.speakDefault(text);
    }

    /**
     * Maps bar progress linearly onto 50 to 200: progress 0 gives 50, 50 gives 125, 100 gives 200.
     * startSpeaking and onPause cast the result to int, so progress 33 gives 99.5, stored as 99.
     */
    private double getSpeedRate() {
        return (speedSeekBar.getProgress() * 1.0) / 100.0 * 150 + 50;
    }

    /**
     * The null check covers calls made before onCreate has built the synthesizer, such as an early
     * setUserVisibleHint.
     */
    private void stopSpeaking() {
        if (speechSynthesizer != null && speechSynthesizer.isSpeaking()) {
            speechSynthesizer.stop();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Hiding the fragment, for example by paging away from it, stops any speech in progress.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (!isVisibleToUser) {
            stopSpeaking();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Closing the keyboard and then telling the observer it is hidden puts the buttons, cursor
        // and float layout back in their keyboard-closed state.
        hideKeyboard();
        keyboardMonitor.notifyKeyboardHidden();
        // lastSpeed is static, so a speed saved in onPause carries over to a new instance,
        // and its bar shows it (speech takes the bar's speed). Before the first pause it is 0.
        speechSynthesizer.setSpeed(lastSpeed);
        if (lastSpeed > 0) {
            // Inverts getSpeedRate: a saved speed of 125 gives (125 - 50) * 100 / 150 = 50, so the
            // bar returns to its middle.
            speedSeekBar.setProgress((int) Math.round((lastSpeed - 50) * 100 / 150.0));
        }
        HxLog.error("onResume");
        try {
            // Resize mode makes the window shrink when the keyboard opens, which is the height
            // change the keyboard observer reacts to. Any exception, such as one thrown without an
            // activity, is printed and ignored.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateAudioName();
        // The engine follows the selected voice, or the default voice when none is selected, so a
        // choice made in the voice store applies after returning here.
        AudioInfo voice = UserPrefs.getInstance().getSelectedVoice();
        if (voice == null) {
            voice = AudioInfo.createDefaultAudioInfo();
        }
        SynthesizerConfig.getInstance().setEngineName(voice.getEngineName());
    }

    @Override
    public void onPause() {
        long start = System.currentTimeMillis();
        super.onPause();
        // The dialog is closed and speech stopped before the speed is saved, so nothing keeps
        // playing or waiting while the fragment is paused.
        loadingDialog.dismiss();
        speechSynthesizer.stop();
        hideKeyboard();
        int speedRate = (int) (getSpeedRate());
        speechSynthesizer.setSpeedValue(speedRate);
        // The value is read back from the synthesizer, not from the bar, and stored in the static
        // field that onResume reads.
        lastSpeed = speechSynthesizer.getSpeed();
        HxLog.debug("BaseRecognitionFragment onPause 耗时 -> " + (System.currentTimeMillis() - start));
    }

    private boolean layoutReady;
    /**
     * Sets layoutReady on the first global layout of synthesisLayout. The listener stays
     * registered, so it runs again on every later layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!layoutReady) {
                layoutReady = true;
            }
        }
    };

    /**
     * Opening the keyboard to edit stops any speech in progress, shows the float layout and swaps
     * in the small play and clear buttons.
     */
    @Override
    public void onKeyboardShown(int heightPx) {
        HxLog.error("onSoftKeyboardOpened");
        updateSpeechButtons(true);
        contentEditText.setCursorVisible(true);
        showFloatLayout(heightPx);
        stopSpeaking();
    }

    @Override
    public void onKeyboardChanged(int heightPx) {
        contentEditText.setCursorVisible(true);
        showFloatLayout(heightPx);
        HxLog.error("onSoftKeyboardChanged -> " + heightPx);
    }

    @Override
    public void onKeyboardHidden() {
        HxLog.error("onSoftKeyboardClosed");
        updateSpeechButtons(false);
        contentEditText.setCursorVisible(false);
        floatLayout.setVisibility(View.GONE);
    }

    private void showFloatLayout(int heightPx) {
        floatLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Uses the edit field's window token, so it closes the keyboard for this window even when
     * another view holds focus.
     */
    public void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }

    /**
     * The flag is set on the large play button, so the screen is kept awake only while that view
     * is shown.
     */
    private void setKeepScreenOn(boolean on) {
        speechImage.setKeepScreenOn(on);
    }
    /**
     * Every kind of focus loss, including short and duckable ones, stops speech instead of pausing
     * or lowering volume. Focus is not taken back when it returns.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    stopSpeaking();
                    break;
            }
        }
    };

    /**
     * Static, so it is shared by all instances and kept for the life of the process; 0 means no
     * speed has been saved yet.
     */
    public static int lastSpeed = 0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the speed bar stops playback, because the new speed applies from the next
        // speech.
        stopSpeaking();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Removing the listener stops the observer from calling back into views that are being torn
     * down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        keyboardMonitor.removeListener(this);
    }

    public String getContentText() {
        return contentEditText.getText().toString();
    }
}
