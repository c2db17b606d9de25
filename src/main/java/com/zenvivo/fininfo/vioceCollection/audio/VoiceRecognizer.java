/*
 * Drives one speech recognition round from recording to result. startRecognize registers this
 * object's listeners on AudioUploadService and asks it to connect. When recording starts, a token
 * is requested; once it is granted, the recorder's file is streamed to the server, and mode 0 also
 * polls for partial results every second. submit marks recording done and starts a 13 s timeout.
 * When the sender has sent everything, an end packet follows, and the final result closes session
 * 0. Results, errors and stops reach the listeners through a main-thread Handler.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvivo.fininfo.model.entities.VoiceCollectionInfo;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.vioceCollection.audio.callback.ControlListener;
import com.zenvivo.fininfo.vioceCollection.audio.callback.ResultListener;
import com.zenvivo.fininfo.vioceCollection.audio.status.RecordStateListener;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecognizer {
    private Context mContext;
    private AudioRecorder audioRecorder;
    private AudioFileSender audioFileSender;
    private VoiceCollectionInfo currentInfo;

    private SessionCallback sessionCallback;
    /**
     * Checked when the token or the final result arrives; while it is set, both of those only
     * close session 0.
     */
    private boolean cancelled;
    private boolean recording;

    private Timer timeoutTimer;
    private TimerTask timeoutTask;

    private Timer pollingTimer;
    private TimerTask pollingTask;

    /**
     * Mode 0 reports partial and final results; mode 1 reports only a stop once the final result
     * comes.
     */
    private int mode;

    private AudioUploadListener recognizeListener;

    /**
     * Runs on the main looper, so socket and timer callbacks reach listeners on the main thread.
     * Codes: 1 error (its code in arg1), 2 partial result, 3 final result, 0 stop.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String errorMsg = (String) msg.obj;
                    if (sessionCallback != null) {
                        sessionCallback.onEvent(0, errorMsg);
                    }
                    if (recognizeListener != null) {
                        recognizeListener.onError(msg.arg1, errorMsg);
                    }
                    break;
                case 2:
                    String result = (String) msg.obj;
                    if (recognizeListener != null) {
                        recognizeListener.onPartialResult(result);
                    }
                    break;
                case 3:
                    String finalResult = (String) msg.obj;
                    if (recognizeListener != null) {
                        recognizeListener.onFinalResult(finalResult);
                    }
                    break;
                case 0:
                    if (sessionCallback != null) {
                        sessionCallback.onSessionStop();
                    }
                    break;
                default:
            }
        }
    };

    private RecordStateListener recordStateListener = new RecordStateListener() {
        @Override
        public void onRecordStart() {
            // The token request carries the current mode.
            AudioMessageSender.requestToken(mode);
        }

        @Override
        public void onRecordStop() {
        }
    };

    private ControlListener controlListener = new ControlListener() {
        @Override
        public void onTokenGranted(int code) {
            HxLog.info("获得解码令牌");
            if (cancelled) {
                HxLog.info("onTokenSuccess mIsCancel");
                stopTimeoutTimer();
                AudioMessageSender.closeSession(0);
                return;
            }
            startUpload();
        }
    };

    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onPartialResult(String result) {
            if (mode == 0) {
                sendMessage(2, result);
            }
        }

        @Override
        public void onFinalResult(String result) {
            if (cancelled) {
                HxLog.info("onResult mIsCancel");
                stopTimeoutTimer();
                AudioMessageSender.closeSession(0);
                return;
            }
            // A final result stops the timeout and closes session 0; mode 1 then reports a
            // stop, mode 0 the result.
            stopTimeoutTimer();
            AudioMessageSender.closeSession(0);
            if (mode == 1) {
                sendMessage(0, "");
                return;
            } else if (mode == 0) {
                sendMessage(3, result);
            }

        }

        @Override
        public void onError(int code, String message) {
            sendError(code, message);
            // Any error reported by the server aborts the round after the error is posted.
            abortRecognize();
        }
    };

    private AudioFileSender.SendCompleteListener sendCompleteListener = new AudioFileSender.SendCompleteListener() {
        @Override
        public void onSendComplete() {
            // Without submit there is no info, so the end packet carries an empty read content.
            if (currentInfo == null) {
                HxLog.error("onSendComplete mCurrInfo == null");
                currentInfo = new VoiceCollectionInfo();
                currentInfo.setReadContent("");
            }
            AudioMessageSender.sendEndPacket(currentInfo);
        }
    };

    public VoiceRecognizer(Context context, AudioRecorder recorder) {
        mContext = context;
        audioRecorder = recorder;
        audioFileSender = new AudioFileSender();
    }

    public void startRecognize(int mode) {
        // Resets per-round state, so a cancel from an earlier round no longer applies.
        cancelled = false;
        currentInfo = null;
        this.mode = mode;
        recording = true;

        AudioUploadService uploadService = AudioUploadService.getInstance();
        // Without a live instance, only the service is started: on this call no listeners are
        // registered and no recognition is requested.
        if (uploadService != null) {
            uploadService.setRecordStateListener(recordStateListener);
            uploadService.setControlListener(controlListener);
            uploadService.setResultListener(resultListener);

            Intent serviceIntent = new Intent(mContext, AudioUploadService.class);
            serviceIntent.putExtra("connect_recognize_key", "connect_recognize_flag");
            mContext.startService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(mContext, AudioUploadService.class);
            mContext.startService(serviceIntent);
        }
    }

    public void submit(VoiceCollectionInfo info) {
        currentInfo = info;
        // With recording false, the sender drains the rest of the file and then reports
        // completion.
        audioFileSender.setRecording(false);

        startTimeoutTimer();
        // Partial-result polling ends once input is submitted.
        stopResultPolling();
    }

    public void abortRecognize() {
        // The sender is stopped first, so a loop still running reports no completion and no end
        // packet follows.
        audioFileSender.stop();
        cancelled = true;
        audioFileSender.setRecording(false);
        stopTimeoutTimer();
        stopResultPolling();

        // Unlike cancelAndRevoke, this closes session 0 rather than revoking the token.
        AudioMessageSender.closeSession(0);
    }

    public void cancelAndRevoke() {
        audioFileSender.stop();
        cancelled = true;
        audioFileSender.setRecording(false);
        stopTimeoutTimer();
        stopResultPolling();

        AudioMessageSender.revokeToken();
    }


    private synchronized void startTimeoutTimer() {
        // Only one timeout runs at a time; a later start is ignored until stopTimeoutTimer clears
        // the timer.
        if (timeoutTimer != null) {
            HxLog.error("startRecognizeTask return");
            return;
        }

        int timeout = 13000;
        HxLog.error("启动识别超时检测任务 timeout = " + timeout);

        timeoutTimer = new Timer();

        timeoutTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer's thread; sendError hands the error, with code -2106, to the
                // main thread.
                HxLog.error("网络请求超时");
                sendError(-2106, "网络请求超时");
                abortRecognize();
            }
        };
        timeoutTimer.schedule(timeoutTask, timeout);
    }

    private synchronized void startResultPolling() {
        if (pollingTimer != null) {
            HxLog.error("startInstanceRequest return");
            return;
        }
        // No polling while recording is false.
        if (!recording) {
            return;
        }
        HxLog.error("请求当前识别结果");

        pollingTimer = new Timer();

        pollingTask = new TimerTask() {
            @Override
            public void run() {
                HxLog.error("startInstanceRequest 请求当前识别结果");
                AudioMessageSender.requestResult();
            }
        };

        long period = 1000L;
        HxLog.error("startInstanceRequest period -> " + period);

        // The first request goes out at once, then one every 1000 ms until stopResultPolling.
        pollingTimer.scheduleAtFixedRate(pollingTask, 0, period);
    }

    private synchronized void stopTimeoutTimer() {
        // Cancels both the task and the timer and nulls them, so a later start can create fresh
        // ones.
        if (timeoutTask != null) {
            HxLog.error("停止检测识别超时");
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private synchronized void stopResultPolling() {
        if (pollingTask != null) {
            HxLog.error("停止请求当前识别结果");
            pollingTask.cancel();
            pollingTask = null;
        }
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }

    private void startUpload() {
        audioFileSender.setFile(audioRecorder.getFile());
        audioFileSender.setSendCompleteListener(sendCompleteListener);
        // The sender waits for more data only while this object's recording flag is true.
        audioFileSender.setRecording(recording);
        audioFileSender.start();
        if (mode == 0) {
            // Partial results are polled only in mode 0, matching the partial-result filter.
            startResultPolling();
        }
    }

    private void sendMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    private void sendError(int code, String msg) {
        // The error code travels in arg1 and the text in obj, as the handler's case 1 expects.
        mHandler.obtainMessage(1, code, 0, msg).sendToTarget();
    }

    /**
     * Read by startUpload and startResultPolling; it does not change a sender that is already
     * running.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setSessionCallback(SessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    public void setRecognizeListener(AudioUploadListener uploadListener) {
        this.recognizeListener = uploadListener;
    }
}
