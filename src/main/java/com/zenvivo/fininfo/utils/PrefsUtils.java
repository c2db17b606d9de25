/*
 * Reads and writes single string values in named private SharedPreferences files. It works either
 * through a Context that is passed in or through the application context taken from MyApplication.
 * The get methods route through getStringWithDefault, which decides what a null context or key
 * returns.
 */
package com.zenvivo.fininfo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvivo.fininfo.MyApplication;

public class PrefsUtils {

    public static void putString(Context context, String prefsName, String key, String value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread; a null context makes the put do
            // nothing.
            editor.commit();
        }
    }

    public static String getString(Context context, String prefsName, String key) {
        return getStringWithDefault(context, prefsName, key, null);
    }

    /**
     * A null context yields defaultValue, but a null key yields null whatever the default.
     */
    public static String getStringWithDefault(Context context, String prefsName, String key, String defaultValue) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (prefs != null && key != null) {
                return prefs.getString(key, defaultValue);
            }
            return null;
        }
        return defaultValue;
    }

    public static void putAppString(String prefsName, String key, String value) {
        Context context = MyApplication.getInstance().getApplicationContext();
        putString(context, prefsName, key, value);
    }

    public static String getAppString(String prefsName, String key) {
        Context context = MyApplication.getInstance().getApplicationContext();
        return getString(context, prefsName, key);
    }
}
