/*
 * Drives a recognition round against CommunicationService and reports to a RecognitionListener on
 * the main thread. startRecognize cancels any earlier round, registers the session, token and
 * result callbacks, and starts recording. The session start sends the JSON token, and the token
 * callback starts AudioFileSender along with periodic result requests. Recording stops on speech
 * timeout, on a noise-detector silence timeout, through endRecording or on network loss, and the
 * sender's completion sends the end packet. Results, errors and timeouts go through postMessage to
 * the handler. The AudioState and RecognizeState singletons and the static canceled flag are
 * shared state that decides whether a round returns to wake-up or ends.
 */
package com.zenvivo.recognize.library.pipeline;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.RecognitionListener;
import com.zenvivo.recognize.library.audio.AudioRecorder;
import com.zenvivo.recognize.library.audio.NoiseDetector;
import com.zenvivo.recognize.library.command.AudioSender;
import com.zenvivo.recognize.library.callback.RecognizeCallback;
import com.zenvivo.recognize.library.callback.StatusListener;
import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.utils.NetworkUtils;
import com.zenvivo.recognize.library.network.NetworkChangeListener;
import com.zenvivo.recognize.library.network.NetworkStatusReceiver;
import com.zenvivo.recognize.library.result.ErrorInfo;
import com.zenvivo.recognize.library.result.RecognizeResult;
import com.zenvivo.recognize.library.session.CommunicationService;
import com.zenvivo.recognize.library.session.state.SessionState;
import com.zenvivo.recognize.library.session.status.SessionStatusCallback;
import com.zenvivo.recognize.library.state.AudioState;
import com.zenvivo.recognize.library.state.RecognizeState;
import com.zenvivo.recognize.library.wakeup.AudioProcessor;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 识别事件统一处理器
 */

public class RecognizeController implements SessionListener {

    private Context context;
    private RecognitionListener listener;
    private AsrConfig config;
    private NoiseDetector noiseDetector;
    private AudioState audioState;
    private AudioRecorder audioRecorder;
    private AudioFileSender fileSender;

    private Timer timeOutTimer; //录音超时定时器
    private Timer recognizeTimer; //识别结果超时定时器
    private Timer instanceTimer; //识别即时请求定时器

    private TimerTask timeOutTask;
    private TimerTask recognizeTask;
    private TimerTask instanceTask;
    /**
     * Public, static and shared by every instance. releaseRecognizer sets it true and
     * startRecognize sets it false. While it is true, startTimeOutTask returns early and the token
     * callback does not start sending.
     */
    public static boolean canceled = false;
    private AudioProcessor wakeupProcessor;

    public RecognizeController(Context context) {
        this.context = context;
        this.noiseDetector = new NoiseDetector();
        this.audioState = AudioState.getInstance();
        this.audioRecorder = AudioRecorder.getInstance(context, noiseDetector);
        this.fileSender = new AudioFileSender();
        this.config = AsrConfig.getInstance();

        NetworkStatusReceiver.getInstance().addListener(networkCallback);
    }

    public void setCanceled(boolean canceled) {
        Logger.debug("setCanceled -> " + canceled);
        RecognizeController.canceled = canceled;
    }

    /**
     * Posts error -2003 when audio is already being dealt with, and does nothing more when the
     * network check fails, since that check posts -2001 itself. When no service instance exists
     * yet, it only starts the service and recording does not begin in this call.
     */
    public void startRecognize() {
        if (audioState.isDealing()) {
            postError(4, -2003, "语音麦克风正忙");
        } else {
            if (isNetworkAvailable()) {
                cancelRecognize();
                // cancelRecognize leaves canceled true, so the flag is cleared here before
                // recording. Without this, startTimeOutTask would skip arming and the token
                // callback would never start sending.
                canceled = false;
                CommunicationService service = CommunicationService.getInstance();
                if (service != null) {
                    connectService(service);
                    beginRecording();
                } else {
                    Intent intent = new Intent(context, CommunicationService.class);
                    context.startService(intent);
                }
            }
        }
    }

