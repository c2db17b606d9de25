/*
 * Streams a recording file on its own thread in chunks of up to 24576 bytes through
 * AudioSender.sendAudio. In streaming mode, reaching the end of the file sleeps 500 ms and reads
 * again, so a file still being written is followed. Once streaming is off, the next end of file
 * fires the listener once and the thread exits. Each start makes a new worker, and isCurrent makes
 * any older worker stop.
 */
package com.zenvivo.recognize.library.pipeline;

import com.zenvivo.recognize.library.command.AudioSender;
import com.zenvivo.recognize.library.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioFileSender {

    private File file;
    private SendCompleteListener listener;
    private volatile Thread worker;
    private volatile boolean running;
    /**
     * The worker reads this at every end of file; setting it false lets the worker finish instead
     * of waiting.
     */
    private boolean streaming;

    public void setFile(File file) {
        this.file = file;
    }

    public void setListener(SendCompleteListener listener) {
        this.listener = listener;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void start() {
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                sendFileData();
            }
        });
        worker.start();
    }

    /**
     * Only clears the flag and the listener. The worker stops after its current read or sleep, and
     * no completion callback fires, even when start runs again before it noticed.
     */
    public void stop() {
        running = false;
        listener = null;
        worker = null;
    }

    private void sendFileData() {
        if (file == null) return;

        RandomAccessFile raf = null;
        try {
            byte[] buffer = new byte[24576];
            int hasRead;
            Logger.debug("开始发送语音数据 " + file.getAbsolutePath());
            raf = new RandomAccessFile(file, "rw");
            while (isCurrent()) {
                // An InterruptedException is only printed; the loop then rechecks isCurrent and
                // tries to read again.
                while ((hasRead = raf.read(buffer)) == -1 && streaming && isCurrent()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //录音结束，发送语音文件完毕，停止循环
                if (hasRead == -1) {
                    if (listener != null && isCurrent()) {
                        Logger.debug("语音数据发送完成");
                        listener.onSendComplete();
                        // Cleared so the completion fires at most once for the listener that was
                        // set.
                        listener = null;
                    }
                    return;
                }

                // Copied to the exact read size because the buffer is reused by the next read;
                // sending the buffer itself would include stale trailing bytes.
                byte[] byteArray = new byte[hasRead];
                System.arraycopy(buffer,0,byteArray,0,hasRead);

                if (isCurrent())
                    AudioSender.sendAudio(byteArray);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A worker replaced by a newer start, or cleared by stop, fails this check and leaves its loop
     * without sending more data.
     */
    private boolean isCurrent() {
        return running && worker == Thread.currentThread();
    }

    interface SendCompleteListener {
        void onSendComplete();
    }
}
