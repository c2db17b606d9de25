/*
 * Stores the encoded mid record as one string in the app's default shared preferences, under the
 * decoded key that readMid and writeMid share. It needs no permission, so it always reports itself
 * available.
 */
package com.tencent.mid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

final class PreferenceMidStore extends MidStore {
    public PreferenceMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeMid(String str) {
        // Locking on the instance keeps a read and a write through the same store object from
        // interleaving.
        synchronized (this) {
            Log.i("MID", "write mid to sharedPreferences");
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putString(MidUtils.decode(""), str);
            // commit writes synchronously, so the value is persisted before MidManager moves on to
            // the next store.
            edit.commit();
        }
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final String readMid() {
        synchronized (this) {
            Log.i("MID", "read mid from sharedPreferences");
            return PreferenceManager.getDefaultSharedPreferences(this.context).getString(MidUtils.decode(""), null);
        }
    }
}
