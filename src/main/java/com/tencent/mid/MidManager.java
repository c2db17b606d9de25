/*
 * Singleton that keeps one mid record in step across three stores, keyed 1 for Settings.System, 2
 * for a file and 4 for shared preferences. load asks the stores in key order 1, 2, 4. save starts
 * from the loaded record, replaces the mid, fills in a missing user id and MAC address, stamps the
 * current time and writes the same record to every store.
 */
package com.tencent.mid;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MidManager {
    private static MidManager instance = null;
    private Map<Integer, MidStore> stores = null;
    private int counter = 0;
    private Context context = null;

    /**
     * The manager keeps the application context, while each store receives the context exactly as
     * passed in.
     */
    private MidManager(Context context) {
        this.context = context.getApplicationContext();
        this.stores = new HashMap<>(3);
        this.stores.put(1, new SettingsMidStore(context));
        this.stores.put(2, new FileMidStore(context));
        this.stores.put(4, new PreferenceMidStore(context));
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context from the
     * first call is the one kept, and later arguments are ignored.
     */
    public static synchronized MidManager getInstance(Context context) {
        if (instance == null) {
            instance = new MidManager(context);
        }
        return instance;
    }

    // returns the first record with a valid mid, in the order of the given store keys
    private MidInfo loadFromStores(List<Integer> list) {
        if (list.size() >= 0) {

            for (Integer num : list) {
                MidStore midStore = this.stores.get(num);
                if (midStore != null) {
                    MidInfo midInfo = midStore.load();
                    if (midInfo != null && MidUtils.isValidMid(midInfo.mid)) {
                        return midInfo;
                    }
                }
            }
        }
        // When no store holds a valid mid, callers get an empty record with mid "0" rather than
        // null.
        return new MidInfo();
    }

    public final void save(String mid) {
        // Loading first keeps a user id and MAC address already saved in any store, so only empty
        // fields are looked up again.
        MidInfo midInfo = load();
        midInfo.mid = mid;
        if (!MidUtils.isNotEmpty(midInfo.userId)) {
            midInfo.userId = MidUtils.getUserId(this.context);
        }
        if (!MidUtils.isNotEmpty(midInfo.macAddress)) {
            midInfo.macAddress = MidUtils.getMacAddress(this.context);
        }
        midInfo.timestamp = System.currentTimeMillis();
        // HashMap iteration gives no fixed store order; a store that reports itself unavailable
        // skips the write inside MidStore.save.
        for (Map.Entry<Integer, MidStore> entry : this.stores.entrySet()) {
            entry.getValue().save(midInfo);
        }
    }

    public final MidInfo load() {
        return loadFromStores(Arrays.asList(1, 2, 4));
    }
}
