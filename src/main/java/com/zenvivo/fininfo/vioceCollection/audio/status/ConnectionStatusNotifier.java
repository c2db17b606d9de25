/*
 * Maps connection status codes to localized messages and writes them to the info log. Statuses 1
 * to 6 pick a string resource, and several of them format in a label that only type 0 sets; any
 * other status logs an empty message.
 */
package com.zenvivo.fininfo.vioceCollection.audio.status;

import android.content.Context;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.LogUtil;

public class ConnectionStatusNotifier implements ConnectionStatusListener {

    /**
     * Needed to resolve string resources, and held for the notifier's lifetime.
     */
    private Context context;

    public ConnectionStatusNotifier(Context context) {
        this.context = context;
    }

    @Override
    public void onStatusChange(int type, int status) {
        showStatus(type, status);
    }

    private void showStatus(int type, int status) {
        String toastText = "";
        String text = "";
        // Other types leave the label empty, so formatted messages get an empty string in its
        // place.
        if (type == 0) {
            text = "声音采集";
        }

        switch (status) {
            case 1:
                toastText = context.getString(R.string.hx_status_network_disable);
                break;
            case 2:
                toastText = context.getString(R.string.hx_status_connect_fail, text);
                break;
            case 3:
                toastText = context.getString(R.string.hx_status_connect_and_auth_success, text);
                break;
            case 4:
                toastText = context.getString(R.string.hx_status_data_send_fail);
                break;
            case 5:
                toastText = context.getString(R.string.hx_status_data_receiver_fail);
                break;
            case 6:
                toastText = context.getString(R.string.hx_status_server_connecting, text);
                break;
            // Unknown statuses fall through with an empty message, which is still logged.
            default:
                break;
        }
        LogUtil.info("ConnectionManager connectionStatus：" + toastText);
    }
}