    public boolean isNetworkAvailable() {
        if (!NetworkUtils.isNetworkConnected(context)) {
            postError(4, -2001, "网络连接不可用");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The callbacks are registered before the start intent carrying the connect extra, so the
     * session-start and token events reach this controller.
     */
    public void connectService(CommunicationService service) {
        service.registerSessionListener(sessionCallback);
        service.registerStatusListener(tokenCallback);
        service.registerRecognizeCallback(resultCallback);

        Intent intent = new Intent(context, CommunicationService.class);
        intent.putExtra("connect_recognize_key", "connect_recognize_flag");
        context.startService(intent);
    }

    /**
     * Acts only while dealing. The end-of-speech code is 24, while the speech timeout uses 23.
     */
    public void endRecording() {
        if (audioState.isDealing()) {
            stopRecording();
            postError(2, 24, "结束录音");
        }
    }

    /**
     * dealing is cleared last, after the recorder is stopped and everything is released.
     */
    public void cancelRecognize() {
        audioRecorder.stop();
        releaseRecognizer();
        audioState.setDealing(false);
    }

    /**
     * A decoding round (state 2) goes back to wake-up (state 1) when recognizing with wake-up
     * enabled. Then the record file is deleted, the sender and detector are stopped, all three
     * timers are cancelled, the session is ended and canceled is set.
     */
    public void releaseRecognizer() {
        Logger.error("onlyCancelRecognizer");
        int state = audioState.getDealState();
        if (2 == state) {
            boolean recognizing = RecognizeState.getInstance().isRecognizing();
            boolean wakeupEnabled = RecognizeState.getInstance().isWakeupEnabled();
            if (recognizing && wakeupEnabled) {
                Logger.error("onlyCancelRecognizer 切换至唤醒");
                audioState.setDealState(1);
            }
        }

        audioRecorder.deleteRecordFile();
        fileSender.stop();
        noiseDetector.stop();
        noiseDetector.setCallback(null);

        cancelInstanceTimer();
        stopTimeOutTask();
        cancelRecognizeTimer();

        // Asks the service to stop the session of type 0, the recognition session.
        AudioSender.stopSession(0);

        SessionState.setActive(false);
        canceled = true;
    }

    public double getVolume() {
        return audioRecorder.getVolumeValue();
    }

    public void setListener(RecognitionListener listener) {
        this.listener = listener;
    }

    private void beginRecording() {
        // dealing is set before prepareRecord, so startNoiseDetector enables the detector.
        audioState.setDealing(true);
        audioRecorder.start();
        prepareRecord();
    }

    public void initRecorder() {
        audioRecorder.initFile(context);
    }

    /**
     * Clears any pending result deadline so that one left from a previous round cannot fire during
     * this recording.
     */
    public synchronized void prepareRecord() {
        startNoiseDetector();
        startTimeOutTask();
        cancelRecognizeTimer();
        Logger.error("startRecordPrepare");
    }

    /**
     * The result deadline is armed only while decoding (state 2). Turning streaming off lets the
     * sender finish at the next end of file, which leads to the end packet. The recorder and
     * dealing stay on only when decoding, recognizing and wake-up are all true, so audio keeps
     * flowing for the next wake-up.
     */
    private void stopRecording() {
        noiseDetector.stop();
        cancelInstanceTimer();
        stopTimeOutTask();

        if (audioState.getDealState() == 2) {
            startRecognizeTimer();
        }

        fileSender.setStreaming(false);
        noiseDetector.setEnabled(false);

        boolean recognizeState = (2 == audioState.getDealState());
        boolean recognizing = RecognizeState.getInstance().isRecognizing();
        boolean wakeupEnabled = RecognizeState.getInstance().isWakeupEnabled();
        if (!(recognizeState && recognizing && wakeupEnabled)) {
            audioRecorder.stop();
            audioState.setDealing(false);
        }
    }

    private synchronized void startInstanceTimer() {
        // An existing timer means requests are already running, so a second one is never created.
        if (instanceTimer != null) {
            Logger.debug("startInstanceRequest instanceTimer != null");
        } else {
            // Armed only for a positive interval while dealing. It sends command 33 after 1 s and
            // then every interval seconds. Example: 2 sends at 1 s, 3 s, 5 s and so on.
            if (config.getResultRequestInterval() > 0 && audioState.isDealing()) {
                instanceTimer = new Timer();
                instanceTask = new TimerTask() {
                    @Override
                    public void run() {
                        AudioSender.sendResultRequest(config.getLanguageCode());
                    }
                };

                long delay = 1000;
                long period = config.getResultRequestInterval() * 1000;
                instanceTimer.scheduleAtFixedRate(instanceTask, delay, period);
            }
        }
    }

    /**
     * Does nothing when canceled or already armed. The delay is key_speech_timeout in seconds, so
     * 8 gives 8000 ms. On expiry the task runs on the Timer thread, stops recording and posts end
     * of speech with code 23.
     */
    public synchronized void startTimeOutTask() {
        Logger.debug("startTimeOutTask IsCanceled -> " + canceled);
        if (canceled)
            return;

        if (timeOutTimer != null) {
            Logger.debug("startTimeOutTask timeOutTimer != null");
        } else {
            timeOutTimer = new Timer();
            timeOutTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.debug("录音超时检测停止");
                    stopRecording();
                    postError(2, 23, "结束录音");
                }
            };
            long dealy = config.getParamInt("key_speech_timeout") * 1000;
            Logger.debug("startTimeOutTask delay -> " + dealy);
            timeOutTimer.schedule(timeOutTask, dealy);
            Logger.debug("录音超时检测开始");
        }
    }

