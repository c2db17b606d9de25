/*
 * Maps a type code to its display name and checks whether the device has a connected active
 * network.
 */
package com.zenvivo.recognize.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 获取网络工具
 */
public class NetworkUtils {

    /**
     * 获取类型名称
     *
     * @param type 类型(0:语音识别)
     * @return 类型名称, 未知类型返回空字符串
     */
    public static String getTypeName(int type) {
        String typeName = "";
        // Only code 0 has a name; any other code returns "".
        if (type == 0) typeName = "语音识别";
        return typeName;
    }

    /**
     * 判断网络是否连接
     *
     * @param context 安卓Context
     * @return 是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Returns false when there is no active network, and true only when the active one
            // reports it is connected.
            return (info != null && info.isConnected());
        }
        return false;
    }
}
