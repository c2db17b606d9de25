/*
 * Base for one persistence backend: subclasses supply the raw read, the raw write and an
 * availability check. save and load here do the JSON conversion and encoding, so every backend
 * holds the same encoded form of MidInfo.toString.
 */
package com.tencent.mid;

import android.content.Context;

public abstract class MidStore {
    protected Context context = null;

    protected abstract boolean isAvailable();

    protected abstract String readMid();

    protected abstract void writeMid(String str);

    protected MidStore(Context context) {
        this.context = context;
    }

    public final void save(MidInfo midInfo) {
        if (midInfo != null) {
            String json = midInfo.toString();
            if (isAvailable()) {
                // stored encoded, decoded again in load()
                writeMid(MidUtils.encode(json));
            }
        }
    }

    /**
     * Returns null when the store is unavailable or the decoded value is null; otherwise fromJson
     * always yields a record, even from malformed text.
     */
    public final MidInfo load() {
        String str = null;
        if (isAvailable()) {
            str = MidUtils.decode(readMid());
        }
        if (str != null) {
            return MidInfo.fromJson(str);
        }
        return null;
    }
}
