package com.tencent.mid;

import android.content.Context;
import android.util.Log;

import com.tencent.wxop.stat.common.SystemSettingsStore;

public final class SettingsMidStore extends MidStore {
    public SettingsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeMid(String str) {
        synchronized (this) {
            Log.i("MID", "write mid to Settings.System");
            SystemSettingsStore.getInstance(this.context).putString(MidUtils.decode(""), str);
        }
    }

    @Override
    protected final boolean isAvailable() {
        // writing to Settings.System needs WRITE_SETTINGS
        return MidUtils.hasPermission(this.context, "android.permission.WRITE_SETTINGS");
    }

    @Override
    protected final String readMid() {
        synchronized (this) {
            Log.i("MID", "read mid from Settings.System");
            String mid = SystemSettingsStore.getInstance(this.context).getString(MidUtils.decode(""));
            return mid;
        }
    }
}
