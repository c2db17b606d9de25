/*
 * Wraps one TCP connection to the recognition server. connect opens the socket on a background
 * thread under a 5-second timeout, then starts a send thread that drains a queue of framed packets
 * and a receive thread that reads length-prefixed packets and hands each to the PacketListener.
 * States 3 (send thread started), 5 (timeout), 6 (failure) and 4 (not connected) are reported to
 * the SessionStateListener, while states 1 and 2 are only assigned. close tears down the socket
 * and threads and detaches both listeners. The send queue is shared between sendPacket callers and
 * the send thread and is guarded by its own monitor.
 */
package com.zenvivo.recognize.library.session;

import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.utils.ByteUtils;
import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.utils.RecognizeThread;
import com.zenvivo.recognize.library.session.callback.PacketListener;
import com.zenvivo.recognize.library.session.callback.SessionStateListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 *  封装IO 操作.
 * </p>
 */
public abstract class Session {
    private static final int TIME_OUT_DURATION = 5 * 1000;
    /**
     * Used for both socket buffer sizes and the reusable receive body buffer; larger bodies get
     * their own array.
     */
    private static final int REC_CACHE_SIZE = 10 * 1024;
    private SendThread sendThread;
    private ReceiveThread receiveThread;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private int state;
    private PacketListener dataListener;
    private SessionStateListener stateListener;
    /**
     * Both receive buffers are reused for every packet, so a listener sees their contents
     * overwritten by the next read unless it copies them.
     */
    private byte[] headBuffer = new byte[8];
    private byte[] bodyBuffer = new byte[REC_CACHE_SIZE];
    private final Queue<byte[]> sendQueue = new LinkedList<>();
    private int sessionId;
    String host;
    int port;
    /**
     * Set by close so that a connect thread still blocked in new Socket closes the socket it gets
     * instead of starting threads.
     */
    private boolean cancelled;
    private TimerTask timeoutTask;
    private Timer timer;

    Session(int sessionId) {
        this.sessionId = sessionId;
        // 4: 未连接
        state = 4;
        timer = new Timer("timer_session");
    }

    /**
     * Frames the packet in place: the encoded total length is copied into the caller's header from
     * offset 4, then header and body are joined. For example, an 8-byte header with a 100-byte
     * body gives length 108, and a null body gives a header-only packet of length 8. The header
     * must have room at offset 4 for the length bytes.
     */
    void sendPacket(byte[] headBuffer, byte[] bodyBuffer) {
        if (headBuffer == null) {
            return;
        }
        final int bodyLen = bodyBuffer == null ? 0 : bodyBuffer.length;
        // 包长 = 8 字节包头 + 包体
        final int packageLength = 8 + bodyLen;
        final byte[] lengthBuffer = ByteUtils.intToBytes(packageLength);
        System.arraycopy(lengthBuffer, 0, headBuffer, 4, lengthBuffer.length);
        byte[] dataPackage = ByteUtils.concat(headBuffer, bodyBuffer);

        synchronized (sendQueue) {
            // A clone is queued, and notify wakes the send thread if it is waiting on an empty
            // queue.
            sendQueue.offer(dataPackage.clone());
            Logger.debug("synchronized queue.offer(outBytes) -> " + dataPackage[0]);
            sendQueue.notify();
        }
    }

    void connect() {
        new Thread("connectThread") {
            @Override
            public void run() {
                // Only a session in state 4 connects, so a repeated connect call after the first
                // attempt has begun does nothing.
                if (state == 4) {
                    try {
                        state = 1;
                        startTimeout();
                        state = 2;
                        // The endpoint is read from AsrConfig on each attempt, replacing any host
                        // and port set by a subclass.
                        host = AsrConfig.getInstance().getHost();
                        port = AsrConfig.getInstance().getPort();
                        Logger.error("本次 ip -> " + host);
                        Logger.error("本次 port -> " + port);
                        socket = new Socket(host, port);
                        if (cancelled) {
                            closeSocket();
                            return;
                        }
                        socket.setSendBufferSize(REC_CACHE_SIZE);
                        socket.setReceiveBufferSize(REC_CACHE_SIZE);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        // Once connected, the pending timeout can no longer fire.
                        cancelTimeout();
                        startSendThread();
                        startReceiveThread();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // State 6 is reported only while the timeout task is still pending; after
                        // the timeout task has run and cleared it, state 5 has already been sent.
                        if (timeoutTask != null) {
                            // 6: 连接失败
                            setState(6);
                        }
                    } finally {
                        cancelTimeout();
                    }
                }
            }
        }.start();
    }


    /**
     * Order matters. Closing the socket first makes any blocked read or write fail, and isClosed
     * then keeps the send thread from reporting state 6. Stopping the threads next sets their
     * flags. The listeners are cleared only after state 4 has been announced.
     */
    void close() {
        closeSocket();
        stopThreads();
        if (state != 4) {
            setState(4);
        }
        cancelled = true;
        dataListener = null;
        stateListener = null;
    }

    void setDataListener(PacketListener listener) {
        dataListener = listener;
    }

    void setStateListener(SessionStateListener listener) {
        stateListener = listener;
    }

