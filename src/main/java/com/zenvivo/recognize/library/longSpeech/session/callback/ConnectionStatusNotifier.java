/*
 * Turns session status codes into localized messages and logs them. Whatever holds this
 * StatusListener forwards each status change here, and the text goes only to the log line.
 */
package com.zenvivo.recognize.library.longSpeech.session.callback;

import android.content.Context;

import com.zenvivo.recognize.library.R;
import com.zenvivo.recognize.library.longSpeech.util.Logger;

public class ConnectionStatusNotifier implements StatusListener {

    private Context context;

    public ConnectionStatusNotifier(Context context) {
        this.context = context;
    }


    @Override
    public void onStatusChanged(int sessionId, int status) {
        showStatus(sessionId, status);
    }

    /**
     * Only session id 0 gets a service name; for any other id the name stays empty and is put into
     * the formats as such. Codes outside 1 to 6 fall to default and log an empty status. For
     * example, status 3 on session 0 logs the connect-and-auth-success text with the recognition
     * service name filled in.
     */
    private void showStatus(int sessionId, int status) {
        String connectionStatus = "";
        String serviceName = "";
        if (sessionId == 0) {
            serviceName = context.getString(R.string.hx_speech_recognize);
        }
        switch (status) {
            case 1:
                connectionStatus += context.getString(R.string.hx_status_network_disable);
                break;
            case 2:
                connectionStatus += context.getString(R.string.hx_status_connect_fail, serviceName);
                break;
            case 3:
                connectionStatus += context.getString(R.string.hx_status_connect_and_auth_success, serviceName);
                break;
            case 4:
                connectionStatus += context.getString(R.string.hx_status_data_send_fail);
                break;
            case 5:
                connectionStatus += context.getString(R.string.hx_status_data_receiver_fail);
                break;
            case 6:
                connectionStatus += context.getString(R.string.hx_status_server_connecting, serviceName);
                break;
            default:
                break;
        }
        Logger.logInfo("ConnectionManager connectionStatus：" + connectionStatus);
    }
}
