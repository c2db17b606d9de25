/*
 * Carries one TCP connection for voice collection, with subclasses supplying host and port.
 * connect() opens the socket on a background thread under a 5-second timeout, then starts a send
 * thread that drains a queue filled by enqueuePacket and a receive thread that reads framed
 * packets and hands them to the PacketListener. Every frame is an 8-byte header whose bytes 4 to 7
 * hold the total length including the header. The state field starts at 4; connect sets 1 then 2,
 * the send thread sets 3, a timeout reports 5, a failure sets 6, and stop() returns it to 4.
 * stop() closes the socket first, then ends the threads and drops both listeners.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import com.zenvivo.fininfo.utils.ByteUtils;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.StoppableThread;
import com.zenvivo.fininfo.vioceCollection.audio.packet.PacketListener;
import com.zenvivo.fininfo.vioceCollection.audio.status.AudioStateListener;

import java.io.EOFException;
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

/**
 * 声音采集时，承载TCP协议连接
 */
public abstract class AudioSocketSession {
    // 输入输出流
    private InputStream inputStream;
    private OutputStream outputStream;

    private PacketListener dataListener;  // 接受数据回调

    private AudioStateListener stateListener;  // 状态回调

    /**
     * Created once in the constructor; cancelTimeout cancels and discards it.
     */
    private Timer timer;

    private TimerTask timeoutTask;

    // session类型
    private int sessionType;

    // 状态
    private int state;

    private Socket socket;

    private ReceiveThread receiveThread;

    private SendThread sendThread;

    /**
     * Set by stop(); the connect thread checks it after the blocking socket constructor, so a stop
     * during connect closes the new socket.
     */
    private boolean stopped;

    /**
     * The same array is filled by every header read and passed to onPacket, so its contents change
     * with the next packet.
     */
    private byte[] packetHead = new byte[8];

    /**
     * Default 10 KiB body buffer, reused for every body that fits.
     */
    private byte[] buffer = new byte[1024 * 10];

    /**
     * Guarded by its own monitor: enqueuePacket offers and notifies, SendThread waits and polls.
     */
    private final Queue<byte[]> sendQueue = new LinkedList<byte[]>();  // 待发送数据队列

    // 服务器ip地址
    String host;

    // 服务器端口号
    int port;


    /**
     * Starts in state 4, the only state from which connect() proceeds.
     */
    AudioSocketSession(int sessionType) {
        this.sessionType = sessionType;
        state = 4;
        timer = new Timer("timer_session");

    }

    /**
     * 写入包长度后将包头和包体放入发送队列
     *
     * @param requestHead 请求头部信息
     * @param bodyData    体数据
     */
    void enqueuePacket(byte[] requestHead, byte[] bodyData) {
        // A null header queues nothing.
        if (requestHead != null) {
            // Length counts header plus body, e.g. a 100-byte body gives 108, and a null body
            // gives 8.
            int length = (bodyData == null ? 0 : bodyData.length) + 8;
            byte[] lengthArray = ByteUtils.intToBytes(length);
            // Writes the length into the caller's header array in place, at bytes 4 onward.
            System.arraycopy(lengthArray, 0, requestHead, 4, lengthArray.length);
            // 组合包头和包体信息
            byte[] outBytes = ByteUtils.concat(requestHead, bodyData);
            HxLog.error("outBytes -> " + outBytes.length);
            synchronized (sendQueue) {
                // The clone gives the queue its own array.
                sendQueue.offer(outBytes.clone());
                // Wakes the send thread waiting on the empty queue.
                sendQueue.notify();
            }
        }
    }


    void connect() {
        Thread connectThread = new Thread("connectThread") {
            @Override
            public void run() {
                // Any call made while not in state 4 does nothing.
                if (state == 4) {
                    try {
                        state = 1;
                        // The 5000 ms timeout covers the blocking socket constructor below.
                        startTimeout();

                        state = 2;
                        HxLog.error("ip -> " + host);
                        HxLog.error("port -> " + port);
                        // 用指定的ip和端口号来构造一个客户端
                        socket = new Socket(host, port);

                        if (stopped) {
                            close();
                            return;
                        }
                        // 发送缓冲区大小
                        socket.setSendBufferSize(10240);
                        // 接收缓冲区大小
                        socket.setReceiveBufferSize(10240);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        cancelTimeout();

                        // The send thread starts first and reports state 3 itself.
                        startSendThread();
                        startReceiveThread();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // State 6 is reported only while the timeout task is still pending; once
                        // the timeout has fired and reported 5, the task is nulled and no second
                        // failure state follows.
                        if (timeoutTask != null) {
                            setState(6);
                        }
                    } finally {
                        cancelTimeout();
                    }
                }
            }
        };
        connectThread.start();
    }

