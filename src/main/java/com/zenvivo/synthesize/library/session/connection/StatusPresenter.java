/*
 * Implements StatusListener by turning a session id and a numeric connection status into a
 * localized string and writing it to the log as a warning. Nothing is displayed; the text only
 * goes to the log.
 */
package com.zenvivo.synthesize.library.session.connection;

import android.content.Context;

import com.zenvivo.synthesize.library.R;
import com.zenvivo.synthesize.library.speech.Logger;

/**
 * 状态变化
 *
 */
public class StatusPresenter implements StatusListener {

    /**
     * Used only to resolve string resources, so it must be non-null before any status arrives.
     */
    private Context context;

    public StatusPresenter(Context context) {
        this.context = context;
    }

    /**
     * 连接状态改变
     *
     * @param sessionId        会话id
     * @param connectionStatus 状态
     */
    @Override
    public void onStatusChanged(int sessionId, int connectionStatus) {
        showStatus(sessionId, connectionStatus);
    }

    /**
     * 显示状态
     */
    private void showStatus(int sessionId, int connectionStatus) {
        // Both texts start empty, so an unmatched status code logs an empty status, and any
        // session id other than 0 leaves the type name blank inside the formatted strings.
        String status = "";
        String typeName = "";
        if (sessionId == 0) {
            typeName = context.getString(R.string.hx_speech_synthesis);
        }
        // Codes 2, 3 and 6 insert the type name into their format string, while codes 1, 4 and 5
        // take no argument.
        switch (connectionStatus) {
            case 1:
                status = context.getString(R.string.hx_status_network_disable);
                break;
            case 2:
                status = context.getString(R.string.hx_status_connect_fail, typeName);
                break;
            case 3:
                status = context.getString(R.string.hx_status_connect_and_auth_success, typeName);
                break;
            case 4:
                status = context.getString(R.string.hx_status_data_send_fail);
                break;
            case 5:
                status = context.getString(R.string.hx_status_data_receiver_fail);
                break;
            case 6:
                status = context.getString(R.string.hx_status_server_connecting, typeName);
                break;
            default:
                break;
        }

        Logger.warn("ConnectionManager connectionStatus：" + status);
    }

}