    /**
     * Deadline for a result, set from getResultTimeout in seconds. Example: 5 gives 5000 ms. On
     * expiry it posts 16 (onError -2106), then either returns to wake-up or cancels.
     */
    private synchronized void startRecognizeTimer() {
        if (recognizeTimer != null) {
            Logger.debug("startRecognizeTask recognizeTimer != null");
        } else {
            recognizeTimer = new Timer();
            recognizeTask = new TimerTask() {
                @Override
                public void run() {
                    postMessage(16, "网络请求超时");

                    if (RecognizeState.getInstance().isRecognizing()) {
                        if (RecognizeState.getInstance().isWakeupEnabled()) {
                            Logger.error("MSR continueRecord -> audioState.setDealState(AudioState.DEAL_WAKEUP);");
                            audioState.setDealState(1);
                        }
                    } else {
                        cancelRecognize();
                    }

                    Logger.error("网络请求超时");
                    // Clears its own task and timer fields so the next startRecognizeTimer can arm
                    // again.
                    cancelRecognizeTimer();
                }
            };
            int dealy = config.getResultTimeout() * 1000;
            recognizeTimer.schedule(recognizeTask, dealy);
        }
    }

    /**
     * Cancels and nulls both the task and the timer so the next start builds fresh ones, and does
     * nothing when none is armed. stopTimeOutTask and cancelRecognizeTimer follow the same
     * pattern.
     */
    public synchronized void cancelInstanceTimer() {
        if (instanceTask != null) {
            instanceTask.cancel();
            instanceTask = null;
        }
        if (instanceTimer != null) {
            instanceTimer.cancel();
            instanceTimer = null;
        }
    }

    private synchronized void stopTimeOutTask() {
        if (timeOutTask != null) {
            Logger.debug("stopTimeOutTask");
            timeOutTask.cancel();
            timeOutTask = null;
        }
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
    }

    public synchronized void cancelRecognizeTimer() {
        if (recognizeTask != null) {
            recognizeTask.cancel();
            recognizeTask = null;
        }
        if (recognizeTimer != null) {
            recognizeTimer.cancel();
            recognizeTimer = null;
        }
    }

