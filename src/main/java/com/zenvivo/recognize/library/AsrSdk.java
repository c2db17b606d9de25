package com.zenvivo.recognize.library;

import android.content.Context;

public class AsrSdk {

    /**
     * 初始化SDK方法
     *
     * @param context Android下的context引用
     * @param appId   应用ID
     * @param appKey  应用KEY
     */
    public static void init(Context context, String appId, String appKey) {
        if (context == null) {
            throw new IllegalArgumentException("Context 参数不可以为空");
        }
        SdkInitializer.start(context, appId, appKey);
    }

    /**
     * @return SDK的版本信息, sent with every token
     */
    public static String getVersion() {
        return "1.0.0";
    }
}
