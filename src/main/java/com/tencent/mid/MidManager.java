package com.tencent.mid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MidManager {
    private static MidManager instance = null;
    private Map<Integer, MidStore> stores = null;
    private int counter = 0;
    private Context context = null;

    private MidManager(Context context) {
        this.context = context.getApplicationContext();
        this.stores = new HashMap<>(3);
        this.stores.put(Integer.valueOf(1), new SettingsMidStore(context));
        this.stores.put(Integer.valueOf(2), new FileMidStore(context));
        this.stores.put(Integer.valueOf(4), new PreferenceMidStore(context));
    }

    public static synchronized MidManager getInstance(Context context) {
        MidManager midManager;
        synchronized (MidManager.class) {
            if (instance == null) {
                instance = new MidManager(context);
            }
            midManager = instance;
        }
        return midManager;
    }

    // returns the first record with a valid mid, in the order of the given store keys
    private MidInfo loadFromStores(List<Integer> list) {
        if (list.size() >= 0) {

            for (Integer num : list) {
                MidStore midStore = this.stores.get(num);
                if (midStore != null) {
                    MidInfo load = midStore.load();
                    if (load != null && MidUtils.isValidMid(load.mid)) {
                        return load;
                    }
                }
            }
        }
        return new MidInfo();
    }

    public final void save(String str) {
        MidInfo load = load();
        load.mid = str;
        if (!MidUtils.isNotEmpty(load.userId)) {
            load.userId = MidUtils.getUserId(this.context);
        }
        if (!MidUtils.isNotEmpty(load.macAddress)) {
            load.macAddress = MidUtils.getMacAddress(this.context);
        }
        load.timestamp = System.currentTimeMillis();
        for (Map.Entry<Integer, MidStore> entry : this.stores.entrySet()) {
            entry.getValue().save(load);
        }
    }

    public final MidInfo load() {
        return loadFromStores(new ArrayList<>(Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(4)})));
    }
}
