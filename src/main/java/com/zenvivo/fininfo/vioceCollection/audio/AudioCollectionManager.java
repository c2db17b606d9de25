package com.zenvivo.fininfo.vioceCollection.audio;

import android.content.Context;

/**
 * 声音采集管理类
 */
public class AudioCollectionManager {

    private static AudioCollectionManager instance;

    private AudioRecorder recorder;

    private VoiceRecognizer uploader;

    private AudioCollectionManager(Context context) {
        recorder = new AudioRecorder(context);
        uploader = new VoiceRecognizer(context, recorder);
    }

    /**
     * 静态获取方法
     * @param context Context
     * @return AudioCollectionManager
     */
    public static AudioCollectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioCollectionManager.class) {
                if (instance == null) {
                    instance = new AudioCollectionManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 开启语音转文字功能
     */
    public void start() {
        recorder.startRecord();
        uploader.startRecognize(0);
    }

    /**
     * 停止语音转文字功能
     */
    public void stop() {
        // The recorder stops first so that the end packet follows the last chunk of the file.
        recorder.stopRecord();
        uploader.setRecording(false);
        uploader.submit(null);
    }

    /**
     * 取消语音转文字功能
     */
    public void cancel() {
        recorder.stopRecord();
        uploader.setCancelled(true);
        uploader.abortRecognize();
    }

    /**
     * 设置录音监听状态，该方法是及时监听状态
     * @param recorderListener RecordStartListener
     */
    public void setRecorderListener(RecordStartListener recorderListener) {
        recorder.setRecordStartListener(recorderListener);
    }

    /**
     * 获取语音强度值
     * @return double
     */
    public double getVolume() {
        return recorder.getVolume();
    }

    /**
     * 设置语音监听，该方法在及时监听状态以外
     * @param uploadListener AudioUploadListener
     */
    public void setUploadListener(AudioUploadListener uploadListener) {
        uploader.setRecognizeListener(uploadListener);
    }
}