    /**
     * 停止会话
     */
    void stop() {
        // close() runs first and nulls socket, so the receive thread's read failure finds socket
        // null and does not report state 6.
        close();

        stopThreads();

        if (state != 4) {
            setState(4);
        }

        // Listeners are dropped only after the final state-4 notification has been delivered.
        stopped = true;
        dataListener = null;
        stateListener = null;
    }

    /**
     * 监听接收语音文本结果
     *
     * @param dataListener 语音数据监听
     */
    void setDataListener(PacketListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * 状态变化监听
     *
     * @param listener 状态变化监听回调
     */
    void setStateListener(AudioStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * 设置状态
     *
     * @param state {@link AudioStateListener}
     */
    private void setState(int state) {
        // Called from the connect, send and receive threads; the listener runs on whichever thread
        // made the change.
        this.state = state;
        if (stateListener != null) {
            stateListener.onAudioStateChange(this, state);
        }
    }

    /**
     * 获取状态
     *
     * @return state {@link AudioStateListener}
     */
    int getState() {
        return state;
    }

    /**
     * 获取Session类型
     *
     * @return sessionType
     */
    public int getSessionType() {
        return sessionType;
    }

    // 开启定时器
    private void startTimeout() {
        // One-shot task; TimeoutTask fires once after 5000 ms unless cancelled first.
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 5000);
    }

    // 取消定时器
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
     * 开启读取线程
     */
    private void startReceiveThread() {
        // An existing receive thread object is reused rather than replaced.
        if (receiveThread == null) {
            receiveThread = new ReceiveThread("ReceiveThread");
        }
        receiveThread.start();
    }

    /**
     * 开启写入线程
     */
    private void startSendThread() {
        sendThread = new SendThread("SendThread");
        sendThread.start();
    }

    /*
            操作完成之后结束所有线程
     */
    private synchronized void stopThreads() {
        HxLog.error("stopThread 结束线程");
        if (sendThread != null) {
            HxLog.error("stopThread sendThread 回收");
            // setDone plus interrupt pulls the send thread out of sendQueue.wait().
            sendThread.setDone(true);
            if (sendThread.isAlive()) {
                sendThread.interrupt();
            }
            sendThread = null;
        } else {
            HxLog.error("sendThread is null");
        }

        if (receiveThread != null) {
            HxLog.error("stopThread receiveThread 回收");
            // The receive thread is not interrupted; it ends when its blocked read fails after
            // close().
            receiveThread.setDone(true);
            receiveThread = null;
        } else {
            HxLog.error("receiveThread is null");
        }
    }

    /*
        关闭读写管道以及socket
     */
    private synchronized void close() {
        // Shares the session monitor with the receive thread's socket check, so that check sees
        // either the open socket or null.
        if (outputStream != null) {
            try {
                socket.shutdownOutput();
                outputStream.close();
            } catch (IOException e) {
                // ignore
            } finally {
                outputStream = null;
            }
        }

        if (inputStream != null) {
            try {
                socket.shutdownInput();
                inputStream.close();
            } catch (IOException e) {
                // ignore
            } finally {
                inputStream = null;
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
    }


    /*
            定时器任务，socket连接超时时通知状态监听
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Reports 5 straight to the listener without changing the state field, and only when a
            // listener is set.
            if (stateListener != null) {
                stateListener.onAudioStateChange(AudioSocketSession.this, 5);
                cancelTimeout();
            }
        }
    }

    /*
            处理服务器返回的文本数据
     */
    private class ReceiveThread extends StoppableThread {
        ReceiveThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            setInterrupted(true);
            try {
                while (!isDone()) {
                    int index = 0;
                    // Reads the header one byte at a time; end of stream or a closed stream ends
                    // the loop through EOFException.
                    while (index < 8) {
                        if (inputStream == null) {
                            throw new EOFException("closed");
                        }
                        final int read = inputStream.read();
                        if (read < 0) {
                            throw new EOFException("end of stream");
                        }
                        packetHead[index] = (byte) read;
                        index++;
                    }

                    // 包头 8个字节，其中从第4字节起表示包体长度+头部的长度总和。
                    final int dataLen = ByteUtils.bytesToInt(packetHead, 4) - 8;
                    HxLog.error("dataLen -> " + dataLen);
                    HxLog.error("packetHead -> " + Arrays.toString(packetHead));
                    if (dataLen < 0) {
                        continue;
                    }

                    byte[] buf = buffer;
                    // A body larger than 10240 bytes, e.g. 20000, gets a fresh array of exactly
                    // that size, bounded by the JVM's current total memory.
                    if (dataLen > buffer.length && dataLen < Runtime.getRuntime().totalMemory()) {
                        buf = new byte[dataLen];
                    }
                    HxLog.error("ReceiveThread 开始循环读取服务器返回数据 ");
                    // 包体数据
                    int read = 0;
                    int count = 0;
                    // Loops until exactly dataLen bytes are read; with dataLen 0 the loop is
                    // skipped and an empty span is delivered.
                    while (read != dataLen && count != -1 && inputStream != null) {
                        count = inputStream.read(buf, read, dataLen - read);
                        if (count < 0) {
                            throw new EOFException("body incomplete");
                        }
                        read += count;

                        HxLog.error("byteLen -》 " + read);
                        HxLog.error(Arrays.toString(buf));
                        // Decodes the whole buffer, not just the bytes read, for logging only.
                        String s = new String(buf);
                        HxLog.error(s);
                    }
                    HxLog.error("ReceiveThread 结束循环");
                    if (dataListener != null) {
                        HxLog.error("dataReceived");
                        // The body is buf from offset 0 for dataLen bytes; when buf is the shared
                        // buffer, the next packet overwrites it.
                        dataListener.onPacket(packetHead, buf, 0, dataLen, AudioSocketSession.this.getSessionType());
                    }
                }
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
                // 服务器断开或读取出错（而非本端close()）时，通知会话已断开
                boolean broken;
                synchronized (AudioSocketSession.this) {
                    // socket is non-null only if close() has not run, so the read failure came
                    // from the server or the network, not from a local stop.
                    broken = socket != null;
                }
                if (broken) {
                    setState(6);
                }
            }finally {
                setInterrupted(false);
            }
        }
    }

    private class SendThread extends StoppableThread {
        SendThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            setInterrupted(true);
            // State 3 is reported from the send thread as soon as it runs.
            setState(3);
            try {
                while (!isDone()) {
                    synchronized (sendQueue) {
                        // 等待待发送数据
                        while (sendQueue.isEmpty()) {
                            try {
                                sendQueue.wait();
                            } catch (InterruptedException e) {
                                // An interrupt with done set breaks the wait; the empty check
                                // below then continues, and the outer loop exits.
                                if (isDone()) {
                                    break;
                                }
                            }
                        }

                        if (sendQueue.isEmpty()) {
                            continue;
                        }
                        final byte[] dataPackage = sendQueue.poll();
                        if (dataPackage != null) {
                            // The write happens while holding the sendQueue lock, so enqueuePacket
                            // blocks until it finishes.
                            outputStream.write(dataPackage, 0, dataPackage.length);
                            outputStream.flush();
                            HxLog.debug("SendThread dataPackage -> " + dataPackage[0]);
                            // 令牌回收包发送后结束会话
                            if (dataPackage[0] == 34) {
                                sendQueue.clear();
                                // 关闭会话
                                AudioMessageSender.closeSession(0);
                            }
                        }
                    }
                }
            } catch (NullPointerException | IOException | NoSuchElementException e) {
                // Any of these errors ends the send thread; the finally block then empties the
                // queue.
                e.printStackTrace();
            } finally {
                sendQueue.clear();
                setInterrupted(false);
            }
        }
    }

}