    /**
     * Streaming follows dealing. While recording is still running, the sender waits at end of file
     * for more audio; if recording has already stopped, it sends what is there and completes. The
     * result requests start alongside.
     */
    private void startSending() {
        File file = audioRecorder.getRecordFile();
        fileSender.setFile(file);
        fileSender.setListener(audioSendCallback);
        fileSender.setStreaming(audioState.isDealing());
        fileSender.start();

        startInstanceTimer();
    }

    /**
     * Runs only when VAD is enabled in AsrConfig, and the callback is set before the detector
     * starts.
     */
    public void startNoiseDetector() {
        if (config.isVadEnabled()) {
            noiseDetector.setCallback(noiseCallback);
            noiseDetector.setEnabled(audioState.isDealing());
            noiseDetector.start();
        }
    }

    private void postError(int message, int code, String info) {
        ErrorInfo error = new ErrorInfo();
        error.setCode(code);
        error.setMessage(info);
        postMessage(message, error);
    }

    /**
     * Message.obtain takes a pooled message. Sending through the main-looper handler means
     * listener calls run on the main thread, even when they are posted from Timer or sender
     * threads.
     */
    private void postMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * 识别结束后决定是否进入下一次交互
     */
    private void resumeAfterResult() {
        // In wake-up mode the recorder keeps running and only the state goes back to 1. Otherwise
        // recording ends, and a manual round also releases the wake-up processor when one is set.
        if (RecognizeState.getInstance().isRecognizing()) {
            if (RecognizeState.getInstance().isWakeupEnabled()) {
                //唤醒
                Logger.error("MSR continueRecord -> audioState.setDealState(AudioState.DEAL_WAKEUP);");
                audioState.setDealState(1);
            } else {
                //手动录音
                endRecording();

                if (wakeupProcessor != null)
                    wakeupProcessor.releaseWakeup();
            }
        } else {
            endRecording();
        }
    }

    /**
     * Works like stopRecording, but it always arms the result deadline and leaves the recorder and
     * dealing on. It is used for a silence timeout in wake-up mode.
     */
    private void resetWakeupState() {
        noiseDetector.stop();
        noiseDetector.setEnabled(false);
        fileSender.setStreaming(false);
        cancelInstanceTimer();
        stopTimeOutTask();
        startRecognizeTimer();
    }

    public void setWakeupProcessor(AudioProcessor processor) {
        this.wakeupProcessor = processor;
    }

