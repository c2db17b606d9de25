/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM on a worker thread and saves it as a WAV
 * file. run() picks the output file, starts capture, and keeps reading chunks into an in-memory
 * buffer while the volatile recording flag stays true. stopRecording(), called from another
 * thread, clears that flag and ends the loop. The whole buffer is then written behind a 44-byte
 * header from buildWavHeader, and the listener is told which file was written.
 */
package com.zenvivo.fininfo.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import com.zenvivo.fininfo.utils.LogUtil;
import com.zenvivo.fininfo.widget.RecordImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AudioRecorder implements Runnable {

    /**
     * run() reads this flag in its loop and stopRecording() clears it from another thread;
     * volatile lets the loop see the change without extra locking.
     */
    private volatile boolean recording = true;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 16000;//Hz
    private AudioRecord audioRecord;
    /**
     * Smallest buffer the platform accepts for this rate, channel and encoding; it sizes both the
     * AudioRecord's internal buffer and each read chunk in run().
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private RecordImageView.OnRecordListener listener;
    private String fileTag;
    private Context mContext;
    private File file;

    public AudioRecorder(Context context) {
        LogUtil.i("bufferSizeInBytes=" + bufferSize);
        // The AudioRecord is created only here, so once stopRecording() releases it, this instance
        // cannot record again.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                channelConfig, audioFormat, bufferSize);
        mContext = context;
    }

    public void setListener(RecordImageView.OnRecordListener listener) {
        this.listener = listener;
    }

    public File getFile() {
        return file;
    }

    public void startRecording() {
        try {
            audioRecord.startRecording();
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
            // 启动失败时不进入读取循环
            recording = false;
        }
    }

    public void stopRecording() {
        try {
            // Capture is stopped before the flag is cleared and before release(); the loop in
            // run() exits on its next check of recording.
            audioRecord.stop();
            recording = false;
            audioRecord.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream fileOutputStream = null;
        // An empty result means external storage is not mounted, so the file goes to the app's
        // internal files directory instead.
        String targetFileDir = getStorageDir();
        if (TextUtils.isEmpty(targetFileDir)) {
            file = new File(mContext.getFilesDir(), "ivr_" + fileTag + ".wav");// file(output file path + output file name)
        } else {
            file = new File(targetFileDir, "ivr_" + fileTag + ".wav");// file(output file path + output file name)
        }

        LogUtil.i("start recording , file=" + file.getAbsolutePath());
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();

            startRecording();

            byte[] buffer = new byte[bufferSize];
            while (recording) {
                // read() returns the byte count or a negative error code; only positive counts are
                // appended, so an error is skipped and the loop keeps going.
                int length = audioRecord.read(buffer, 0, bufferSize);
                if (length > 0) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }
            }
            LogUtil.i("stop recording,file=" + file.getAbsolutePath());

            // The whole recording is kept in memory because the header needs the final data
            // length; for example, 10 s at 32000 bytes/s gives 320000 bytes.
            byte[] audioByteData = byteArrayOutputStream.toByteArray();
            LogUtil.i("audio byte len=" + audioByteData.length);

            // If capture failed to start, the loop never ran, so this writes a header-only file
            // with a data size of 0.
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(buildWavHeader(audioByteData.length));
            fileOutputStream.write(audioByteData);
            // Runs on the recording thread, not the main thread, and only after both the header
            // and the data were written without an exception.
            listener.onRecordFinished(file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the external storage root with a trailing slash, or an empty string when that
     * storage is not mounted.
     */
    public static String getStorageDir() {
        String targetFileDir = "";
        if (isExternalStorageMounted()) {
            targetFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        return targetFileDir;
    }

    /**
     * Builds the 44-byte little-endian WAV header: the RIFF size, a 16-byte fmt chunk (format 1 =
     * PCM, 1 channel, sample rate, byte rate, block align 2, 16 bits) and the data chunk size. The
     * fixed fields match this class's mono 16-bit defaults.
     */
    public byte[] buildWavHeader(long totalAudioLen) {
        // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
        // data; 32000 data bytes give 32036, stored as 0x24, 0x7D, 0x00, 0x00.
        long totalDataLen = totalAudioLen + 36;
        // Byte rate is the rate × 2 bytes per sample × 1 channel, so 32000 at the default 16000
        // Hz.
        long byteRate = sampleRate * 2 * 1;
        //PCM，采样率16000，16bit, 单声道
        return new byte[]{
                'R', 'I', 'F', 'F',
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                1, 0, 1, 0,
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                2, 0, 16, 0,
                'd', 'a', 't', 'a',
                (byte) (totalAudioLen & 0xff),
                (byte) ((totalAudioLen >> 8) & 0xff),
                (byte) ((totalAudioLen >> 16) & 0xff),
                (byte) ((totalAudioLen >> 24) & 0xff)
        };
    }
}