    private void setState(int state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.onSessionStateChanged(this, state);
        }
    }

    int getState() {
        return state;
    }

    public int getSessionId() {
        return sessionId;
    }


    /**
     * Schedules a one-shot TimeoutTask to run TIME_OUT_DURATION after the connect attempt begins.
     */
    private void startTimeout() {
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, TIME_OUT_DURATION);
    }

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

    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new ReceiveThread("ReceiveThread");
        }
        receiveThread.start();
    }

    private void startSendThread() {
        sendThread = new SendThread("SendThread");
        sendThread.start();
    }


    /**
     * The send thread is interrupted to wake it from waiting on the queue. The receive thread only
     * gets its flag, so it ends when its blocking read fails on the closed socket or at its next
     * loop check.
     */
    private synchronized void stopThreads() {
        if (sendThread != null) {
            sendThread.setStopRequested(true);
            if (sendThread.isAlive()) {
                sendThread.interrupt();
            }
            sendThread = null;
        }
        if (receiveThread != null) {
            receiveThread.setStopRequested(true);
            receiveThread = null;
        }
    }

    /**
     * Each stream is shut down and closed separately, and IO errors are ignored so later steps
     * still run and the fields end up null.
     */
    private synchronized void closeSocket() {
        if (outputStream != null) {
            try {
                socket.shutdownOutput();
                outputStream.close();
            } catch (IOException e) {
                // not handle
            } finally {
                outputStream = null;
            }
        }
        if (inputStream != null) {
            try {
                socket.shutdownInput();
                inputStream.close();
            } catch (IOException e) {
                // not handle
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

    private synchronized boolean isClosed() {
        return socket == null;
    }

    private class SendThread extends RecognizeThread {

        SendThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // State 3 is announced before any packet is written; SessionManager turns it into
            // onSessionStart.
            setActive(true);
            // 3: 发送线程已启动
            setState(3);
            try {
                while (!isStopRequested()) {
                    // Writing happens inside the queue lock, so sendPacket callers wait while a
                    // packet is being written, and packets go out in the order they were offered.
                    synchronized (sendQueue) {
                        while (sendQueue.isEmpty()) {
                            try {
                                sendQueue.wait();
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait only when stop was requested; the
                                // empty-queue check below then loops back to the stop test.
                                if (isStopRequested()) {
                                    break;
                                }
                            }
                        }
                        if (sendQueue.isEmpty()) {
                            Logger.debug("queue.isEmpty(); continue");
                            continue;
                        }
                        byte[] dataPackage = sendQueue.poll();
                        Logger.debug("queue.poll()");
                        if (dataPackage == null) {
                            continue;
                        }
                        outputStream.write(dataPackage, 0, dataPackage.length);
                        outputStream.flush();
                        Logger.debug("SendThread dataPackage.length -> " + dataPackage.length);
                        Logger.debug("SendThread dataPackage -> " + dataPackage[0]);
                    }
                }
            } catch (NullPointerException | IOException | NoSuchElementException e) {
                e.printStackTrace();
                // 6: 连接失败, so the session is closed and drops later packets; not after close()
                if (!isStopRequested() && !isClosed()) {
                    setState(6);
                }
            } finally {
                sendQueue.clear();
                Logger.debug("queue.clear();");
                setActive(false);
            }
        }
    }

    private class ReceiveThread extends RecognizeThread {

        ReceiveThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            setActive(true);
            try {
                while (!isStopRequested()) {
                    // Reads exactly 8 header bytes one at a time; end of stream or a nulled stream
                    // ends the thread through EOFException.
                    for (int i = 0; i < 8; ) {
                        if (inputStream == null) {
                            throw new EOFException("closed");
                        }
                        int data = inputStream.read();
                        if (data < 0) {
                            throw new EOFException("end of stream");
                        }
                        headBuffer[i] = (byte) data;
                        i++;
                    }
                    // The length field at offset 4 includes the header, so 8 is subtracted: 108
                    // means a 100-byte body. A value below 8 skips straight to the next header
                    // without reading a body.
                    final int bodyPackageSize = ByteUtils.bytesToInt(headBuffer, 4) - 8;
                    if (bodyPackageSize < 0) {
                        continue;
                    }
                    int index = 0;
                    int read = 0;

                    // By default the received body is read into the cached bodyBuffer.
                    byte[] receivedBufferTmp = bodyBuffer;

                    // A larger buffer is only allocated when the body exceeds REC_CACHE_SIZE
                    // and fits into the memory still available to the runtime.
                    if (bodyPackageSize > bodyBuffer.length) {
                        Runtime runtime = Runtime.getRuntime();
                        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
                        // For example, a 20,000-byte body exceeds the 10 KiB cache and gets a
                        // fresh array only if the heap still has room for it; otherwise the thread
                        // ends.
                        if (bodyPackageSize >= available) {
                            throw new IOException("Packet body too large: " + bodyPackageSize);
                        }
                        receivedBufferTmp = new byte[bodyPackageSize];
                    }
                    // Loops until the whole body has arrived, since one read may return fewer
                    // bytes than asked.
                    while (index != bodyPackageSize && read != -1 && inputStream != null) {
                        read = inputStream.read(receivedBufferTmp, index, bodyPackageSize - index);
                        if (read < 0) {
                            throw new EOFException("body incomplete");
                        }
                        index += read;
                    }
                    // The listener gets the shared header plus the body buffer with offset 0 and
                    // the exact body length; bytes past that length in the cached buffer are left
                    // over from earlier packets.
                    if (dataListener != null) {
                        Logger.debug("接收到数据且 sessionDataListener != null");
                        dataListener
                                .onPacketReceived(headBuffer, receivedBufferTmp, 0, bodyPackageSize, getSessionId());
                    }
                }
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            } finally {
                setActive(false);
            }
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Reports state 5 straight to the listener without changing the stored state; with no
            // listener set, the task and timer are not cleared.
            if (stateListener != null) {
                // 5: 连接超时
                stateListener.onSessionStateChanged(Session.this, 5);
                cancelTimeout();
            }
        }
    }
}
