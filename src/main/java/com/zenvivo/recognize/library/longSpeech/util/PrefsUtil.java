/*
 * Reads and writes one string in a named private SharedPreferences file. An empty file name or key
 * turns a read into an empty result and a write into a no-op.
 */
package com.zenvivo.recognize.library.longSpeech.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefsUtil {

    public static String getString(Context context, String fileName, String key) {
        String trim = "";
        if (TextUtils.isEmpty(fileName)) {
            return trim;
        }
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (sp != null && !TextUtils.isEmpty(key)) {
            // A missing key reads as empty, the same as a blank file name.
            trim = sp.getString(key, "");
        }

        return trim;
    }

    public static void putString(Context context, String fileName, String key,
                                 String value) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (sp != null && !TextUtils.isEmpty(key)
                && !TextUtils.isEmpty(value)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }
}
