/*
 * Keeps appId, appKey and a per-install user id in static fields. init stores the credentials
 * first, then loads the id from SharedPreferences, building and saving one if none is stored. A
 * built id is the Android ID followed by the first eight characters of appId and then of appKey.
 * It becomes a random dashless UUID when the Android ID is empty or excluded, or when building
 * throws.
 */
package com.zenvivo.recognize.library.longSpeech.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenvivo.recognize.library.longSpeech.util.PrefsUtil;

import java.util.UUID;

public class UserIdentity {
    private static String userId;
    private static String appId;
    private static String appKey;

    public static void init(Context context, String appId, String appKey){
        // The credentials must be set before getUserId runs, since buildUserId reads them.
        UserIdentity.appId = appId;
        UserIdentity.appKey = appKey;
        userId = getUserId(context);
    }

    private static String getUserId(Context context) {
        String userId = "";
        if (context != null) {
            userId = PrefsUtil.getString(context, "sp_hx_recognize_library", "user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = buildUserId(context);
                PrefsUtil.putString(context, "sp_hx_recognize_library", "user_id", userId);
            }
        }
        return userId;
    }

    private static String buildUserId(Context context) {
        String id;
        try {
            String AndroidId = getAndroidId(context);
            // This one specific Android ID value is handled like a missing one and falls back to a
            // random id.
            if (!TextUtils.isEmpty(AndroidId) && !"9774d56d682e549c".equals(AndroidId)) {
                // A credential shorter than eight characters makes substring throw, and the catch
                // below then switches to a random id.
                id = AndroidId + appId.substring(0, 8);
                id = id + appKey.substring(0, 8);
            } else {
                id = generateRandomId();
            }
        } catch (Exception e) {
            id = generateRandomId();
        }
        return id;
    }

    private static String generateRandomId() {
        UUID uuid = UUID.randomUUID();
        // Yields 32 hex characters.
        return uuid.toString().replace("-", "");
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
