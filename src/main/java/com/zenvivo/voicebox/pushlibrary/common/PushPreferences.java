/*
 * Keeps push registration values (platform, hw token, mi registration and user ids) in one private
 * SharedPreferences file named PUSH_INFO, reached through a lazily created singleton. init must
 * run before any getter or setter, because each one passes the stored mContext to getPrefs.
 */
package com.zenvivo.voicebox.pushlibrary.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {


    private Context mContext;

    /**
     * sharedPreferences 管理
     *
     * @param context ApplicationContext
     */
    public void init(Context context) {
        // Storing the application context rather than the caller's keeps the singleton from
        // holding on to an activity.
        mContext = context.getApplicationContext();
    }


    private PushPreferences() {
    }

    private static PushPreferences instance;

    public static PushPreferences getInstance() {

        if (instance == null) {
            synchronized (PushPreferences.class) {
                if (instance == null) {
                    instance = new PushPreferences();
                }
            }
        }

        return instance;
    }


    /**
     * 需要存储在本地的配置
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("PUSH_INFO", Context.MODE_PRIVATE);
    }

    public void setPushPlatform(int pushplat) {
        // apply() returns at once and writes to disk in the background, while getters see the new
        // value straight away.
        getPrefs(mContext).edit().putInt("push_plat", pushplat).apply();
    }

    public String getHwPushToken() {
        // An unset key reads back as an empty string rather than null.
        return getPrefs(mContext).getString("hw_push_token", "");
    }

    public void setHwPushToken(String pushToken) {
        getPrefs(mContext).edit().putString("hw_push_token", pushToken).apply();
    }

    public void setMiRegId(String regId) {
        getPrefs(mContext).edit().putString("mi_regid", regId).apply();
    }

    public String getMiRegId() {
        return getPrefs(mContext).getString("mi_regid", "");
    }

    public void setMiUserId(String userId) {
        getPrefs(mContext).edit().putString("mi_userid", userId).apply();
    }



}
