/*
 * Feeds recorded audio chunks to the shared native wake-up engine and reports wake-ups through a
 * ResultListener. onAudioChunk runs on the caller's thread. It turns each chunk's flag into a
 * session state and posts the work to the single WakeupFun thread, so engine calls and the
 * counters run in order there. While recognition is active, each processed chunk is appended to
 * the recording file and then passed to the engine. A keyword that scores above the threshold
 * trims the file to start at the keyword and fires onWakeupResult. After a final chunk the engine
 * is reset. If no keyword was reported, or the keyword scored at or below the threshold,
 * onWakeupFailed fires while recognizing.
 */
package com.zenvivo.recognize.library.wakeup;

import android.content.Context;

import com.zenvivo.recognize.library.result.WakeupResult;
import com.zenvivo.recognize.library.jni.NativeNoiseSup;
import com.zenvivo.recognize.library.jni.NativeWakeUp;
import com.zenvivo.recognize.library.utils.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioProcessor {

    //控制线程
    private WakeupThread wakeupThread;
    /**
     * Taken from the WakeupThread singleton, so every AudioProcessor drives the same native
     * instance.
     */
    private NativeWakeUp wakeUp;
    /**
     * 唤醒结果回调
     */
    private ResultListener resultListener;
    /**
     * 音频文件
     */
    private File audioFile;
    /**
     * 包计数，用于控制唤醒频率
     */
    private int chunkCount;
    /**
     * 是否正在处理
     */
    private boolean isProcessing = false;

    private boolean isPending = false;
    // 噪声抑制
    private NativeNoiseSup noiseSuppressor;
    /**
     * 开始时间
     */
    private long startTime;
    /**
     * 识别耗时
     */
    private long recognizeTime;
    /**
     * 最后一包的处理耗时
     */
    private long lastElapsed;
    private com.zenvivo.recognize.library.state.ConfigHolder config;
    /**
     * 当前包状态：-1 结束，0 首包，1 后续包
     */
    private int chunkState = -1;

    private Context context;

    /**
     * 初始化唤醒底层相关
     *
     * @param config  语音识别配置信息
     * @param context Android 系统上下文
     */
    AudioProcessor(com.zenvivo.recognize.library.state.ConfigHolder config, Context context) {
        // A null config falls back to the ConfigHolder singleton.
        if (config == null) {
            this.config = com.zenvivo.recognize.library.state.ConfigHolder.getInstance();
        } else {
            this.config = config;
        }
        noiseSuppressor = new NativeNoiseSup();
        noiseSuppressor.init();
        // chunkCount starts at 1 and is set back to 1 on every first chunk, so the check pattern
        // restarts with each session.
        chunkCount = 1;
        startTime = 0;
        recognizeTime = 0;
        //2.唤醒启动
        wakeupThread = WakeupThread.getInstance();
        wakeUp = wakeupThread.getWakeUp();
        isProcessing = false;
        this.context = context;
    }

    void onAudioChunk(byte[] data, int length, int flag, File audioFile) {
        // Null, empty or non-positive-length chunks are dropped before they change the session
        // state.
        if (data == null || data.length == 0 || length <= 0) {
            return;
        }
        // The posted tasks read this field later on the WakeupFun thread, so they write and trim
        // the file of the most recent chunk.
        this.audioFile = audioFile;
        dispatchChunk(data, length, flag);
    }


    /**
     * 分包策略
     *
     * @param data         音频帧
     * @param length 长度
     * @param flag   音频包标记
     */
    private void dispatchChunk(final byte[] data, final int length, final int flag) {
        // chunkState changes here on the caller's thread. Flag 0 opens or continues a session, and
        // 1 or -1 closes it. For example, flags 0, 0, 0, -1 give states 0, 1, 1, -1.
        switch (flag) {
            case 0:
                if (chunkState == -1) {
                    chunkState = 0;
                } else {
                    //2.非首次
                    chunkState = 1;
                }
                break;
            case 1:
            case -1:
                if (chunkState == -1) {
                    // A closing flag with no open session is dropped, so it never reaches the
                    // engine.
                    return;
                }
                chunkState = -1;
                break;
            default:
                return;
        }
        // Copied into a final local so the task sees the state from dispatch time, even if
        // chunkState changes before the task runs.
        final int state = chunkState;
        wakeupThread.post(new Runnable() {
            @Override
            public void run() {
                //1.首包
                // On the first chunk, the engine is reset and the counters are cleared on the
                // WakeupFun thread, after the previous session's chunks, so its counts do not carry
                // over.
                if (state == 0) {
                    resetWakeup();
                    chunkCount = 1;
                    recognizeTime = 0;
                    startTime = System.currentTimeMillis();
                }
                processChunk(data, length, state);
            }
        });
    }


    /**
     * 唤醒处理
     *
     * @param data           音频帧
     * @param length 长度
     * @param state  音频包状态
     */
    private void processChunk(byte[] data, int length, int state) {

        // Chunks are skipped unless the deal state is 1. A skipped chunk is not written or
        // counted, and no reset follows, even for a final chunk.
        if (com.zenvivo.recognize.library.state.AudioState.getInstance().getDealState() != 1) {
            Logger.error("processByNative return 当前状态 -> " + com.zenvivo.recognize.library.state.AudioState.getInstance().getDealState());
            return;
        }
        isProcessing = true;
        Logger.error("state = " + state + " file = " + audioFile.getAbsolutePath());
        Logger.error("语音数据底层处理开始...");
        int check = 0;
        // check is 1 when chunkCount divides by 3, 4 or 5, and it goes to the engine as the last
        // argument. Chunks 1, 2, 7 and 11 get 0; chunks 3, 4, 5, 6, 8, 9, 10 and 12 get 1.
        if (chunkCount % 3 == 0 || chunkCount % 4 == 0 || chunkCount % 5 == 0) {
            check = 1;
        }
        long processStartTime = System.currentTimeMillis();
        //录音写文件
        if (com.zenvivo.recognize.library.state.RecognizeState.getInstance().isRecognizing()) {
            //还在识别，持续写音频数据
            appendToFile(audioFile, data, length);
        }
        // The chunk is appended to the file before this call, so a keyword offset returned for it
        // is applied to a file that already holds it.
        int result = wakeUp.process(data, length, "", state, check);
        Logger.error("result：" + result + "        check：" + check);
        long processEndTime = System.currentTimeMillis();

        if (state == -1) {
            // Only a final chunk's time is kept here, and emitResult reports it as the result
            // time.
            lastElapsed = processEndTime - processStartTime;
        }
        // Sums each chunk's write-and-process time over the session; chunks taking 12, 15 and 9 ms
        // give 36.
        recognizeTime = (processEndTime - processStartTime) + recognizeTime;
        Logger.error("语音数据底层处理结束..." + result);
        judgeResult(state, result);
        isProcessing = false;
        // Incremented after judging, so the next chunk's check uses the next count.
        chunkCount++;
    }

    /**
     * 判断结果
     *
     * @param state 音频包状态
     * @param result         底层返回结果
     */
    private void judgeResult(int state, int result) {
        //result == 1，出现关键词

        if (result == 1) {
            //唤醒成功
            long endTime = System.currentTimeMillis();
            // startTime is when the first chunk's task began on the WakeupFun thread; both
            // durations are only logged.
            Logger.error("程序耗时：" + (endTime - startTime));
            Logger.error("识别耗时：" + recognizeTime);
            emitResult(state);
        }
        Logger.error("judgeResult state：" + state);
        Logger.error("judgeResult result：" + result);

        if (state == -1) {
            //识别一次结束，清空调度状态
            if (result != 1 && com.zenvivo.recognize.library.state.RecognizeState.getInstance().isRecognizing()) {
                //没有唤醒成功并且还在识别，回调唤醒失败
                resultListener.onWakeupFailed();
            }
            // Every processed final chunk resets the engine, whatever the result.
            resetWakeup();
            Logger.error("识别耗时：" + recognizeTime);
        }
    }

    /**
     * 输出唤醒结果
     *
     * @param state 音频包状态
     */
    private void emitResult(int state) {
        WakeupResult wakeupResult = new WakeupResult();
        String keyWord = wakeUp.getKeyWord();
        Logger.error(keyWord);
        // The keyword string is read as word:score:offset. For example, "hi:0.82:12000" with
        // threshold 0.5 gives word "hi" and score 0.82, and while recognizing it trims 12000
        // bytes. A string without ':' reports nothing.
        if (keyWord.contains(":")) {
            wakeupResult.setWord(keyWord.split(":")[0]);
            wakeupResult.setScore(Double.parseDouble(keyWord.split(":")[1]));
            wakeupResult.setTime(lastElapsed);

            // The score must be strictly above the threshold; an equal score counts as a miss.
            if (Double.parseDouble(keyWord.split(":")[1]) > com.zenvivo.recognize.library.state.RecognizeState.getInstance().getThreshold()) {
                if (com.zenvivo.recognize.library.state.RecognizeState.getInstance().isRecognizing()) {
                    // The third field is the byte offset handed to truncateFile.
                    truncateFile(Integer.parseInt(keyWord.split(":")[2]));
                }
                resultListener.onWakeupResult(wakeupResult);
                // The reset and keyword clearing come after the listener call returns, on this
                // same WakeupFun thread.
                resetWakeup();
                if (wakeUp != null) {
                    wakeUp.resetKeyWord();
                }
            } else {
                //没有唤醒成功并且还在识别，回调唤醒失败
                if (state == -1 && com.zenvivo.recognize.library.state.RecognizeState.getInstance().isRecognizing()) {
                    resultListener.onWakeupFailed();
                }
            }
        }
    }


    /**
     * Drops the first keywordOffset bytes of the audio file, keeping the audio from the keyword
     * on. The offset is capped at the file length. For example, in a 32000-byte file, offset 12000
     * keeps 20000 bytes, and offset 40000 leaves the file empty.
     */
    private void truncateFile(int keywordOffset) {
        byte[] audioByte;
        int length;
        Logger.error("keywordOffset -> " + keywordOffset);

        //重置文件：找到需要截取的文件位置
        if (audioFile != null) {
            // leng and length are both the file size read before the rewrite; the cap keeps the
            // write below inside the buffer.
            int leng = (int) audioFile.length();
            Logger.error("文件大小 -> " + leng);
            if (keywordOffset > leng) {
                Logger.error("防止数组下标越界重新赋值");
                keywordOffset = leng;
            }
            length = (int) audioFile.length();
            audioByte = new byte[length];
            try {
                FileInputStream fileInputStream =
                        new FileInputStream(audioFile);
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(fileInputStream);
                DataInputStream dataInputStream =
                        new DataInputStream(bufferedInputStream);
                // Reads one byte at a time while the stream reports bytes available, filling a
                // buffer sized to the file.
                int k = 0;
                while (dataInputStream.available() > 0) {
                    byte i = dataInputStream.readByte();
                    audioByte[k] = i;
                    k++;
                }
                dataInputStream.close();
                // Opening without append empties the file, and only the bytes from keywordOffset
                // onward are written back.
                FileOutputStream fos = new FileOutputStream(audioFile);
                //写回截取后的音频数据
                fos.write(audioByte, keywordOffset, leng - keywordOffset);
                fos.close();

            } catch (IOException e) {
                // I/O errors are only printed, and the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the release on the WakeupFun thread, behind any chunks already posted.
     */
    public void releaseWakeup() {
        WakeupThread.getInstance().release();
    }

    /**
     * Runs on the calling thread; every caller in this class is a task on the WakeupFun thread.
     */
    private void resetWakeup() {
        WakeupThread.getInstance().reset();
    }

    /**
     * resultListener is used without a null check, so it must be set before any chunk is judged;
     * WakeupController sets it right after construction.
     */
    void setCallback(ResultListener callback) {
        resultListener = callback;
    }

    //录音写文件
    private void appendToFile(File file, byte[] buffer, int length) {
        // Opens the file in append mode for each chunk, so chunks land in processing order. A null
        // file is skipped, and I/O errors are only printed.
        if (file != null) {
            try {
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(buffer, 0, length);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
