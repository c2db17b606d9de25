/*
 * Reads and writes string values in private SharedPreferences stores. It also reads two fixed
 * keys, the config path and the config file MD5, from the library's own store. Empty names, keys
 * or values make writes do nothing and make reads return "".
 */
package com.zenvivo.recognize.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences读写工具类
 */
public class ConfigPrefs {

    /**
     * 获取Pref
     *
     * @param context 安卓Context
     * @param prefKey Pref Key
     * @return Pref
     */
    public static String getPref(Context context,
                                 String storeName,
                                 String prefKey) {
        String prefValue = "";
        // An empty store name, an empty key and a key that was never written all yield "", so
        // callers cannot tell these cases apart.
        if (!TextUtils.isEmpty(storeName)) {
            SharedPreferences pref = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
            if (null != pref && !TextUtils.isEmpty(prefKey)) {
                prefValue = pref.getString(prefKey, "");
            }
        }
        return prefValue;
    }

    /**
     * 存储Pref
     *
     * @param context   安卓Context
     * @param prefKey   Pref Key
     * @param prefValue Pref Value
     */
    public static void putPref(Context context,
                               String storeName,
                               String prefKey,
                               String prefValue) {
        if (!TextUtils.isEmpty(storeName)) {
            SharedPreferences pref = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
            // An empty value is not written, so an existing entry cannot be cleared through this
            // method and keeps its old value.
            if (null != pref && !TextUtils.isEmpty(prefKey) && !TextUtils.isEmpty(prefValue)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(prefKey, prefValue);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following getPref in the same process already sees the value.
                editor.apply();
            }
        }
    }

    /**
     * 获取模型文件路径
     *
     * @param context 安卓Context
     * @return 模型文件路径
     */
    public static String getConfigPath(Context context) {
        String configPath = "";
        if (context != null) {
            // A null context returns "" without touching preferences; otherwise the result is
            // whatever was stored under this key in the library's store.
            configPath = getPref(context, "sp_hx_recognize_library", "config_path");
        }

        return configPath;
    }

    /**
     * 获取模型MD5
     *
     * @param context 安卓Context
     * @return 模型文件MD5
     */
    public static String getConfigFileMd5(Context context) {
        String configMd5 = "";
        if (context != null) {
            configMd5 = getPref(context, "sp_hx_recognize_library", "config_file_md5");
        }
        return configMd5;
    }
}
