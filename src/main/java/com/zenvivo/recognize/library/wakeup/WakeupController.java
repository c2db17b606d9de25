/*
 * Connects the shared AudioRecorder to a per-recording AudioProcessor and delivers wake-up results
 * and errors to a WakeupListener on the main thread. start sets deal state 1, queues model loading
 * on the WakeupFun thread, and starts the recorder with audioListener. Its onStart builds a fresh
 * AudioProcessor, registers it with the RecognizeController and gives it resultListener. After a
 * wake-up is posted, resumeRecording hands audio to recognition in deal state 2 when recognizing
 * and online. When not recognizing and wake-up is disabled, it shuts down instead. cleanup stops
 * the recorder, drops the processor and queues the engine release.
 */
package com.zenvivo.recognize.library.wakeup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvivo.recognize.library.Recognizer;
import com.zenvivo.recognize.library.audio.AudioRecorder;
import com.zenvivo.recognize.library.result.StatusInfo;
import com.zenvivo.recognize.library.result.WakeupResult;
import com.zenvivo.recognize.library.pipeline.RecognizeController;
import com.zenvivo.recognize.library.session.CommunicationService;
import com.zenvivo.recognize.library.utils.ConfigPrefs;
import com.zenvivo.recognize.library.utils.Logger;

import java.io.File;

/**
 * 唤醒调度核心
 * 接收录音数据并交给底层处理，将唤醒结果和错误发送到主线程回调。
 */

public class WakeupController {

    private  Context context;
    //唤醒调度实现类
    private   AudioProcessor processor;
    //唤醒结果回调
    private WakeupListener listener;

    //本地录音
    private   AudioRecorder audioRecorder;
    //识别控制器

    private  RecognizeController controller;

    //通用配置
    private  com.zenvivo.recognize.library.state.ConfigHolder config;
    //系统状态，正在处理
    private com.zenvivo.recognize.library.state.AudioState audioState;
    //应用状态，正在识别、唤醒
    private com.zenvivo.recognize.library.state.RecognizeState recognizeState;

    //唤醒处理结果回调
    private ResultListener resultListener;
    //录音控制回调 (接收录音数据，并且交给底层)
    private  AudioListener audioListener;
    /**
     * 识别结果回调类，面向接口
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. what 0 carries a WakeupResult and 2 a StatusInfo; other
            // codes and null payloads are ignored.
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        notifyResult((WakeupResult) msg.obj);
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        notifyError((StatusInfo) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    public WakeupController(Context context) {
        this.context = context;
        this.audioState = com.zenvivo.recognize.library.state.AudioState.getInstance();
        this.config = com.zenvivo.recognize.library.state.ConfigHolder.getInstance();
        this.recognizeState = com.zenvivo.recognize.library.state.RecognizeState.getInstance();
        this.controller = Recognizer.getInstance(context).getController();
        // resultListener is still null at this point, but onStart reads the field when it runs,
        // after the constructor has assigned it below.
        audioListener = new AudioListener() {
            @Override
            public void onStart() {
                // A new processor for each recording start, so the chunk counters and the session
                // state begin fresh.
                processor = new AudioProcessor(config, context);
                controller.setWakeupProcessor(processor);
                processor.setCallback(resultListener);
            }

            @Override
            public void onAudioData(byte[] data, int length, int flag, File audioFile) {
                // Chunks that arrive while processor is null, before onStart or after cleanup, are
                // dropped.
                if (processor != null) {
                    processor.onAudioChunk(data, length, flag, audioFile);
                }
            }

            @Override
            public void onStop() {
                Logger.debug("停止录音");
            }

            @Override
            public void onError(int code, String message) {
                postError(code, message);  //发送错误
                cleanup();
            }
        };

        resultListener = new ResultListener() {
            @Override
            public void onWakeupResult(WakeupResult result) {
                // Called on the WakeupFun thread from AudioProcessor. The result is posted to the
                // main thread before recording is resumed or stopped.
                Logger.debug("唤醒结果 " + result.getWord());
                postResult(result);  //发送结果
                resumeRecording();
            }

            @Override
            public void onWakeupFailed() {
                Logger.debug("onWakeupFailed ");
                // The recording file is re-initialized only when an audio recorder exists and the
                // deal state is 1 or 3.
                if (audioRecorder != null && (audioState.getDealState() == 1
                        || audioState.getDealState() == 3)) {
                    Logger.debug("onWakeupFailed -> audioRecorder.initFile(context)");
                    audioRecorder.initFile(context);
                }
            }
        };

    }

    private void notifyResult(WakeupResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void notifyError(StatusInfo statusInfo) {
        if (listener != null) {
            listener.onWakeupError(statusInfo.getCode(), statusInfo.getMessage());
        }
    }


    public void setListener(WakeupListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the model that ModelManager copied and feeds the recognition library's recorder to the
     * wake-up engine, in deal state 1 (wake-up).
     */
    public void start() {
        // AudioProcessor processes no chunk unless the deal state is 1.
        audioState.setDealState(1);
        audioState.setDealing(true);
        // Model loading is queued on the WakeupFun thread ahead of any chunk the recorder posts
        // after it starts.
        WakeupThread.getInstance().init(ConfigPrefs.getConfigPath(context));
        // The RecognizeController above already made the AudioRecorder with its noise detector.
        audioRecorder = AudioRecorder.getInstance(context, null);
        audioRecorder.setAudioListener(audioListener);
        audioRecorder.start();
    }

