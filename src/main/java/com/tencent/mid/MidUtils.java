/*
 * Static helpers for the MID code: Base64 encoding of record strings, emptiness and validity
 * checks, conditional JSON puts, and device lookups for a permission, the secure Android ID and
 * the Wi-Fi MAC address. Null passes straight through encode and decode.
 */
package com.tencent.mid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class MidUtils {

    // the stored form of a MID record: Base64 of its UTF-8 bytes
    static String encode(String str) {
        if (str == null) {
            return null;
        }
        // NO_WRAP keeps the output on one line, so it fits a record that is read back only by its
        // first line. For example, "abc" becomes "YWJj".
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String decode(String str) {
        if (str == null) {
            return null;
        }
        // Android's Base64.decode throws IllegalArgumentException on malformed input instead of
        // returning null.
        return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    static boolean isNotEmpty(String str) {
        // Text that is only whitespace counts as empty, so "  " gives false.
        return str != null && str.trim().length() != 0;
    }

    // "0" is the mid of an empty record
    static boolean isValidMid(String mid) {
        // null, "", " " and "0" are all invalid, while "1" is valid.
        return isNotEmpty(mid) && !"0".equals(mid);
    }

    static void putJsonValue(JSONObject json, String key, String value) throws JSONException {
        // Empty or whitespace-only values are skipped, so the key is left out instead of holding
        // "".
        if (isNotEmpty(value)) {
            json.put(key, value);
        }
    }

    static boolean hasPermission(Context context, String permission) {
        // The permission counts as held if this app holds it, or the caller of an IPC in progress
        // does.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getMacAddress(Context context) {
        // Without the permission this returns null and does not touch WifiManager.
        if (!hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
