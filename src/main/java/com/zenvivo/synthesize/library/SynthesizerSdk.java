package com.zenvivo.synthesize.library;

import android.content.Context;

public class SynthesizerSdk {

    /**
     * 初始化SDK方法
     *
     * @param context Android下的context引用
     * @param appId   应用ID
     * @param appKey  应用KEY
     */
    public static void init(Context context, String appId, String appKey) {

        // Only context is checked here. An empty appId or appKey makes start return quietly
        // without starting anything.
        if (context == null) {
            throw new IllegalArgumentException("Context 参数不可以为空");
        }

        SdkInitializer.start(context, appId, appKey);
    }

    /**
     * @return SDK的版本信息
     */
    public static String getSdkVersion() {
        return "2.4.0";
    }

}
