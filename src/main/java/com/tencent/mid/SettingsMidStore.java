/*
 * Stores the encoded mid record in the system-wide Settings.System table, under the same decoded
 * key for reads and writes. Both load and save use it only while the app holds WRITE_SETTINGS.
 */
package com.tencent.mid;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public final class SettingsMidStore extends MidStore {
    public SettingsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeMid(String str) {
        synchronized (this) {
            Log.i("MID", "write mid to Settings.System");
            Settings.System.putString(this.context.getContentResolver(), MidUtils.decode(""), str);
        }
    }

    @Override
    protected final boolean isAvailable() {
        // writing to Settings.System needs WRITE_SETTINGS
        return MidUtils.hasPermission(this.context, "android.permission.WRITE_SETTINGS");
    }

    @Override
    protected final String readMid() {
        // Locking on the instance keeps this read from interleaving with a write through the same
        // store object.
        synchronized (this) {
            Log.i("MID", "read mid from Settings.System");
            return Settings.System.getString(this.context.getContentResolver(), MidUtils.decode(""));
        }
    }
}
