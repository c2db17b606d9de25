package com.zenvivo.recognize.library.longSpeech;

import android.content.Context;

import com.zenvivo.recognize.library.longSpeech.util.Logger;

public class LongSpeechSdk {

    /**
     * 初始化
     *
     * @param context   Context
     * @param appId     appId
     * @param appKey    appKey
     */
    public static void init(Context context, String appId, String appKey) {
        if (context == null) {
            throw new IllegalArgumentException("Context 参数不可以为空");
        }
        // An empty appId or appKey is not thrown. It is only logged, and only if setDebug(true)
        // ran first.
        SpeechClient.init(context, appId, appKey);
    }

    /**
     * 设置是否打印日志
     *
     * @param open 是否打印日志
     */
    public static void setDebug(boolean open) {
        Logger.setEnabled(open);
    }

}
