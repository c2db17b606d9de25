/*
 * Singleton microphone capture. start opens an AudioRecord and hands it to an "AsrRecorder"
 * thread, which appends each read to the file and passes the chunk on. stop clears the shared
 * record, so that thread leaves its loop and releases the record. volume is written by the thread
 * and read by callers; the audio listener is captured at start, so it must be set before start.
 */
package com.zenvivo.recognize.library.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.wakeup.AudioListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone into the record file, which AudioFileSender
 * streams to the server while it grows. Each chunk also updates the volume and goes to the noise
 * detector and, as a copy flagged 0, to the wake-up audio listener.
 */
public class AudioRecorder {

    /**
     * Shared with NoiseDetector, which derives its bytes per second from it.
     */
    static final int SAMPLE_RATE = 16000;
    // 40 ms of audio per read
    private static final int CHUNK_SIZE = 1280;

    private static AudioRecorder instance;

    private Context context;
    private NoiseDetector detector;
    private volatile AudioRecord audioRecord;
    private volatile boolean recording;
    private File recordFile;
    private volatile double volume;
    private volatile AudioListener audioListener;

    private AudioRecorder(Context context, NoiseDetector detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Only the first call's context and detector are kept; later arguments are ignored.
     */
    public static synchronized AudioRecorder getInstance(Context context, NoiseDetector detector) {
        if (instance == null) {
            instance = new AudioRecorder(context, detector);
        }
        return instance;
    }

    /**
     * Starts recording into a fresh record file. A microphone that cannot be opened is only
     * logged.
     */
    public synchronized void start() {
        // A start while recording is already on returns without opening a second record.
        if (recording) {
            return;
        }
        initFile(context);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(getMinBufferSize(context), CHUNK_SIZE * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.error("初始化录音失败");
                record.release();
                return;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            Logger.error("初始化录音失败 " + e.getMessage());
            return;
        }
        audioRecord = record;
        recording = true;
        // Local copies pin this run's file and listener, so a later initFile or setAudioListener
        // does not redirect a running loop.
        final File file = recordFile;
        final AudioListener listener = audioListener;
        if (listener != null) {
            listener.onStart();
        }
        new Thread("AsrRecorder") {
            @Override
            public void run() {
                recordLoop(record, file, listener);
            }
        }.start();
    }

    /**
     * Clearing recording first and nulling audioRecord ends the loop after its current read; the
     * record is released on the loop thread, not here.
     */
    public synchronized void stop() {
        recording = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            audioRecord = null;
        }
        volume = 0;
    }

    private void recordLoop(AudioRecord record, File file, AudioListener listener) {
        byte[] buffer = new byte[CHUNK_SIZE];
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // The identity check also ends the loop once stop has cleared the shared record.
            while (recording && record == audioRecord) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative read count is an AudioRecord error code, so the loop ends instead of
                // writing.
                if (read < 0) {
                    Logger.error("录音读取失败 " + read);
                    break;
                }
                out.write(buffer, 0, read);
                volume = volumeOf(buffer, read);
                detector.onAudio(buffer, read);
                if (listener != null) {
                    // The listener gets its own copy because the next read reuses buffer.
                    listener.onAudioData(Arrays.copyOf(buffer, read), read, 0, file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Release runs once per run on every exit path, and then the listener hears onStop.
            record.release();
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * Creates an empty record file for the next recording.
     */
    public synchronized void initFile(Context context) {
        // The millisecond timestamp names the file; creating it empty lets the loop append from
        // the start.
        recordFile = new File(context.getFilesDir(), "asr_" + System.currentTimeMillis() + ".pcm");
        try {
            new FileOutputStream(recordFile).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteRecordFile() {
        if (recordFile != null && recordFile.exists()) {
            // delete() runs while the log argument is built, whether or not debug output is shown.
            Logger.debug("删除录音文件 " + recordFile.getAbsolutePath() + " " + recordFile.delete());
        }
    }

    public void setAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }

    public File getRecordFile() {
        return recordFile;
    }

    /**
     * About 10 for quiet rooms and 40 for loud speech: 10·log10(1 + mean absolute sample).
     */
    public double getVolumeValue() {
        return volume;
    }

    public int getMinBufferSize(Context context) {
        return AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    static double volumeOf(byte[] data, int length) {
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // Samples are little-endian 16-bit: the low byte is masked and the high byte is
            // sign-extended by the shift.
            sum += Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8)));
        }
        // Worked case: 640 samples of magnitude 99 give 10·log10(100) = 20; fewer than two bytes
        // give 0.
        return 10 * Math.log10(1 + (length < 2 ? 0 : sum / (double) (length / 2)));
    }
}
