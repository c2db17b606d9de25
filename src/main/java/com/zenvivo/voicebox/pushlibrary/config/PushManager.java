/*
 * Picks one push channel for the device and links the user id to it. register stores the id, then
 * asks PushChannelChecker which channel to use. For HMS push it reuses a saved token or requests
 * one through HMSAgent; otherwise it reuses a saved MiPush registration id or starts MiPushClient
 * registration. In both cases the chosen channel code is saved. The singleton keeps the Context
 * and user id that later calls read, including PushNotifier. setContext must therefore be called
 * before register reaches MiPush setup or before a notification is built.
 */
package com.zenvivo.voicebox.pushlibrary.config;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.zenvivo.voicebox.pushlibrary.common.LogUtil;
import com.zenvivo.voicebox.pushlibrary.common.PushChannelChecker;
import com.zenvivo.voicebox.pushlibrary.common.PushPreferences;
import com.zenvivo.voicebox.pushlibrary.hw.HuaweiPushManager;
import com.zenvivo.voicebox.pushlibrary.mi.MiPushRegistrar;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushManager {
    private static PushManager instance = null;

    /**
     * Last saved channel code: 16 for HMS push, 256 for MiPush. Written only by saveChannel.
     */
    private static int pushChannel; // 判断是使用小米还是华为
    private Context context; // Context

    public String getUserId() {
        return userId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private String userId; // 用户Id
    /**
     * Read and written only through isEnabled and setEnabled; register does not consult it.
     */
    private boolean enabled = false; // 是否开启
    /**
     * 获取实例
     *
     * @return
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    private PushManager() {
    }

    /**
     * 入口函数
     *
     * @param userId 用户id
     */
    public void register(String userId) {
        // The id is stored before the empty check. A null or empty id therefore replaces the
        // previous one and returns without registering or saving a channel.
        this.userId = userId;

        if (TextUtils.isEmpty(userId)) {
            return;
        }

        int channel = 0;

        if (PushChannelChecker.useHuaweiPush()) {
            Log.i("hx_push", "Use Hw push");

            channel = 16;
            String hwpushtoken = PushPreferences.getInstance().getHwPushToken();

            // A null, empty or whitespace-only saved token counts as missing.
            if (isEmpty(hwpushtoken)) {
                Log.i("hx_push", "HuaWei Push get new Token");
                // Only requests a token. The callback just logs its return code, so the device is
                // not registered with this user id at this point.
                refreshHuaweiToken();
            } else {
                Log.i("hx_push", "HuaWei Push no need get token and go to register !!!");

                //拿到本地的token进行注册
                HuaweiPushManager.getInstance().registerDevice(hwpushtoken,userId);
            }
        } else {
            Log.i("hx_push", "Use Mi push");

            channel = 256;
            String mipushtoken = PushPreferences.getInstance().getMiRegId();

            if (isEmpty(mipushtoken)) {
                Log.i("hx_push", "XiaoMi Push get new RegId");

                // Registration starts only in the main process, but the MiPush logger is installed
                // either way.
                initXiaomiPush();
            } else {
                Log.i("hx_push", "XiaoMi Push no need get RefId and go to register !!!");
                MiPushRegistrar.getInstance().register(mipushtoken,userId);
            }
        }
        // Saved after either branch, even when a token or registration id is still being
        // requested.
        saveChannel(channel);
    }

    public boolean isEmpty(String input) {
        return input == null || input.trim().length() == 0;
    }

    /**
     * 获取华为的token
     */
    private void refreshHuaweiToken() {
       requestHuaweiToken();
    }

    /**
     * 获取华为的token
     */
    private static void requestHuaweiToken() {
        LogUtil.logError("get token: begin");
        // get token
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                LogUtil.logError("get token: end" + rtnCode);
            }
        });
    }

    /**
     * 初始化小米push SDK
     */
    private void initXiaomiPush() {
        if (isMainProcess()) {
            MiPushClient.registerPush(context,"YOUR_MI_APP_ID","YOUR_MI_APP_KEY");
        }

        com.xiaomi.channel.commonutils.logger.LoggerInterface miLogger = new com.xiaomi.channel.commonutils.logger.LoggerInterface() {

            @Override
            public void log(String s) {

            }

            @Override
            public void log(String s, Throwable throwable) {
                throwable.getMessage();
            }

        };

        com.xiaomi.mipush.sdk.Logger.setLogger(context, miLogger);
    }

    /**
     * 判断是否主进程
     * @return boolean
     */
    private boolean isMainProcess() {
        // The main process is the running process whose pid matches this one and whose name equals
        // the package name. If no entry matches, the result is false.
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存channel
     *
     * @param channel
     */
    private void saveChannel(int channel) {
        // Persisted in PushPreferences and mirrored in the static field.
        PushPreferences.getInstance().setPushPlatform(channel);
        PushManager.pushChannel = channel;
    }

    /**
     * 设置显示通知的监听
     *
     * @param listener OnNotifyListener
     */
    public void setNotificationListener(PushNotifier.OnNotifyListener listener) {
        // Uses the same channel test as register, so the listener goes to whichever manager
        // register would pick.
        if (PushChannelChecker.useHuaweiPush()) {
            HuaweiPushManager.getInstance().setListener(listener);
        } else {
            MiPushRegistrar.getInstance().setListener(listener);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
