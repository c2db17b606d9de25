/*
 * Keeps open socket sessions keyed by session type, creating a RecognizeSession for type 0 on
 * demand and registering itself as each session's data and state listener. Received frames are
 * passed straight to the ResponseHandler sink, and state changes run through handleStatusChange,
 * which calls per-type SessionCallbacks and closes sessions that failed or timed out.
 * StatusListeners added with addListener are told when startSession begins.
 */
package com.zenvivo.recognize.library.longSpeech.session;

import android.util.SparseArray;

import com.zenvivo.recognize.library.longSpeech.session.callback.SessionCallback;
import com.zenvivo.recognize.library.longSpeech.session.callback.SessionStateListener;
import com.zenvivo.recognize.library.longSpeech.session.callback.StatusListener;
import com.zenvivo.recognize.library.longSpeech.session.data.DataListener;
import com.zenvivo.recognize.library.longSpeech.session.data.ResponseHandler;
import com.zenvivo.recognize.library.longSpeech.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SessionManager implements DataListener, SessionStateListener {

    private SparseArray<SocketSession> sessions = new SparseArray<>();
    /**
     * Per-type callbacks told on handshake (onSessionStart) and on failure or timeout
     * (onSessionEnd).
     */
    private SparseArray<SessionCallback> statusHandlers = new SparseArray<>();
    private List<StatusListener> listeners;
    private ResponseHandler dataSink;


    /**
     * Listeners hear status 6 for the type before the connection attempt starts; the method is
     * synchronized so concurrent starts do not race on the sessions map.
     */
    public synchronized void startSession(int sessionType) {
        notifyListeners(sessionType, 6);

        createSession(sessionType);
    }

    /**
     * 添加并打开session.
     */
    private void createSession(int sessionType) {
        SocketSession session = getSession(sessionType);

        // Only type 0 gets a new session; for other types an already stored session is reopened,
        // and if none exists nothing happens.
        if (sessionType == 0 && session == null) {
            Logger.logError("session = new RecognizeSocket(sessionType);");
            session = new RecognizeSession(sessionType);
        }

        if (session != null) {
            sessions.put(sessionType, session);
            Logger.logError("sessionMap.put(sessionType, session);");
            // Listeners are attached before openSession because the connect thread and timeout
            // timer report states through them.
            session.setDataListener(this);
            session.setStatusListener(this);
            session.openSession();
        }
    }

    public SocketSession getSession(int sessionType) {
        return sessions.get(sessionType);
    }

    /**
     * 关闭并删除session.
     * @param session    socket通信管理服务.
     */
    private void closeSession(SocketSession session) {
        // A session already in STATE_DISCONNECT is neither closed again nor removed from the map.
        if (session != null && session.getStatus() != SocketSession.STATE_DISCONNECT) {
            Logger.logError("closeSession");
            session.closeSession();

            removeSession(session);
        }
    }

    private void removeSession(SocketSession session) {
        // SparseArray.indexOfValue matches by reference, so only this exact session object is
        // removed.
        sessions.removeAt(sessions.indexOfValue(session));
        Logger.logError("delSession -> sessionMap.remove(sessionMap.indexOfValue(session));");
    }

    public void setDataSink(ResponseHandler dataSink) {
        this.dataSink = dataSink;
    }

    /**
     * The list is created lazily, and a listener equal to one already present is not added twice.
     */
    public void addListener(StatusListener l) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void onSessionData(byte[] header, byte[] data, int offset, int count, int sessionType) {
        // Frames that arrive while no sink is set are dropped.
        if (dataSink != null) {
            dataSink.onSessionData(header, data, offset, count, sessionType);
        }
    }

    @Override
    public void onSessionStateChanged(SocketSession session, int status) {
        handleStatusChange(session, status);
    }

    private void notifyListeners(int sessionType, int status) {
        if (listeners != null) {
            synchronized (listeners) {
                for (StatusListener l : listeners)
                    l.onStatusChanged(sessionType, status);
            }
        }
    }

    /**
     * Runs on session threads: the send thread reports handshake, while the connect thread or
     * timer reports failure and timeout.
     */
    private void handleStatusChange(SocketSession session, int status) {
        int sessionType = session.getSessionType();

        Logger.logError("handleSessionStatusChange status -> " + status);
        switch (status) {
            case SocketSession.STATE_HANDSHAKED:
                if (statusHandlers != null) {
                    SessionCallback h = statusHandlers.get(sessionType);
                    if (h != null) {
                        h.onSessionStart();
                    }
                }
                break;

            case SocketSession.STATE_CONNECT_FAILED:
            case SocketSession.STATE_CONNECT_TIMEOUT:
                Logger.logInfo("handleSessionStatusChange closeSession -> " + status);
                // The session is closed before onSessionEnd, and closing detaches this manager as
                // its listener, so no further states from it arrive.
                closeSession(session);

                if (statusHandlers != null) {
                    SessionCallback h = statusHandlers.get(sessionType);
                    if (h != null) {
                        h.onSessionEnd();
                    }
                }
                break;
            default:
                break;
        }
    }
}
