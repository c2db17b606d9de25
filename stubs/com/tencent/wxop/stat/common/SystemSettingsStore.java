package com.tencent.wxop.stat.common;

import android.content.Context;
import android.provider.Settings;

/** Stand-in for Tencent MTA's store in Settings.System (shared by every app on the device). */
public class SystemSettingsStore {
    private final Context context;

    private SystemSettingsStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SystemSettingsStore getInstance(Context context) {
        return new SystemSettingsStore(context);
    }

    public void putString(String key, String value) {
        Settings.System.putString(context.getContentResolver(), key, value);
    }

    public String getString(String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }
}
