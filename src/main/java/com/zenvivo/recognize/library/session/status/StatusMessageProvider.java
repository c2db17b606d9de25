/*
 * Converts socket connection status codes into localized text from the library's string resources
 * and writes it to the info log. The text goes nowhere else: onStatusChanged only forwards to
 * showStatus.
 */
package com.zenvivo.recognize.library.session.status;

import android.content.Context;

import com.zenvivo.recognize.library.R;
import com.zenvivo.recognize.library.utils.Logger;

/**
 * 将socket的连接状态转换为文字并输出到日志
 */
public class StatusMessageProvider implements ConnectionStatusListener {

    /**
     * Used only for string resource lookups, so it must stay valid for as long as status changes
     * can arrive.
     */
    private Context context;

    public StatusMessageProvider(Context context) {
        this.context = context;
    }

    @Override
    public void onStatusChanged(int connectionType, int status) {
        showStatus(connectionType, status);
    }

    private void showStatus(int connectionType, int status) {
        String connectionStatus;

        // Only connection type 0 gets a name. For other types the templates are formatted with an
        // empty string.
        String typeName = "";
        if (connectionType == 0) {
            typeName = context.getString(R.string.hx_speech_recognize);
        }

        // Codes 1 to 6 each select a message. Any other code logs an empty status, and the case
        // order has no effect.
        switch (status) {
            case 1:
                connectionStatus = context.getString(R.string.hx_status_network_disable);
                break;
            case 2:
                connectionStatus = context.getString(R.string.hx_status_connect_fail, typeName);
                break;
            case 3:
                connectionStatus = context.getString(R.string.hx_status_connect_and_auth_success, typeName);
                break;
            case 6:
                connectionStatus = context.getString(R.string.hx_status_server_connecting, typeName);
                break;
            case 4:
                connectionStatus = context.getString(R.string.hx_status_data_send_fail);
                break;
            case 5:
                connectionStatus = context.getString(R.string.hx_status_data_receiver_fail);
                break;
            default:
                connectionStatus = "";
                break;
        }
        Logger.info("ConnectionManager " + "connectionStatus：" + connectionStatus);
    }


}
