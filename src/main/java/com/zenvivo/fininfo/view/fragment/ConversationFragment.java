/*
 * Runs a chat screen where the user speaks or types a question, the text is posted to a chat
 * service, and each reply is added to a shared message list and read aloud. Voice input goes from
 * the record button through VoiceRecordStrategy to the recognizer, whose listener hands the final
 * text to dealResult; dealResult adds the user message and calls requestAnswer, and replies come
 * back through addAnswerMessage and startSynthesis. speakingPosition, mirrored into the robot
 * delegate, marks the reply being spoken and returns to -1 whenever playback stops, completes or
 * fails. Audio focus and keep-screen-on are taken when recording or speaking starts and released
 * when they end, and losing focus stops both. Views and managers are created in onCreateView, so
 * the listeners and most public methods need it to have run first.
 */
package com.zenvivo.fininfo.view.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.MultiTypeAdapter;
import com.zenvivo.fininfo.adapter.OnItemClickListener;
import com.zenvivo.fininfo.adapter.SpaceItemDecoration;
import com.zenvivo.fininfo.chat.AnswerMessage;
import com.zenvivo.fininfo.chat.ChatMessage;
import com.zenvivo.fininfo.chat.RecognizeResultDelegate;
import com.zenvivo.fininfo.chat.RecognizeRobotDelegate;
import com.zenvivo.fininfo.chat.TextMessage;
import com.zenvivo.fininfo.model.entities.QuestionResponse;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.network.ChatApi;
import com.zenvivo.fininfo.network.DefaultApiCallback;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;
import com.zenvivo.fininfo.utils.AudioFocusHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.SoftKeyboardObserver;
import com.zenvivo.fininfo.view.base.BaseFragment;
import com.zenvivo.fininfo.view.fragment.dialog.NewsDetailDialog;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadListener;
import com.zenvivo.fininfo.vioceCollection.audio.RecordStartListener;
import com.zenvivo.fininfo.voice.RecognizeManager;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.AudioRecorder;
import com.zenvivo.fininfo.widget.RecordButton;
import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.result.WakeupResult;
import com.zenvivo.recognize.library.state.RecognizeState;
import com.zenvivo.recognize.library.wakeup.WakeupController;
import com.zenvivo.recognize.library.wakeup.WakeupListener;
import com.zenvivo.synthesize.library.SynthesizeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the WakeupListener of the controller started in initRecognizer, so onResult and
 * onWakeupError below are called by that controller.
 */
public class ConversationFragment extends BaseFragment implements WakeupListener {
    public static final String TAG = ConversationFragment.class.getSimpleName();
    /**
     * Static, so the list outlives a recreated fragment and is shared by every instance;
     * onCreateView only creates it when null, and initSynthesizer asks for a greeting only while
     * it is empty. Adapter positions index straight into this list.
     */
    public static List<ChatMessage> chatMessages;//所有消息

    private LinearLayout rootLayout;
    private RelativeLayout networkErrorLayout;
    private TextView errorInfoView;
    private TextView sendView;
    private RecyclerView recognizeRecyclerView;
    private LinearLayout inputMethodLayout;
    private ImageView changeInputMethodView;
    private RecordButton recordButton;
    private EditText inputEditText;

    private MultiTypeAdapter chatAdapter;
    private RecognizeRobotDelegate robotDelegate;
    private RecognizeResultDelegate resultDelegate;
    private NewsDetailDialog answerDialog;
    private SoftKeyboardObserver keyboardVisibilityHelper;

    private RecognizeManager speechRecognizer;
    private SynthesizeManager speechSynthesizer;
    private AudioFocusHelper audioFocusManager;

    //0:语音输入 1 文字输入
    private int inputMode;
    /**
     * Set by cancelRecord and cleared by VoiceRecordStrategy.start, so results are dropped only
     * between a cancel and the next recording.
     */
    private boolean mIsCanceled;//表示是否本次语音识别已经取消
    /**
     * True from onSpeechStart until the stop, complete or error callback of the synthesizer.
     */
    private boolean isSpeaking;
    private boolean isKeyboardOpen;

