/*
 * Two helpers: one maps service code 0 to a display name and any other code to an empty string,
 * the other reports whether an active network is connected.
 */
package com.zenvivo.recognize.library.longSpeech.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static String getServiceName(int service) {
        return service == 0 ? "语音识别" : "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network counts as unavailable.
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

}
