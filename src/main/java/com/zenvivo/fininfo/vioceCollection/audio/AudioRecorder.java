/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a new file per session and keeps running
 * level estimates. startRecord names the file, and initRecorder builds and starts the AudioRecord.
 * Only when the device is really recording does it set recording, launch the thread running
 * recordLoop and call the start listener. recordLoop fills a buffer, updates decibel and volume
 * for each piece read, and appends full or partial buffers to the file until recording clears.
 * stopRecord clears the flag, joins that thread, then stops and releases the device.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.zenvivo.fininfo.utils.ByteUtils;
import com.zenvivo.fininfo.utils.HxLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class AudioRecorder {
    private Context mContext;

    private boolean enabled = true;

    private Thread recordThread;

    /**
     * Bytes gathered per file write: 12800 bytes are 6400 samples, 0.4 s of 16 kHz mono 16-bit
     * audio.
     */
    private int bufferSize = 25600 / 2;
    private int minBufferSize;

    private AudioRecord audioRecord;

    private volatile boolean recording;

    private File directory;
    private File file;

    private double decibel;
    private double volume;

    private RecordStartListener recordStartListener;

    public AudioRecorder(Context context) {
        mContext = context;
        // Smallest internal buffer the platform accepts for this format, used as the AudioRecord
        // buffer size.
        minBufferSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        initDirectory(context);
    }

    private void initDirectory(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "voice/collection";
        directory = new File(path);
        if (!directory.exists()) {
            HxLog.error("创建目录 -> " + directory.getAbsolutePath());
            directory.mkdirs();
        }
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        // Each start gets a new timestamped file, so earlier recordings stay in the directory
        // until deleteRecordFiles.
        file = new File(directory, createFileName());
        initRecorder();
    }

    /**
     * 初始化录音设备
     */
    private void initRecorder() {
        //验证录音设备状态
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            // A failed construction or state returns with recording still false, so no thread
            // starts and the start listener is not called.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                HxLog.debug("初始化录音失败");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HxLog.debug("初始化录音失败");
            return;
        }
        //验证开始录音是否报错
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            stopRecord();
            HxLog.debug("初始化录音失败");
            return;
        }
        //验证录音状态是否已经开始录音
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            stopRecord();
            HxLog.debug("开始录音出错");
        } else if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            stopRecord();
            HxLog.debug("初始化录音失败");
        } else {
            HxLog.debug("初始化录音成功");
            // Set before the thread starts, because recordLoop exits at once if it sees false.
            recording = true;
            startRecordThread();
            if (recordStartListener != null) {
                recordStartListener.onStart();
            }
        }
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        // Does nothing to the device when not recording; every branch still resets the flag, the
        // levels and the thread reference.
        if (!recording) {
            HxLog.debug("stopRecord mIsRecording is false");
        } else if (audioRecord != null) {
            // The record thread must finish its current read before the recorder is released.
            recording = false;
            try {
                // Waits for recordLoop to see the cleared flag and close the file before the
                // device is stopped and released.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                audioRecord.stop();
                audioRecord.release();
                HxLog.debug("stopRecord 停止录音，释放资源");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            HxLog.debug("stopRecord mAudioRecord is null");
        }
        recording = false;
        decibel = 0;
        volume = 0;
        recordThread = null;
    }

    public File getFile() {
        return file;
    }

    public void deleteRecordFiles() {
        if (file != null && file.exists()) {
            HxLog.debug("删除录音文件，文件路径：" + file.getAbsolutePath());
        }
        File[] files = directory.listFiles();
        // Deletes every file in the directory, not only the current one; the first branch just
        // logs the current file's path.
        for (File f : files) {
            HxLog.debug("删除录音文件，文件路径：" + f.getAbsolutePath());
            boolean b = f.delete();
            HxLog.debug("删除录音文件，是否成功：" + b);
        }
    }

    public double getDecibel() {
        return decibel;
    }

    private String createFileName() {
        return "ivr_" + System.currentTimeMillis() + ".wav";
    }

    private void startRecordThread() {
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        });
        recordThread.start();
        HxLog.debug("启动 mRecordThread 接收录音数据");
    }

    private void recordLoop() {
        HxLog.debug("开始录音，文件路径：" + file.getAbsolutePath());
        OutputStream outputStream = null;
        // The buffer size is read once per loop, so setBufferSize takes effect at the next
        // recording.
        int size = bufferSize;
        try {
            byte data[] = new byte[size];
            outputStream = new FileOutputStream(file);
            while (recording) {
                int read = 0;
                // Fills the buffer completely before writing, unless recording stops or read
                // returns an error code; in that case the partial count is written.
                while (recording && read < size) {
                    int v = audioRecord.read(data, read, size - read);
                    if (v < 0) {
                        break;
                    }
                    read += v;
                    //计算分贝与音量
                    byte[] chunk = Arrays.copyOfRange(data, read - v, read);
                    calculateDecibel(chunk, v);
                    calculateVolume(chunk, v);

                }
                if (read > 0) {
                    HxLog.debug("录音数据写入文件");
                    outputStream.write(data, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 计算分贝
     *
     * @param data 数据
     * @param size 长度
     */

    private void calculateDecibel(byte[] data, int size) {
        double v = 0;
        for (int i = 0; i < size; i += 2) {
            // Little-endian, low byte first: bytes 0x10 then 0x02 give 0x0210, which is 528.
            int sample = (data[i] & 0xFF) + ((data[i + 1] & 0xFF) << 8);
            // Values from 0x8000 up are negative samples; subtracting from 0xFFFF gives a
            // magnitude, so 0xFFFF (-1) gives 0 and 0x8000 gives 0x7FFF.
            if (sample >= 0x8000) {
                sample = 0xFFFF - sample;
            }
            v += Math.abs(sample);
        }
        // The mean magnitude of the samples as an amplitude level; the +1 keeps silence at 0 dB.
        // Magnitudes 100 and 100 in 4 bytes give 20·log10(101) ≈ 40.1.
        decibel = 20 * Math.log10(v / (size / 2) + 1);
        HxLog.error("calculateDecibel mDecibel -> " + decibel);
    }

    private void calculateVolume(byte[] data, int size) {
        long v = 0;
        // Divides the sum of squares by the byte count; an all-zero buffer gives negative infinity.
        short[] buffer = ByteUtils.bytesToShorts(data);
        for (short aBuffer : buffer) {
            v += (aBuffer * aBuffer);
        }
        // If the shorts read as 100 and 100 from 4 bytes, (10000 + 10000) / 4 = 5000 and
        // 10·log10(5000) ≈ 37.0.
        volume = 10 * Math.log10((double) v / size);
        HxLog.error("calculateDecibelTypeTwo volume -> " + volume);
    }

    void setRecordStartListener(RecordStartListener recordStartListener) {
        this.recordStartListener = recordStartListener;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public double getVolume() {
        return volume;
    }
}
