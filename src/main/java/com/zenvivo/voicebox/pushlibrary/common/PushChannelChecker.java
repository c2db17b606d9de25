package com.zenvivo.voicebox.pushlibrary.common;

import android.os.Build;

/**
 * 判断使用哪个推送通道: Huawei devices use Huawei push, all others Xiaomi push.
 */
public class PushChannelChecker {

    public static boolean useHuaweiPush() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