    /**
     * Stamped by recordStartListener when the recognizer reports that recording began, and
     * compared in onRecordSuccess to reject recordings under one second.
     */
    private long recordStartTime;

    /**
     * Posts the delayed scroll used by scrollToBottom.
     */
    private Handler mHandler = new Handler();
    /**
     * Posts the delayed scroll from addMessage; its pending callbacks are removed in onDestroy.
     */
    private Handler scrollHandler = new Handler();
    private boolean isRecording = false;
    private boolean isPaused = false;//页面是否已暂停
    /**
     * Index into chatMessages of the reply being spoken, or -1 when none is; passed to
     * robotDelegate so that row draws as playing, and compared in onSpeechIconClick and
     * showAnswerDialog to choose between stop and play.
     */
    private int speakingPosition = -1;
    private boolean wakeUpPending = false;//是否刚被唤醒词唤醒
    /**
     * Set in dealResult when the listening line is spoken; cleared together with wakeUpPending
     * when synthesis fails.
     */
    private boolean wakeUpActive = false;//是否正在播放小花在听
    private WakeupController wakeupController;

    /**
     * Read from VoicePrefs the first time a logged-out user sends a request, then reused as both
     * user id and user name.
     */
    private String deviceId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: bindViews must come first because the next two calls use the views,
        // and chatMessages must exist before initRecyclerView wraps it in the adapter and before
        // initSynthesizer checks it for emptiness.
        View view = inflater.inflate(R.layout.fragment_conversation, null);
        if (chatMessages == null) {
            chatMessages = new ArrayList<>();
        }
        bindViews(view);
        setupListeners();
        initRecyclerView();
        //1.初始化识别机器人
        initRecognizer();
        //2.初始化创建焦点管理器
        audioFocusManager = new AudioFocusHelper(getContext(), audioFocusListener);
        //3.初始化合成器
        initSynthesizer();
        return view;
    }

    /**
     * Registered on the root layout's SoftKeyboardObserver in setupListeners and removed in
     * onDestroy; when the keyboard appears the list is scrolled to the latest message.
     */
    private SoftKeyboardObserver.KeyboardListener keyboardListener = new SoftKeyboardObserver.KeyboardListener() {
        @Override
        public void onKeyboardShown(int height) {
            Log.d(TAG, "onSoftKeyboardOpened: ");
            isKeyboardOpen = true;
            scrollToBottom();
        }

        @Override
        public void onKeyboardChanged(int height) {
            Log.d(TAG, "onSoftKeyboardChanged: ");
        }

        @Override
        public void onKeyboardHidden() {
            Log.d(TAG, "onSoftKeyboardClosed: ");
        }
    };

    /**
     * Wires the record button, the mode toggle, the text box and the send view. The saved input
     * mode is read and applied once before the toggle listener exists, so the screen opens in the
     * mode onDestroy last stored.
     */
    private void setupListeners() {
        //1.注册录音监听器
        recordButton.setAudioRecord(new VoiceRecordStrategy());
        // Called when the user finishes a recording; the recognized text does not arrive here but
        // later through recognizeListener.
        recordButton.setRecordListener(new RecordButton.OnRecordListener() {
            @Override
            public void onRecordSuccess(String audioPath) {
                Log.d(TAG, "onRecordSuccess 用户语音输入结束，关闭录音，开始识别");
                long recordTime = System.currentTimeMillis() - recordStartTime;
                Log.d(TAG, "onRecordSuccess: 实际录音时长" + recordTime);
                // Recordings shorter than one second are discarded, e.g. 800 ms cancels the
                // recognizer and clears loading at once. At 1500 ms the recognizer is stopped, and
                // loading stays on until onFinalResult or onError clears it.
                if (recordTime < 1000) {

                    speechRecognizer.cancel();
                    //识别做完才展示loading，这里停止识别，loading直接改为false
                    recordButton.setRecognizing(false);
                    Log.d(TAG, "onRecordSuccess: 实际录音时长太短，不进行识别");
                } else {
                    speechRecognizer.stopRecord();
                    //添加上loading，识别完成后再恢复正常
                    recordButton.setRecognizing(true);
                    CbasReporter.reportSimpleEvent("xx_chat.talk", startTime);
                }
                // Cleared in both branches, since either way the microphone is no longer in use by
                // the button.
                isRecording = false;
            }
        });
        // 0 means voice input and 1 means keyboard input; this value is written back to VoicePrefs
        // in onDestroy.
        inputMode = VoicePrefs.getInstance().getInputMethod();
        switchInputMode();
        changeInputMethodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the mode a tap would switch to: the keyboard icon while in voice
                // mode, the voice icon while typing.
                if (inputMode == 0) {
                    inputMode = 1;
                    changeInputMethodView.setBackgroundResource(R.drawable.ic_conversation_voice);
                } else {
                    inputMode = 0;
                    changeInputMethodView.setBackgroundResource(R.drawable.ic_conversation_keyboard);
                }
                switchInputMode();
            }
        });
        // Observes size changes of rootLayout to report the soft keyboard; the listener is removed
        // again in onDestroy.
        keyboardVisibilityHelper = new SoftKeyboardObserver(rootLayout);
        keyboardVisibilityHelper.addListener(keyboardListener);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only when the text has a non-space character, e.g. three spaces
                // leave it disabled; sendTextInput trims and checks again before sending.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    sendView.setEnabled(false);
                } else {
                    sendView.setEnabled(true);
                }
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextInput();
            }
        });

    }

    /**
     * Trims the typed text, adds it as a user message, clears the box and sends it. The same
     * message object goes to requestAnswer so its send state can be updated when the reply or a
     * network failure arrives. Clearing the box fires afterTextChanged, which disables send again.
     */
    private void sendTextInput() {
        String result = inputEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(result)) {
            CbasReporter.reportSimpleEvent("xx_chat.keyboard", startTime);
            TextMessage message = TextMessage.create();
            message.setContent(result);
            addMessage(message);
            inputEditText.setText("");
            requestAnswer(message);
        }
    }

    /**
     * The scroll runs 100 ms later, and the emptiness check and target index are read at that
     * time, so a message added in between is the one scrolled to.
     */
    private void scrollToBottom() {
        //可能有更好的办法
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no message yet there is no position to scroll to.
                if (!chatMessages.isEmpty()) {
                    recognizeRecyclerView.smoothScrollToPosition(chatMessages.size() - 1);
                }
            }
        }, 100);
    }

    private void hideKeyboard() {
        // Needs the fragment attached, since both getContext() and the view's window token come
        // from it.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(changeInputMethodView.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than always showing it, so if
        // the keyboard is already visible this call hides it.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Mode 0 shows only the record button and hides the keyboard; any other value shows the text
     * box and send view, focuses the box and opens the keyboard. Each switch reports its own event
     * through CbasReporter.
     */
    private void switchInputMode() {
        if (inputMode == 0) {
            inputEditText.setVisibility(View.GONE);
            sendView.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            hideKeyboard();
            CbasReporter.reportSimpleEvent("xx_chat.switch_talk", startTime);
        } else {
            inputEditText.setVisibility(View.VISIBLE);
            inputEditText.requestFocus();
            sendView.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
            showKeyboard();
            CbasReporter.reportSimpleEvent("xx_chat.switch_keyboard", startTime);
        }
    }

    private void initSynthesizer() {
        speechSynthesizer = new SynthesizeManager(getContext());
        // Only an empty history asks the server for a greeting, so returning to a screen that
        // already has messages adds no second greeting.
        if (chatMessages.isEmpty()) {
            requestGreeting();
        }
    }

    /**
     * Marks the row as playing and refreshes the adapter before speaking, so the icon changes at
     * once; the listener is set again on every call so this text's callbacks reach
     * synthesizeListener.
     */
    private void startSynthesis(String text, int messagePosition) {
        Log.d(TAG, "startSynthesis: content = " + text);
        Log.d(TAG, "startSynthesis: messagePosition = " + messagePosition);
        speakingPosition = messagePosition;
        robotDelegate.setPlayingPosition(speakingPosition);
        chatAdapter.notifyDataSetChanged();
        speechSynthesizer.setSynthesizeListener(synthesizeListener);
        speechSynthesizer.speakDefault(text);
    }


    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.lltRoot);
        networkErrorLayout = (RelativeLayout) view.findViewById(R.id.rltNetworkError);
        errorInfoView = (TextView) view.findViewById(R.id.tvErrorInfo);
        sendView = (TextView) view.findViewById(R.id.tvSend);
        recognizeRecyclerView = (RecyclerView) view.findViewById(R.id.recognize_rv);
        inputMethodLayout = (LinearLayout) view.findViewById(R.id.lltInputMethod);
        changeInputMethodView = (ImageView) view.findViewById(R.id.imvChangeInputMethod);
        recordButton = (RecordButton) view.findViewById(R.id.recordButton);
        inputEditText = (EditText) view.findViewById(R.id.etInput);
    }

    /**
     * Registers two delegates on one MultiTypeAdapter over chatMessages. Each click listener casts
     * the item at the clicked position, TextMessage for resultDelegate and AnswerMessage for
     * robotDelegate, so those clicks are only expected on rows of the matching type.
     */
    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recognizeRecyclerView.setLayoutManager(linearLayoutManager);
        chatAdapter = new MultiTypeAdapter(chatMessages);
        //用户发送结果代理类
        resultDelegate = new RecognizeResultDelegate(getActivity());
        resultDelegate.setClickListener(new RecognizeResultDelegate.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the failure icon resends the same TextMessage object, so no new row is
                // added; a successful reply then sets its send state back to 0.
                if (view.getId() == R.id.imvSendFailure) {
                    requestAnswer((TextMessage) chatAdapter.getItem(position));
                }
            }
        });
        chatAdapter.registerDelegate(resultDelegate);
        //点击消息收起键盘
        chatAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                hideKeyboard();
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });
        //语音提示结果代理类
        robotDelegate = new RecognizeRobotDelegate(getActivity());
        robotDelegate.setClickListener(new RecognizeRobotDelegate.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int i = view.getId();
                // The detail view opens the reply in a dialog; the speaker icon toggles playback
                // of that reply.
                if (i == R.id.tvDetail) {
                    AnswerMessage message = (AnswerMessage) chatMessages.get(position);
                    showAnswerDialog(message.getContent(), position);
                } else if (i == R.id.item_speech_iv) {
                    onSpeechIconClick(position);
                }
            }
        });
        chatAdapter.registerDelegate(robotDelegate);
        recognizeRecyclerView.setAdapter(chatAdapter);
        recognizeRecyclerView.addItemDecoration(new SpaceItemDecoration(20));
        recognizeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging the list hides the keyboard, as does tapping any row through the
                // adapter listener above.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Tells the dialog whether this reply is the one being spoken, so it opens in the matching
     * play state. The field keeps the last dialog shown, which the synthesis callbacks call
     * stopPlaying on.
     */
    private void showAnswerDialog(String answerText, int position) {
        answerDialog = NewsDetailDialog.newInstance(answerText, speakingPosition == position);
        answerDialog.setPlayListener(new AnswerDialogListener(position, answerText));
        answerDialog.show(getFragmentManager(), "aaa");
    }

    //播放内容或者停止播放
    private void onSpeechIconClick(int position) {
        // Tapping the icon of the reply being spoken stops it and clears the mark; tapping any
        // other reply calls startSynthesis, which moves the mark to that row.
        AnswerMessage message = ((AnswerMessage) chatMessages.get(position));
        if (position == speakingPosition) {
            speechSynthesizer.stop();
            resetSpeechPosition();
        } else {
            startSynthesis(message.getContent(), position);
        }
    }

    /**
     * Captures the position and text when the dialog opens, so play and stop act on that reply
     * even if speakingPosition has changed since.
     */
    private class AnswerDialogListener implements NewsDetailDialog.PlaybackListener {

        int position;
        private String text;

        public AnswerDialogListener(int position, String text) {
            this.position = position;
            this.text = text;
        }

        @Override
        public void onPlay(View view) {
            startSynthesis(text, position);
        }

        @Override
        public void onStopPlay(View view) {
            speechSynthesizer.stop();
            resetSpeechPosition();
        }
    }

    /**
     * The record button drives recording through this object. start stops any speech, takes audio
     * focus and starts the recognizer, then clears mIsCanceled so results from this recording
     * reach dealResult. Ending a recording is handled in onRecordSuccess, not in stop, and no file
     * path is given because the audio goes to the recognizer.
     */
    private class VoiceRecordStrategy implements AudioRecorder {

        @Override
        public void start() {
            Log.d(TAG, "MyRecordStrategy start 开始录音");
            stopSynthesis();
            audioFocusManager.requestFocus();
            isRecording = true;
            setKeepScreenOn(true);
            speechRecognizer.startRecord();
            mIsCanceled = false;
        }

        @Override
        public void stop() {
        }

        /**
         * Cancels the recognizer but leaves mIsCanceled, audio focus and keep-screen-on as they
         * are; cancelRecord is the path that also resets those.
         */
        @Override
        public void cancel() {
            Log.d(TAG, "MyRecordStrategy.cancel 取消录音");
            speechRecognizer.cancel();
            isRecording = false;
        }

        @Override
        public void release() {
        }

        @Override
        public double getAmplitude() {
            // The amplitude reported to the button is the recognizer's current volume.
            return speechRecognizer.getVolume();
        }

        @Override
        public String getFilePath() {

            return null;
        }
    }

    /**
     * Registered on the shared RecognizeManager in initRecognizer. Final text goes to dealResult
     * with an empty gender and clears the loading state; partial results only hide the error
     * banner.
     */
    private AudioUploadListener recognizeListener = new AudioUploadListener() {
        @Override
        public void onFinalResult(String text) {
            Log.d(TAG, "onResult: " + text);

            dealResult(text, "");
            setKeepScreenOn(false);
            Log.d(TAG, "onResult hideLoadingLayout");
            recordButton.setRecognizing(false);
        }

        @Override
        public void onPartialResult(String text) {
            Log.d(TAG, "onCurrentResult：" + text);
            hideError();
        }

        @Override
        public void onError(int code, String msg) {
            Log.e(TAG, "识别出错，code:" + code + "  msg:" + msg);
            // Only this code also releases the recording state, keep-screen-on and audio focus
            // through resetSpeech; every error shows its message and clears loading.
            if (code == -2106) {
                Log.e(TAG, "onError resetSpeech");
                resetSpeech();
            }
            showError(msg);
            recordButton.setRecognizing(false);
        }
    };

    /**
     * The banner is hidden again by a partial recognition result or by the start of speech.
     */
    private void showError(String info) {
        networkErrorLayout.setVisibility(View.VISIBLE);
        errorInfoView.setText(info);
    }

    private void hideError() {
        networkErrorLayout.setVisibility(View.GONE);
    }

    private RecordStartListener recordStartListener = new RecordStartListener() {
        @Override
        public void onStart() {
            recordStartTime = System.currentTimeMillis();
        }
    };

    /**
     * The host string is split at its colon into host and port, so it must hold exactly a name and
     * a number, e.g. "name:1234" sets host "name" and port 1234. The recognizer comes from
     * getInstance, so setting its listeners here replaces any set earlier. The wake-up controller
     * is only started when RecognizeState reports wake-up enabled.
     */
    protected void initRecognizer() {
        AsrConfig asrConfig = AsrConfig.getInstance();
        String hostName = "speech.example:6061"; //线上地址
        String[] split = hostName.split(":");
        asrConfig.setHost(split[0]);
        asrConfig.setPort(Integer.parseInt(split[1]));
        speechRecognizer = RecognizeManager.getInstance();
        speechRecognizer.setRecognizeListener(recognizeListener);
        speechRecognizer.setRecordStartListener(recordStartListener);
        if (RecognizeState.getInstance().isWakeupEnabled()) {
            wakeupController = new WakeupController(getContext());
            wakeupController.setListener(this);
            wakeupController.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isPaused is read in onSpeechStart, so speech that starts while paused is stopped at
        // once.
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before stopping synthesis so any start callback that still arrives sees the paused
        // state.
        isPaused = true;
        stopSynthesis();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the recording side: clears isRecording, turns off keep-screen-on and gives up audio
     * focus. Called from cancelRecord and from one recognizer error code.
     */
    private void resetSpeech() {
        isRecording = false;
        setKeepScreenOn(false);
        Log.d(TAG, "resetSpeech");
        audioFocusManager.abandonFocus();
    }

    @Override
    public void onResult(WakeupResult wakeupResult) {
        Log.d(TAG, "onResult: " + wakeupResult.getWord());
        stopSynthesis();
        wakeUpPending = true;
        dealResult("", "");
    }

    @Override
    public void onWakeupError(int errorCode, String errorMsg) {
        Log.d(TAG, "onWakeupError: " + errorMsg);
    }

    /**
     * Set on the synthesizer on each startSynthesis call. Stop, complete and error all clear the
     * playing mark and reset the dialog's play state when a dialog exists.
     */
    private SynthesizeListener synthesizeListener = new SynthesizeListener() {
        @Override
        public void onSpeechStart() {
            // Focus and keep-screen-on are taken even when paused; the pause check right after
            // stops speech at once in that case.
            isSpeaking = true;
            audioFocusManager.requestFocus();
            setKeepScreenOn(true);
            recognizeRecyclerView.scrollBy(0, 0);
            //页面已暂停时不播放
            if (isPaused) {
                stopSynthesis();
            }
            hideError();
        }

        @Override
        public void onSpeechStop() {
            Log.d(TAG, "mSynthesisListener onSpeakFinish 播放完成");
            setKeepScreenOn(false);
            audioFocusManager.abandonFocus();
            resetSpeechPosition();
            if (wakeUpActive) {
            }
            if (answerDialog != null) {
                answerDialog.stopPlaying();
            }
            isSpeaking = false;
        }

        @Override
        public void onSpeechComplete() {
            setKeepScreenOn(false);
            audioFocusManager.abandonFocus();
            resetSpeechPosition();
            isSpeaking = false;
            Log.d(TAG, "mSynthesisListener onSpeakFinish 播放停止");
            if (answerDialog != null) {
                answerDialog.stopPlaying();
            }
        }

        @Override
        public void onTextSent(String s) {

        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.d(TAG, "mSynthesisListener onError 合成失败，code:" + errorCode + "  msg:" + errorMsg);
            isSpeaking = false;
            resetSpeechPosition();
            if (wakeUpActive) {
                wakeUpActive = false;
                wakeUpPending = false;
            }
            setKeepScreenOn(false);
            showError(errorMsg);
            if (answerDialog != null) {
                answerDialog.stopPlaying();
            }
            recordButton.setRecognizing(false);
        }

        @Override
        public void onSpeechPause() {

        }

        @Override
        public void onSpeechResume() {

        }
    };

    /**
     * Runs for every recognized text, with an empty gender from onFinalResult. Results are dropped
     * while mIsCanceled is set. With wakeUpPending, an empty result becomes the wake word alone,
     * so the "listening" line is added and spoken, and wakeUpPending stays set so the next result
     * also gets the prefix. Any other non-blank result clears wakeUpPending, is added as the
     * user's message and is sent with requestAnswer. The trim is only used for the blank check;
     * the stored text is not trimmed.
     */
    private synchronized void dealResult(String res, String gender) {
        Log.w(TAG, "dealResult -> result: " + res + "sex: " + gender);
        if (mIsCanceled) {
            Log.w(TAG, "dealResult return mIsCanceled ");
            return;
        }
        String result = res;
        //被唤醒时在结果前加上唤醒词
        if (wakeUpPending) {
            // With wakeUpPending set, a result "X" becomes the wake word, a comma and "X", and an
            // empty result becomes the wake word alone.
            result = prependWakeupWord(res);
        }
        //识别结果为空不处理
        if (TextUtils.isEmpty(result.trim())) {
            Log.w(TAG, "dealResult: result return isEmpty");
            //过滤掉只说机器人关键词的情况
        } else if ("小花小花".equals(result) && wakeUpPending) {
            String wakeupString = "小花在听...";
            int messagePosition = addAnswerMessage(wakeupString);
            wakeUpActive = true;
            startSynthesis(wakeupString, messagePosition);
        } else {
            wakeUpPending = false;
            TextMessage userMessage = TextMessage.create();
            userMessage.setContent(result);
            userMessage.setSex(gender);
            chatMessages.add(userMessage);
            chatAdapter.notifyDataSetChanged();
            // Unlike addMessage, this scrolls at once instead of after a delay.
            recognizeRecyclerView.smoothScrollToPosition(chatMessages.size() - 1);
            requestAnswer(userMessage);
        }
    }

    /**
     * Empty input, null included since TextUtils.isEmpty treats null as empty, or input equal to
     * the wake word returns the wake word alone; anything else gets the wake word, a full-width
     * comma, then the input.
     */
    private String prependWakeupWord(String result) {
        StringBuilder builder = new StringBuilder("小花小花");
        if (!TextUtils.isEmpty(result) && !"小花小花".equals(result)) {
            builder.append("，");
            builder.append(result);
        }

        return builder.toString();
    }

    /**
     * Created by whichever request runs first and reused afterwards.
     */
    private ChatApi apiService;

    /**
     * Logged-in users are sent by user id and account; otherwise the device id fills both.
     * Callbacks that arrive after the fragment is detached return early, since views and context
     * may be gone. A blank or absent answer is replaced by a fixed fallback reply, which is added
     * and spoken like any answer.
     */
    private void requestAnswer(TextMessage request) {
        if (apiService == null) {
            apiService = ApiFactory.getChatApi();
        }
        String userId;
        String userName;
        if (UserPrefs.getInstance().isLogin()) {
            userId = UserPrefs.getInstance().getUserId();
            userName = UserPrefs.getInstance().getUserAccount();
        } else {
            if (deviceId == null) {
                deviceId = VoicePrefs.getInstance().getDeviceId();
            }
            userId = deviceId;
            userName = deviceId;
        }
        apiService.askQuestion(userId, userName, "question", request.getContent()).enqueue(new DefaultApiCallback<QuestionResponse>() {
            @Override
            public void onSuccess(ResponseEntity<QuestionResponse> response) {
                if (!isAdded()) {
                    return;
                }
                // Reset to 0 on every success, including the fallback branches, so a resent
                // message loses its failure state.
                request.setSendState(0);
                if (response.getData() != null && response.getData()
                        .getAnswer() != null) {
                    String result = response.getData().getAnswer().getTextAnswer().trim();
                    //过滤没有返回有效的答案的情况
                    if (TextUtils.isEmpty(result)) {
                        result = "这个问题太难了，我正在学习呢";
                    }
                    int position = addAnswerMessage(result);
                    startSynthesis(result, position);
                } else {
                    String result = "这个问题太难了，我正在学习呢";
                    int position = addAnswerMessage(result);
                    startSynthesis(result, position);
                }
            }

            @Override
            public void onError(int code, String msg, ResponseEntity<QuestionResponse> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isRequestSuccessful()) { //网络正常,服务器异常
                    String result = "这个问题太难了，我正在学习呢";
                    int position = addAnswerMessage(result);
                    startSynthesis(result, position);
                } else { //网络异常
                    // A network failure adds no reply; state 2 is stored on the message and the
                    // adapter redrawn, and resultDelegate's failure icon then allows resending.
                    request.setSendState(2);
                    chatAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Same identity rules and call as requestAnswer, but with type "firstopen" and empty text. A
     * greeting from a successful call is added without being spoken, while both error replies are
     * added and spoken, the network failure with its own text.
     */
    private void requestGreeting() {
        if (apiService == null) {
            apiService = ApiFactory.getChatApi();
        }
        String userId;
        String userName;
        if (UserPrefs.getInstance().isLogin()) {
            userId = UserPrefs.getInstance().getUserId();
            userName = UserPrefs.getInstance().getUserAccount();
        } else {
            if (deviceId == null) {
                deviceId = VoicePrefs.getInstance().getDeviceId();
            }
            userId = deviceId;
            userName = deviceId;
        }
        apiService.askQuestion(userId, userName, "firstopen", "").enqueue(new DefaultApiCallback<QuestionResponse>() {
            @Override
            public void onSuccess(ResponseEntity<QuestionResponse> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.getData() != null && response.getData()
                        .getAnswer() != null) {
                    String result = response.getData().getAnswer().getTextAnswer().trim();
                    //过滤没有返回有效的答案的情况
                    if (TextUtils.isEmpty(result)) {
                        result = "这个问题太难了，我正在学习呢";
                    }
                    addAnswerMessage(result);
                } else {
                    String result = "这个问题太难了，我正在学习呢";
                    addAnswerMessage(result);
                }
            }

            @Override
            public void onError(int code, String msg, ResponseEntity<QuestionResponse> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isRequestSuccessful()) { //仅仅服务器异常
                    String result = "这个问题太难了，我正在学习呢";
                    int position = addAnswerMessage(result);
                    startSynthesis(result, position);
                } else { //网络异常
                    String result = "网络好像开小差了...";
                    int position = addAnswerMessage(result);
                    startSynthesis(result, position);
                }
            }
        });
    }

    /**
     * 停止识别用户音频
     */
    public void cancelRecord() {
        // Set before cancelling, so a result that still arrives is dropped by dealResult.
        // speechRecognizer is checked because this public method may run before onCreateView,
        // which also makes the views and the focus helper that resetSpeech uses.
        mIsCanceled = true;
        if (null != speechRecognizer) {
            Log.w(TAG, "cancelRecord 取消识别");
            speechRecognizer.cancel();
            Log.w(TAG, "cancelRecord resetSpeech");
            resetSpeech();
        }
    }

    /**
     * 停止机器人说话
     */
    public void stopSynthesis() {
        speechSynthesizer.stop();
        resetSpeechPosition();
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        // The flag only holds while this view is visible, and the toggle view stays visible in
        // both input modes.
        changeInputMethodView.setKeepScreenOn(keepScreenOn);
    }

    private void resetSpeechPosition() {
        // -1 matches no row, so after the full refresh no reply draws as playing.
        speakingPosition = -1;
        robotDelegate.setPlayingPosition(speakingPosition);
        chatAdapter.notifyDataSetChanged();
    }

    private int addAnswerMessage(String message) {
        AnswerMessage answerMessage = AnswerMessage.create();
        answerMessage.setContent(message);
        // Returns the new reply's index, which startSynthesis uses to mark the row.
        return addMessage(answerMessage);
    }

    /**
     * The index is read right after the add, so it is the new message's position, e.g. a list of 3
     * returns 3. The scroll runs 200 ms later on scrollHandler and reads the size at that time.
     */
    private int addMessage(ChatMessage message) {
        chatMessages.add(message);
        chatAdapter.notifyDataSetChanged();
        scrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recognizeRecyclerView.smoothScrollToPosition(chatMessages.size() - 1);
            }
        }, 200);
        return chatMessages.size() - 1;
    }

    public static ConversationFragment newInstance() {
        Bundle args = new Bundle();
        ConversationFragment fragment = new ConversationFragment();
        // Arguments are an empty Bundle; the fragment needs no parameters.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every kind of loss, transient and duckable included, stops speech and cancels recording,
     * which sets mIsCanceled so a late result is dropped; regaining focus only logs, so nothing
     * resumes.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "onAudioFocusChange: 丢失录音焦点");
                    stopSynthesis();
                    cancelRecord();
                    recordButton.setRecognizing(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "onAudioFocusChange: 获得录音焦点");
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        //关闭前保存是语音输入还是键盘输入
        VoicePrefs.getInstance().setInputMethod(inputMode);

        speechRecognizer.stopRecord();
        if (wakeupController != null) {
            wakeupController.stop();
        }
        scrollHandler.removeCallbacksAndMessages(null);
        keyboardVisibilityHelper.removeListener(keyboardListener);
        super.onDestroy();
    }
}
