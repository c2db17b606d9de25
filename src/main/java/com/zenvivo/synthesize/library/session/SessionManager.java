/*
 * Keeps one SessionConnection and one ConnectListener per session index in SparseArrays, and
 * registers itself as the packet and state listener of each connection. Packets are forwarded to
 * the PacketHandler. State 3 becomes onConnectSuccess; states 5 and 6 stop and remove the
 * connection, then call onConnectFail. startSession first tells the StatusListeners 6 for the
 * index, then replaces any open connection with a new one. Only index 0 produces a connection.
 */
package com.zenvivo.synthesize.library.session;

import android.util.SparseArray;

import com.zenvivo.synthesize.library.session.listener.ConnectListener;
import com.zenvivo.synthesize.library.session.connection.ResultListener;
import com.zenvivo.synthesize.library.session.connection.StatusListener;
import com.zenvivo.synthesize.library.session.packet.PacketHandler;
import com.zenvivo.synthesize.library.session.packet.PacketListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责管理多个 Session 连接
 */
public class SessionManager implements PacketListener, ResultListener {

    private SparseArray<SessionConnection> sessions = new SparseArray<>();
    private SparseArray<ConnectListener> callbacks = new SparseArray<>();

    private PacketHandler dataReceiver;
    private List<StatusListener> listeners;
    
    /**
     * 开始连接 Session
     */
    public synchronized void startSession(int whichSession) {
        // StatusListeners get 6 for this index before the old connection is closed and the new one
        // is created.
        notifyStatus(whichSession, 6);
        createSession(whichSession);
    }

    /**
     * 创建 Session 连接
     */
    private void createSession(int whichSession) {
        SessionConnection session = null;
        //如果旧的连接未处于关闭状态，则关闭旧的连接
        stopSession(getSession(whichSession));

        switch (whichSession) {
            // Only index 0 maps to a TokenSession. Any other index creates nothing, so sending on
            // it is dropped.
            case 0:
                session = new TokenSession(whichSession);
                break;
            default:
                break;
        }

        if (session != null) {
            // Replaces any previous entry for the index.
            sessions.put(whichSession, session);
            session.setDataListener(this);
            session.setStateListener(this);
            session.connect();
        }
    }

    /**
     * 发送数据
     */
    public void sendData(byte[] header, byte[] body, int whichSession) {
        SessionConnection session = getSession(whichSession);
        if (session != null) {
            session.sendPacket(header, body);
        }
    }
    

    /**
     * 根据标志 ID 获取 Session 对象
     */
    public SessionConnection getSession(int whichSession) {
        return sessions.get(whichSession);
    }
    
    /**
     * 关闭 Session 连接
     */
    public void closeSession(int whichSession) {
        stopSession(getSession(whichSession));
    }
    
    /**
     * 停止指定的 Session 连接
     */
    private synchronized void stopSession(SessionConnection session) {
        // 4 表示已关闭
        if (session != null && session.getState() != 4) {
            session.close();
            removeSession(session);
        }
    }
    
    /**
     * 将 Session 从集合中移除
     */
    private void removeSession(SessionConnection session) {
        // SparseArray.indexOfValue compares by reference, so only this exact connection object is
        // found.
        int index = sessions.indexOfValue(session);
        sessions.removeAt(index);
    }
    
    /**
    * 设置数据包处理者
    */
    public void setDataReceiver(PacketHandler receiver) {
        dataReceiver = receiver;
    }

    public void setCallback(int whichSession, ConnectListener callback) {
        // One listener per index; a later call replaces the earlier one.
        callbacks.put(whichSession, callback);
    }
    
    public void addStatusListener(StatusListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void onPacket(byte[] header, byte[] buffer, int offset, int payloadLen, int whichSession) {
        if (dataReceiver != null) {
            dataReceiver.handlePacket(header, buffer, offset, payloadLen, whichSession);
        }
    }
    
    @Override
    public void onResult(SessionConnection session, int state) {
        handleState(session, state);
    }
    
    /**
     *  内部用，通知状态监听者
     */
    private void notifyStatus(int whichSession, int state) {
        if (listeners != null) {
            synchronized(listeners) {
                for (StatusListener listener : listeners) {
                    listener.onStatusChanged(whichSession, state);
                }
            } 
        }
    }
    
    /**
     * 内部用，处理 SessionConnection 状态
     */
    private void handleState(SessionConnection session, int state) {
        // Callbacks run on the thread that reported the state: 3 on the SendThread, 5 on the timer
        // thread, and 6 on the connect, receive or send thread.
        int whichSession = session.getSessionId();
        switch (state) {
            case 3:
                if (callbacks != null) {
                    ConnectListener callback = callbacks.get(whichSession);
                    if (callback != null) {
                        callback.onConnectSuccess();
                    }
                }
                break;
            case 5:
            case 6:
                //超时、连接失败或连接断开时关闭连接并回调
                stopSession(session);
                if (callbacks != null) {
                    ConnectListener callback = callbacks.get(whichSession);
                    if (callback != null) {
                        callback.onConnectFail();
                    }
                }
                break;
            default:
                break;
        }
    }
}
