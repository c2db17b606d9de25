/*
 * Abstract TCP client session that connects on its own thread to the host and port from
 * SpeechConfig, with a 5-second timer that reports a timeout if connecting stalls. Once the
 * streams are open it starts a SendThread that drains sendQueue to the socket and a ReceiveThread
 * that splits the input into frames: an 8-byte header whose bytes 4–7 hold the little-endian total
 * frame length, followed by the body, which is handed to the DataListener. State changes reach the
 * SessionStateListener through setStatus or the timeout task. closeSession shuts the socket, stops
 * both threads, reports STATE_DISCONNECT and then detaches both listeners.
 */
package com.zenvivo.recognize.library.longSpeech.session;

import com.zenvivo.recognize.library.longSpeech.SpeechConfig;
import com.zenvivo.recognize.library.longSpeech.session.callback.SessionStateListener;
import com.zenvivo.recognize.library.longSpeech.session.data.DataListener;
import com.zenvivo.recognize.library.longSpeech.util.ByteUtils;
import com.zenvivo.recognize.library.longSpeech.util.Logger;
import com.zenvivo.recognize.library.longSpeech.util.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SocketSession {
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_HANDSHAKED = 3;
    public static final int STATE_DISCONNECT = 4;
    public static final int STATE_CONNECT_TIMEOUT = 5;
    public static final int STATE_CONNECT_FAILED = 6;

    /**
     * Measured from scheduling the timer until the streams are opened.
     */
    private static final long CONNECT_TIMEOUT_DURATION = 5000; // millisecond
    /**
     * Used for the socket send and receive buffers and for the reusable body buffer; bodies up to
     * this size are read into it directly.
     */
    private static final int BUFFER_SIZE = 10240; // byte
    /**
     * The frame length field sits at offset 4 of the header.
     */
    private static final int HEADER_SIZE = 8; // byte

    private int sessionType;
    private Socket socket;
    private DataListener listener;
    private SessionStateListener sessionListener;
    private InputStream inputStream;
    private OutputStream outputStream;
    String serverIp;
    int serverPort;

    private ReceiveThread receiveThread;
    private SendThread sendThread;
    /**
     * One header array is reused for every frame, so a listener that keeps a header must copy it
     * before the next frame is read.
     */
    private byte[] headerBuffer = new byte[HEADER_SIZE];
    private byte[] bodyBuffer = new byte[BUFFER_SIZE];

    /**
     * Also serves as the monitor the SendThread waits on.
     */
    private final Queue<byte[]> sendQueue = new LinkedList<>();

    /**
     * openSession acts only while the status is STATE_DISCONNECT.
     */
    private int status = STATE_DISCONNECT;

    private Timer timer;
    private TimerTask timeoutTask;
    /**
     * Set by closeSession so a connect that completes after closing discards its new socket.
     */
    private boolean closed;

    SocketSession(int sessionType) {
        this.sessionType = sessionType;
        // One Timer per session; cancelTimers cancels it and sets the field to null.
        this.timer = new Timer("timer_session");
    }

    // 连接
    void openSession() {
        // The Socket constructor blocks until connected or failed, so connecting runs off the
        // caller's thread.
        new Thread("connectThread") {
            @Override
            public void run() {
                Logger.logError("openSession status -> " + status);
                if (status == STATE_DISCONNECT) {
                    Logger.logDebug("开始连接");
                    try {
                        // Both assignments skip setStatus, so listeners are not told about
                        // connecting or connected, and the status is already STATE_CONNECTED
                        // before the socket exists.
                        status = STATE_CONNECTING;
                        scheduleConnectTimeout();

                        status = STATE_CONNECTED;
                        serverIp = SpeechConfig.getInstance().getHost();
                        serverPort = SpeechConfig.getInstance().getPort();
                        Logger.logError("本次 ip -> " + serverIp);
                        Logger.logError("本次 port -> " + serverPort);
                        // The timeout task can fire while this call is still blocking.
                        socket = new Socket(serverIp, serverPort);

                        if (closed) {
                            closeSocket();
                            return;
                        }

                        socket.setSendBufferSize(BUFFER_SIZE);
                        socket.setReceiveBufferSize(BUFFER_SIZE);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();

                        // Cancelled once the streams are open so a late timeout is not reported
                        // for a working connection.
                        cancelTimers();

                        // The send thread reports STATE_HANDSHAKED as soon as it runs.
                        startSendThread();
                        startReceiveThread();
                    } catch (Exception e) {
                        Logger.logError("Tcp 创建连接异常 -> " + e.getMessage());
                        e.printStackTrace();

                        // report connect failed
                        if (timeoutTask != null)
                            setStatus(STATE_CONNECT_FAILED);
                    } finally {
                        // Runs on every exit path, including the early return when the session was
                        // closed during connect.
                        cancelTimers();
                    }
                }
            }
        }.start();
    }

    /**
     * The socket is closed first so a blocked read in the ReceiveThread fails and the thread ends.
     * STATE_DISCONNECT is reported before the listeners are cleared so the current listener still
     * receives it.
     */
    void closeSession() {
        closeSocket();
        stopThreads();

        if (status != STATE_DISCONNECT) {
            setStatus(STATE_DISCONNECT);
        }

        closed = true;
        listener = null;
        sessionListener = null;
    }

    void setDataListener(DataListener l) {
        listener = l;
    }

    void setStatusListener(SessionStateListener l) {
        sessionListener = l;
    }

    /**
     * Records the status and notifies the listener on the caller's thread.
     */
    private void setStatus(int s) {
        status = s;
        if (sessionListener != null) {
            sessionListener.onSessionStateChanged(this, s);
        }
    }

    int getStatus() {
        return status;
    }

    public int getSessionType() {
        return sessionType;
    }

    private void scheduleConnectTimeout() {
        timeoutTask = new ConnectTimeoutTask();
        timer.schedule(timeoutTask, CONNECT_TIMEOUT_DURATION);
    }

    private void cancelTimers() {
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
     * A Java thread can be started only once, so this start is meant to run only while the receive
     * thread is still unstarted.
     */
    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new ReceiveThread("ReceiveThread");
        }
        (receiveThread).start();
    }

    private void startSendThread() {
        // The name gets a random suffix from 0 to 99.
        sendThread = new SendThread("SendThread " + new Random().nextInt(100));
        sendThread.start();
    }

    /**
     * The send thread is interrupted to wake it from sendQueue.wait(). The receive thread is only
     * flagged and ends when its blocking read fails after the socket is closed.
     */
    private synchronized void stopThreads() {
        if (sendThread != null) {
            Logger.logError("stopThread sendThread 回收");
            sendThread.setStopRequested(true);

            if (sendThread.isAlive()) {
                sendThread.interrupt();
            }

            sendThread = null;
        }

        if (receiveThread != null) {
            Logger.logError("stopThread receiveThread 回收");
            receiveThread.setStopRequested(true);
            receiveThread = null;
        }
    }

    /**
     * Each direction is shut down before its stream is closed, and IOExceptions from closing are
     * ignored. The fields are set to null, which makes the ReceiveThread's null check throw
     * "closed".
     */
    private synchronized void closeSocket() {
        if (outputStream != null) {
            try {
                socket.shutdownOutput();
                outputStream.close();
            } catch (IOException e) {
            } finally {
                outputStream = null;
            }
        }

        if (inputStream != null) {
            try {
                socket.shutdownInput();
                inputStream.close();
            } catch (IOException e) {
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

    /**
     * Reports STATE_CONNECT_TIMEOUT directly rather than through setStatus, so the status field
     * stays at its current value. The report is made only if a listener is set.
     */
    private class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (sessionListener != null) {
                sessionListener.onSessionStateChanged(SocketSession.this, STATE_CONNECT_TIMEOUT);
                cancelTimers();
            }
        }
    }

    private class ReceiveThread extends WorkerThread {
        ReceiveThread(String s) {
            super(s);
        }

        @Override
        public void run() {
            setActive(true);

            try {
                while (!isStopRequested()) {
                    // Reads the header one byte at a time; i advances only after a byte arrives,
                    // and -1 from read ends the thread with an EOFException.
                    for (int i = 0; i < HEADER_SIZE; ) {
                        if (inputStream != null) {
                            int value;
                            value = inputStream.read();
                            if (value < 0) {
                                throw new EOFException("end of stream");
                            }
                            headerBuffer[i++] = (byte) value;
                        } else {
                            throw new EOFException("closed");
                        }
                    }

                    // Example: header bytes 4–7 equal to 0x20 0x00 0x00 0x00 give 32, so the body
                    // is 32 - 8 = 24 bytes. A declared length under 8 makes the result negative,
                    // and the header is then skipped with nothing delivered.
                    int length = ByteUtils.readIntLittleEndian(headerBuffer, 4);
                    length = length - HEADER_SIZE;

                    if (length >= 0) {
                        byte[] bodyData = bodyBuffer;
                        int hasRead = 0;
                        int tn = 0;
                        // Bodies larger than the buffer are gathered in chunks; for example, a
                        // length of 25000 is read as 10240, 10240 and 4520 bytes.
                        if ((length > bodyBuffer.length) && (length < Runtime.getRuntime().totalMemory())) {
                            ByteArrayOutputStream body = new ByteArrayOutputStream(bodyBuffer.length);
                            while ((hasRead != length) && (tn != -1) && (inputStream != null)) {
                                tn = inputStream.read(bodyBuffer, 0, Math.min(bodyBuffer.length, length - hasRead));
                                if (tn > 0) {
                                    body.write(bodyBuffer, 0, tn);
                                    hasRead += tn;
                                }
                            }
                            // The stream ended before the full body arrived.
                            if (hasRead != length) {
                                throw new EOFException("body incomplete: " + hasRead + "/" + length);
                            }
                            bodyData = body.toByteArray();
                        } else {
                            // Smaller bodies fill bodyBuffer from the start at offset hasRead; a
                            // length of 0 skips the loop and delivers an empty body.
                            while ((hasRead != length) && (tn != -1) && (inputStream != null)) {
                                tn = inputStream.read(bodyData, hasRead, length - hasRead);
                                if (tn < 0) {
                                    throw new EOFException("body incomplete: " + hasRead + "/" + length);
                                }
                                hasRead += tn;
                            }
                        }
                        Logger.logDebug("接收到数据");
                        if (listener != null) {
                            Logger.logDebug("接收到数据且 sessionDataListener != null");
                            // bodyData may be the shared 10240-byte buffer, so only the count
                            // argument bounds the valid bytes, and the data is overwritten by the
                            // next frame.
                            listener.onSessionData(headerBuffer, bodyData, 0, length, getSessionType());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError("Tcp 接收数据异常 -> " + e.getMessage());
                e.printStackTrace();
            } finally {
                setActive(false);
            }
        }
    }

    private class SendThread extends WorkerThread {
        SendThread(String s) {
            super(s);
        }

        @Override
        public void run() {
            setActive(true);
            // STATE_HANDSHAKED is reported before anything is sent or received, and it triggers
            // onSessionStart in SessionManager.
            setStatus(STATE_HANDSHAKED);
            try {
                while (!isStopRequested()) {
                    synchronized (sendQueue) {
                        // An interrupt without a stop request resumes waiting. With a stop request
                        // the thread leaves the wait, finds the queue empty, and the outer loop
                        // then ends.
                        while (sendQueue.isEmpty()) {
                            try {
                                sendQueue.wait();
                            } catch (InterruptedException e) {
                                if (!isStopRequested()) {
                                    continue;
                                }
                                break;
                            }
                        }
                        if (sendQueue.isEmpty()) {
                            Logger.logDebug("SendThread queue.isEmpty()");
                        } else {
                            // Polled while holding the queue lock; a null entry, which LinkedList
                            // allows, clears the whole queue.
                            byte[] dataPackage = sendQueue.poll();
                            if (dataPackage == null) {
                                sendQueue.clear();
                                Logger.logDebug("SendThread dataPackage == null size " + sendQueue.size());
                            } else {
                                // The write happens while holding the queue lock, so producers
                                // block until it completes.
                                outputStream.write(dataPackage, 0, dataPackage.length);
                                outputStream.flush();
                                Logger.logDebug("SendThread dataPackage head -> " + dataPackage[0]);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError("Tcp 发送数据异常 -> " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Packets still queued when the thread ends are discarded.
                sendQueue.clear();
                Logger.logDebug("queue.clear();");
                setActive(false);
            }

        }
    }
}
