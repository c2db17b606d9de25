/*
 * Manages one TCP connection with a queued sender and a blocking reader. connect works on its own
 * thread: it moves the state from 4 through 1 and 2, arms a 5-second timeout and opens the socket
 * to the configured host and port. It then starts the SendThread, which reports state 3, and the
 * ReceiveThread. Every packet is framed by an 8-byte header whose bytes from index 4 hold the
 * total length including the header. State changes go to the ResultListener: 5 comes from the
 * timeout, and 6 from a connect failure or a broken stream. close drains the queue briefly, closes
 * the streams, stops both threads and sets state 4.
 */
package com.zenvivo.synthesize.library.session;

import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.session.connection.ResultListener;
import com.zenvivo.synthesize.library.session.packet.PacketListener;
import com.zenvivo.synthesize.library.speech.BaseThread;
import com.zenvivo.fininfo.utils.ByteUtils;
import com.zenvivo.synthesize.library.speech.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SessionConnection {

    private Socket socket;
    /**
     * Guarded by its own monitor. sendPacket produces, SendThread consumes, and close waits on it.
     */
    private Queue<byte[]> sendQueue = new LinkedList<>();
    /**
     * Reused for every received packet and passed to the listener as is, so the next packet
     * overwrites it.
     */
    private byte[] header = new byte[8];
    private byte[] receiveBuffer = new byte[10240];

    private SendThread sendThread;
    private ReceiveThread receiveThread;

    private OutputStream outputStream;
    private InputStream inputStream;

    private PacketListener dataListener;
    private ResultListener stateListener;
    private TimerTask timeoutTask;
    private Timer timer;

    int port;
    String host;

    /**
     * Set by close. connect checks it after the blocking socket creation, so a close made while
     * connecting discards the new socket.
     */
    private boolean closed;//标识当前链接是否已关闭

    private int state;
    private int sessionId;

    SessionConnection(int whichSession) {
        this.sessionId = whichSession;
        // 4 表示已关闭
        this.state = 4;
        // cancelTimeout cancels this timer and nulls it, so each connect attempt needs a new
        // SessionConnection, which SessionManager.createSession provides.
        timer = new Timer("timer_session");
    }

    void sendPacket(byte[] header, byte[] body) {
        if (header == null) {
            return;
        }
        // The total length includes the header. An 8-byte body gives 16, written into the caller's
        // header array from index 4.
        int length = 8;
        if (body != null) {
            length += body.length;
        }
        byte[] sizeBytes = ByteUtils.intToBytes(length);
        System.arraycopy(sizeBytes, 0, header, 4, sizeBytes.length);
        byte[] buffer = ByteUtils.concat(header, body);
        //加入发送队列

        synchronized (sendQueue) {
            sendQueue.offer(buffer);
            // Wakes the SendThread if it is waiting on an empty queue.
            sendQueue.notify();
        }
    }

    /**
     * 建立Socket连接
     */
    void connect() {
        // The Socket constructor blocks, and Android does not allow network access on the main
        // thread.
        new Thread("connectThread") {
            @Override
            public void run() {
                //如果当前是关闭状态，则操作连接
                if (state == 4) {
                    try {
                        // States 1 and 2 are assigned directly, without setState, so no listener
                        // is told about them.
                        state = 1;
                        startTimeout();

                        state = 2;

                        host = SynthesizerConfig.getInstance().getServerHost();
                        port = SynthesizerConfig.getInstance().getPort();
                        Logger.d("ip -> " + host);
                        Logger.d("port -> " + port);
                        //create socket
                        socket = new Socket(host, port);
                        
                        if (closed) {
                            closeStreams();
                            return;
                        }

                        //set buffer size
                        socket.setSendBufferSize(10240);
                        socket.setReceiveBufferSize(10240);

                        //get streams
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        
                        // Cancelled before the threads start, so the timeout cannot fire after
                        // state 3 is reported.
                        cancelTimeout();
                        startSendThread();
                        startReceiveThread();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the timeout already fired and reported 5, cancelTimeout nulled the
                        // task, so the failure is not reported a second time as 6.
                        if (timeoutTask != null) {// means the timeout task has not fired.
                            setState(6);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        if (timeoutTask != null) {// means the timeout task has not fired.
                            setState(6);
                        }
                    } finally {
                        cancelTimeout();
                    }
                }
            }
        }.start();
    }
    
    
    
    void close() {
        // Lets the send thread write what is still queued, such as a cancel packet, first.
        synchronized (sendQueue) {
            // Waits at most 10 × 20 ms = 200 ms, and only while a send thread exists. wait
            // releases the monitor so the SendThread can poll.
            for (int i = 0; i < 10 && sendThread != null && !sendQueue.isEmpty(); i++) {
                try {
                    sendQueue.wait(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Streams go first so a blocked read in the ReceiveThread ends. Once the socket is null,
        // isOpen is false and the exiting threads report no state 6.
        closeStreams();
        stopThreads();
        if (state != 4) {
            setState(4);
        }
        closed = true;

        // Cleared after setState(4), so results from threads still exiting are dropped.
        dataListener = null;
        stateListener = null;
        sendQueue.clear();
        Logger.d("closeSession");
    }

    void setDataListener(PacketListener dataListener) {
        this.dataListener = dataListener;
    }

    void setStateListener(ResultListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * 设置连接状态
     */
    private void setState(int state) {
        // Assigned before the callback, so a listener calling getState sees the new value.
        this.state = state;
        if (stateListener != null) {
            stateListener.onResult(this, state);
        }
    }

    int getState() {
        return state;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * 开始连接超时判定
     */
    private void startTimeout() {
        timeoutTask = new TimeoutTask();
        // The task runs once after 5000 ms unless cancelTimeout runs first.
        timer.schedule(timeoutTask, 5 * 1000);
    }

    /**
     * 取消连接超时判定
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * 开始等待接收线程
     */
    private void startReceiveThread() {
        receiveThread = new ReceiveThread("ReceiveThread");
        receiveThread.start();
    }
    
    /**
     * 开始发送数据线程
     */
    private void startSendThread() {
        sendThread = new SendThread("SendThread");
        sendThread.start();
    }
    
    /**
     * 停止发送和接收线程
     */
    private synchronized void stopThreads() {
        if (sendThread != null) {
            sendThread.setStopped(true);
            if (sendThread.isAlive()) {
                sendThread.interrupt();
            }
            sendThread = null;
        }

        if (receiveThread != null) {
            receiveThread.setStopped(true);
            receiveThread = null;
        }
    }
    
    /**
     * close() 尚未关闭 socket 时为 true
     */
    private synchronized boolean isOpen() {
        // Tells a broken connection (socket still set) apart from one closed through close, which
        // nulls the socket.
        return socket != null;
    }

    /**
     * 关闭流和 socket
     */
    private synchronized void closeStreams() {
        // Failures while closing are ignored, and each field is nulled regardless, so worker
        // threads that see null exit.
        if (outputStream != null) {
            try {
                socket.shutdownOutput();
                outputStream.close();
            } catch (IOException e) {
                /* ignore */
            } finally {
                outputStream = null;
            }
        }

        if (inputStream != null) {
            try {
                socket.shutdownInput();
                inputStream.close();
            } catch (IOException e) {
                /* ignore */
            } finally {
                inputStream = null;
            }
            Logger.d("close");
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                /* ignore */
            } finally {
                socket = null;
            }
        }
    }
    
    /**
     * 连接超时任务
     */
    private class TimeoutTask extends TimerTask {
        
        @Override
        public void run() {
            // Reports 5 only when a listener is set, then cancels the task and the timer.
            if (stateListener != null) {
                stateListener.onResult(SessionConnection.this, 5);
                cancelTimeout();
            }
        }
    }
    
    /**
     * 接收线程
     */
    private class ReceiveThread extends BaseThread {

        ReceiveThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            setRunning(true);
            try {
                int read;
                while (!isStopped()) {
                    int count = 0;
                    // Reads the 8 header bytes one at a time. End of stream (-1) ends the thread.
                    while (count < 8) {
                        if (inputStream == null) {
                            return;
                        }
                        read = inputStream.read();
                        if (read == -1) {
                            return;
                        }
                        header[count++] = (byte) read;
                    }

                    // The payload length is the header's total minus 8. A total of 108 means 100
                    // payload bytes.
                    int dataLen = ByteUtils.bytesToInt(header, 4) - 8;//从包头中获取数据长度
                    Logger.d(Arrays.toString(header));
                    Logger.d("dataLen -> " + dataLen);
                    // A negative length skips straight to the next header.
                    if (dataLen < 0) continue;
                    if (dataLen >= Runtime.getRuntime().totalMemory()) {
                        return;
                    }
                    byte[] buffer = receiveBuffer;

                    count = 0;
                    while (count < dataLen) {
                        if (inputStream == null) {
                            return;
                        }
                        // Grows a local copy by doubling, capped at dataLen. For 30000 bytes:
                        // 10240 → 20480 → 30000. receiveBuffer itself stays at 10240 for later
                        // packets.
                        if (count == buffer.length) {
                            buffer = Arrays.copyOf(buffer,
                                    (int) Math.min((long) buffer.length * 2, dataLen));
                        }
                        // Never reads past dataLen, so bytes of the next packet stay in the
                        // stream.
                        read = inputStream.read(buffer, count, Math.min(dataLen, buffer.length) - count);
                        if (read == -1) {
                            return;
                        }
                        count += read;
                    }
                    //通知监听者
                    if (dataListener != null) {
                        // The payload runs from offset 0 for dataLen bytes; the buffer may be
                        // longer.
                        dataListener.onPacket(header, buffer, 0, dataLen, getSessionId());
                    }
                }
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            } finally {
                // 连接仍未关闭却停止接收，说明连接已断开
                if (isOpen()) {
                    setState(6);
                }
                setRunning(false);
            }
        }
    }
    
    /**
     * 发送数据线程
     */
    private class SendThread extends BaseThread {

        SendThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            setRunning(true);
            // Reported on this thread, so onConnectSuccess and any packet it queues are handled
            // here before the loop starts.
            setState(3);
            try {
                byte[] buffer;
                while (!isStopped()) {
                    synchronized (sendQueue) {
                        while (sendQueue != null && sendQueue.isEmpty()) {
                            try {
                                sendQueue.wait();
                            } catch (InterruptedException e) {
                                // An interrupt from stopThreads ends the thread; any other
                                // interrupt goes back to waiting.
                                if (isStopped()) {
                                    return;
                                }
                            }
                        }

                        if (sendQueue != null && !sendQueue.isEmpty()) {
                            buffer = sendQueue.poll();
                            if (buffer != null) {
                                // Written while holding the queue monitor, so sendPacket callers
                                // block until the write finishes.
                                outputStream.write(buffer, 0, buffer.length);
                                outputStream.flush();
                            }
                        }
                    }
                }
            } catch (NullPointerException | NoSuchElementException | IOException e) {
                e.printStackTrace();
                // 发送失败且连接仍未关闭，说明连接已断开
                if (isOpen()) {
                    setState(6);
                }
            } finally {
                if (sendQueue != null) {
                    // Packets left unsent when the thread ends are discarded.
                    sendQueue.clear();
                }
                setRunning(false);
            }
        }
    }
}
