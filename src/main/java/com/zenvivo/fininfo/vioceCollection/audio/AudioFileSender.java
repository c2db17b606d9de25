/*
 * Streams a recording file to AudioMessageSender in chunks on a background thread while the file
 * may still be growing. start sets sending and launches a thread that runs sendFile. When a read
 * hits end of file, it waits in 500 ms steps for as long as recording is true. Once end of file is
 * reached with recording false, the listener gets onSendComplete and the loop ends; stop clears
 * sending and the listener so the loop quits without reporting.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import com.zenvivo.fininfo.utils.HxLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioFileSender {
    private File file;
    /**
     * Cleared from other threads by stop (recording by setRecording), so the loop sees it.
     */
    private volatile boolean sending;
    private volatile boolean recording;
    private Thread sendThread;
    private SendCompleteListener sendCompleteListener;

    public void setFile(File file) {
        this.file = file;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void start() {
        sending = true;
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendFile();
            }
        });
        sendThread.start();
    }

    public void stop() {
        sending = false;
        sendCompleteListener = null;
        sendThread = null;
        HxLog.debug("stopSend");
    }

    public void setSendCompleteListener(SendCompleteListener listener) {
        sendCompleteListener = listener;
    }

    /**
     * 读取录音文件并分块发送，录音未结束时等待新数据
     */
    private void sendFile() {
        if (file == null) return;
        HxLog.debug("sendAudioData 开始发送语音数据");

        try {
            // Each read takes at most 24576 bytes; a shorter read sends a shorter chunk.
            byte[] data = new byte[24576];

            RandomAccessFile rafFile = new RandomAccessFile(file, "rw");

            int readLength;
            while (sending) {
                // At end of file while recording continues, this tries again every 500 ms for
                // bytes the recorder appends.
                while ((readLength = rafFile.read(data)) == -1 && recording) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                        ignore.printStackTrace();
                    }
                }
                if (readLength == -1 && !recording) {
                    HxLog.debug("sendAudioData 录音结束，所有语音数据发送完成");
                    if (sendCompleteListener != null) {
                        sendCompleteListener.onSendComplete();
                    }
                    break;
                } else {
                    // Copies only the bytes read, so a 1000-byte read sends a 1000-byte array, not
                    // the whole buffer.
                    byte[] temp = new byte[readLength];
                    System.arraycopy(data, 0, temp, 0, readLength);
                    // Rechecks sending, since stop may have run during the read or the wait.
                    if (sending) AudioMessageSender.sendAudioData(temp);
                }
            }
            rafFile.close();

        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
    }


    interface SendCompleteListener {
        void onSendComplete();
    }
}