    /**
     * Codes: 0 final result, 1 partial result, 2 end of speech, 3 start of speech after a wake-up,
     * 4 and 8 errors, 16 result timeout. postError(2, ...) with 23, 24 or a noise code also
     * arrives at case 2.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    String str = (String) msg.obj;
                    if (listener != null) {
                        listener.onPartialResult(str);
                    }
                }
                break;
                case 0: {
                    RecognizeResult result = (RecognizeResult) msg.obj;
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
                break;
                case 4:
                case 8: {
                    ErrorInfo error = (ErrorInfo) msg.obj;
                    if (listener != null) {
                        listener.onError(error.getCode(), error.getMessage());
                    }
                }
                break;
                case 3: {
                    if (listener != null) {
                        listener.onStartOfSpeech();
                    }
                }
                break;
                case 16: {
                    String msg1 = (String) msg.obj;
                    if (listener != null) {
                        listener.onError(-2106, msg1);
                    }
                }
                break;
                case 2: {
                    ErrorInfo end = (ErrorInfo) msg.obj;
                    if (listener != null) {
                        listener.onEndOfSpeech(end.getCode());
                    }
                }
                break;
            }
        }
    };

    private SessionStatusCallback sessionCallback = new SessionStatusCallback() {
        @Override
        public void onSessionStart() {
            // Sends command 30, the JSON token, with the configured language code.
            AudioSender.sendStart(config.getLanguageCode());
        }

        @Override
        public void onSessionEnd() {

        }
    };

    private StatusListener tokenCallback = new StatusListener() {
        @Override
        public void onStatus(int progress) {
            // Any progress value starts streaming unless the round was canceled; the value itself
            // is not used.
            Logger.info("获得解码令牌");
            if (!canceled) {
                startSending();
            }
        }

        @Override
        public void onFinish(int code) {
            // -2101 cancels the round and reports error 4. Code 2 is only logged, and any other
            // code is ignored.
            if (code == -2101) {
                Logger.error("权限验证未通过");
                cancelRecognize();
                postError(4, code, "权限验证未通过");
            } else if (code == 2) {
                Logger.error("获取解码令牌排队中");
            }
        }
    };

    private RecognizeCallback resultCallback = new RecognizeCallback() {
        @Override
        public void onRecognized(RecognizeResult result) {
            // The result deadline is cancelled before posting so a late timeout cannot also report
            // -2106. The session is then stopped and resumeAfterResult picks the next mode.
            Logger.info("识别结果：" + result);
            result.setResult(normalize(result.getResult()));
            cancelRecognizeTimer();
            postMessage(0, result);
            AudioSender.stopSession(0);
            resumeAfterResult();

            SessionState.setActive(false);
        }

        @Override
        public void onPartialResult(String text) {
            Logger.info("当前识别结果：" + text);
            text = normalize(text);
            postMessage(1, text);
        }

        @Override
        public void onError(int code, String message) {
            // Cancels first, so recording and timers are already stopped when the listener
            // receives error 8.
            cancelRecognize();
            postError(8, code, message);
        }
    };

    private AudioFileSender.SendCompleteListener audioSendCallback = new AudioFileSender.SendCompleteListener() {
        @Override
        public void onSendComplete() {
            // When decoding and recognizing, the state moves to 3 and a new record file is
            // prepared for the next round. The end packet, command 32, is sent in every case.
            audioRecorder.deleteRecordFile();
            int state = audioState.getDealState();
            if (state == 2 && RecognizeState.getInstance().isRecognizing()) {
                Logger.error("mAudioDataSendListener -> audioState.setDealState(AudioState.DEAL_NOTHING_AND_WAIT);");
                audioState.setDealState(3);
                audioRecorder.initFile(context);
            }
            AudioSender.sendEnd(config.getLanguageCode());
        }
    };

    private NoiseDetector.NoiseCallback noiseCallback = new NoiseDetector.NoiseCallback() {

        @Override
        public void onSpeechDetected() {
            //不用处理
        }

        @Override
        public void onSilenceTimeout(int code) {
            // The detector's code reaches the listener through onEndOfSpeech. In wake-up mode
            // resetWakeupState keeps the recorder running; otherwise recording stops.
            postError(2, code, "结束录音");
            boolean recognizing = RecognizeState.getInstance().isRecognizing();
            boolean wakeupEnabled = RecognizeState.getInstance().isWakeupEnabled();
            if (recognizing && wakeupEnabled) {
                resetWakeupState();
            } else {
                stopRecording();
            }
        }
    };

    private NetworkChangeListener networkCallback = new NetworkChangeListener() {
        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {
            //网络连接中断时
            if (audioState.isDealing()) {
                // Only a round in progress is canceled and reported with -2001; connect events are
                // ignored.
                cancelRecognize();
                postError(8, -2001, "网络连接不可用");
            }
        }
    };

    /**
     * Returns the text unchanged.
     */
    private String normalize(String text) {
        return text;
    }

    /**
     * 用于通知外部录音结束
     */
    @Override
    public void onComplete() {
        // Message 3 reaches the listener as onStartOfSpeech.
        postMessage(3, "");
        audioRecorder.getMinBufferSize(null);
    }

    /**
     * 用于通知外部出错
     */
    @Override
    public void onError(int code, String message) {
        // Cancels the round before reporting error 8 with the given code.
        cancelRecognize();
        postError(8, code, message);
        audioRecorder.getMinBufferSize(null);
    }
}