    /**
     * 用户手动停止唤醒
     */
    public void stop() {
        cleanup();
        // Cleared after cleanup, so main-thread messages still queued are dropped by the null
        // checks in notifyResult and notifyError.
        listener = null;
    }

    /**
     * 唤醒结束所需重置参数
     */
    private void cleanup() {
        // Reached from stop, onError and resumeRecording. A second call finds audioRecorder null;
        // it only clears the dealing flag and queues another release, which WakeupThread ignores
        // once released.
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.setAudioListener(null);
        }
        audioState.setDealing(false);
        // The listener stays, so a result or error posted before this still reaches it; stop
        // clears it.
        audioRecorder = null;
        processor = null;
        WakeupThread.getInstance().release();
    }


    private void resumeRecording() {
        // Runs on the WakeupFun thread. While recognizing and online, it clears the canceled flag,
        // calls onComplete, and switches to deal state 2 so AudioProcessor stops taking chunks. It
        // then reconnects the service and prepares recording. Offline, nothing changes and wake-up
        // keeps running.
        if (recognizeState.isRecognizing()) {
            if (controller.isNetworkAvailable()) {
                controller.setCanceled(false);
                controller.onComplete();
                Logger.error("Wakeup continueRecord -> audioState.setDealState(AudioState.DEAL_RECOGNITION);");
                audioState.setDealState(2);
                //恢复服务连接
                controller.connectService(CommunicationService.getInstance());
                controller.prepareRecord();
            }
        } else if (!recognizeState.isWakeupEnabled()) {
            // Only reached when not recognizing with wake-up disabled; with wake-up enabled, the
            // recorder keeps feeding the engine.
            cleanup();
        }
    }

    /**
     * 发送唤醒结果
     *
     * @param result 唤醒信息
     */
    private void postResult(WakeupResult result) {
        postMessage(0, result);
    }

    /**
     * 发送错误消息
     *
     * @param code    唤醒底层错误码
     * @param message 唤醒底层错误信息
     */
    private void postError(int code, String message) {
        postMessage(2, new StatusInfo(code, message));
    }

    /**
     * 发送消息到主线程
     *
     * @param what 消息类型
     * @param obj  消息对象
     */
    private void postMessage(int what, Object obj) {
        // Message.obtain takes a pooled message, and sendMessage queues it for handleMessage on
        // the main looper.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

}
