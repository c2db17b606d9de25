/*
 * Builds the byte pieces of the recognition protocol from credentials held in static fields shared
 * by every caller. init stores the app id and key and then loads or creates a persisted user id,
 * so it has to run before any builder is used. makeHeader gives the 8-byte command header.
 * buildJsonToken gives the start body, made of the credentials plus AsrConfig flags, and
 * buildEndPacket gives the end body. packPayload and emptyPayload give the audio and
 * result-request bodies.
 */
package com.zenvivo.recognize.library.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.AsrSdk;
import com.zenvivo.recognize.library.utils.ByteUtils;
import com.zenvivo.recognize.library.utils.ConfigPrefs;
import com.zenvivo.recognize.library.utils.Logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenHelper {
    /**
     * Set only by init and null until then; generateUserId and buildJsonToken both read it.
     */
    private static String appId;
    private static String appKey;
    private static String userId;

    /**
     * One-byte body {0}. It is the first piece of the packet built by buildEndPacket.
     */
    private static byte[] zeroPayload() {
        return new byte[]{0};
    }

    private static byte[] appIdBytes() {
        return TextUtils.isEmpty(appId) ? null : appId.getBytes();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static byte[] getUserIdBytes() {
        return TextUtils.isEmpty(userId) ? null : userId.getBytes();
    }

    public static String getUserId() {
        return userId;
    }

    private static byte[] userIdLength() {
        // The length is 0 when userId is null or empty. Otherwise it is the byte count of its
        // default-charset encoding, which for non-ASCII text can exceed the character count.
        int len = !TextUtils.isEmpty(userId)?userId.getBytes().length:0;
        return ByteUtils.intToBytes(len);
    }

    /**
     * Only the first four bytes are set and the last four stay zero. Example: makeHeader(30) gives
     * {30, 0x30, 0, 5, 0, 0, 0, 0}.
     */
    private static byte[] packBytes(int c1, int c2, int c3, int c4) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) c1;
        bytes[1] = (byte) c2;
        bytes[2] = (byte) c3;
        bytes[3] = (byte) c4;
        return bytes;
    }

    public static void init(Context context, String id, String key) {
        appId = id;
        appKey = key;

        // appId and appKey are assigned first because generateUserId reads both of them to build a
        // new id.
        userId = loadOrCreateUserId(context);
    }

    private static String loadOrCreateUserId(Context context) {
        if (context != null) {
            // The id is stored in preference file sp_hx_recognize_library under key user_id, so
            // later launches reuse it. A null context returns "" and stores nothing.
            String userId = ConfigPrefs.getPref(context, "sp_hx_recognize_library", "user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = generateUserId(context);
                ConfigPrefs.putPref(context, "sp_hx_recognize_library",
                        "user_id", userId);
            }
            return userId;
        } else {
            return "";
        }
    }

    private static String generateUserId(Context context) {
        try {
            String androidId = readAndroidId(context);

            // An empty Android id, or the one fixed value checked here, falls back to a random id.
            // Otherwise the first 8 characters of appId and then of appKey are appended. If either
            // is null or shorter than 8, substring throws and the catch below returns a random id
            // instead.
            if (!TextUtils.isEmpty(androidId) &&
                    !"9774d56d682e549c".equals(androidId)) {
                androidId += appId.substring(0, 8);
                androidId += appKey.substring(0, 8);
            } else {
                androidId = generateRandomId();
            }

            return androidId;
        } catch (Exception e) {
            return generateRandomId();
        }
    }

    /**
     * A random UUID with the dashes removed, giving 32 hex characters.
     */
    private static String generateRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @SuppressLint("HardwareIds")
    private static String readAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static byte[] makeHeader(int c) {
        return packBytes(c, 0x30, 0x00, 0x05);
    }

    public static byte[] buildJsonToken(int languageCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", getAppId());
            json.put("appKey", getAppKey());
            json.put("semantic", semanticFlag());
            json.put("reprocess", reprocessFlag());
            json.put("terminalType", terminalType());
            json.put("engineType", engineType(languageCode));
            json.put("sdkType", sdkType());
            json.put("sdkVersion", sdkVersion());
            json.put("macId", getUserId());
            json.put("sex", sexFlag());
            json.put("denoise", denoiseFlag());
            json.put("emotion", emotionFlag());
            json.put("serviceId", serviceId());
        } catch (JSONException e) {
            // On failure, the fields put so far stay in the object and a token is still built from
            // them.
            e.printStackTrace();
        }

        String token = json.toString();
        // the app key is masked in the log
        String key = getAppKey();
        // The empty check matters: replacing "" would insert "***" between every character of the
        // token.
        Logger.error("jsonToken -> " + (TextUtils.isEmpty(key) ? token : token.replace(key, "***")));

        // Encoded with the platform default charset.
        return token.getBytes();
    }

    private static int emotionFlag() {
        return 0;
    }

    private static int denoiseFlag() {
        return 0;
    }

    private static int serviceId() {
        return 1;
    }

    private static int sexFlag() {
        int flag = 0;
        if (AsrConfig.getInstance().isFlagEnabled()) {
            Logger.error("性别开启");
            flag = 1;
        }
        return flag;
    }

    private static String sdkVersion() {
        return AsrSdk.getVersion();
    }

    private static int sdkType() {
        return 4;
    }

    /**
     * The language code is sent as the engine type unchanged.
     */
    private static int engineType(int languageCode) {
        return languageCode;
    }

    private static int terminalType() {
        return 0;
    }

    /**
     * reprocess comes from isAutoStop and semantic from isLocalRecordEnabled, each as 1 or 0.
     */
    private static int reprocessFlag() {
        boolean flag = AsrConfig.getInstance().isAutoStop();
        return flag ? 1 : 0;
    }

    private static int semanticFlag() {
        boolean flag = AsrConfig.getInstance().isLocalRecordEnabled();
        return flag ? 1 : 0;
    }

    /**
     * Concatenates a single array, so the audio body holds just the payload bytes.
     */
    public static byte[] packPayload(byte[] payload) {
        return ByteUtils.concat(payload);
    }

    /**
     * Body order: a zero byte, the appId bytes, the userId bytes, then the userId length from
     * userIdLength.
     */
    public static byte[] buildEndPacket() {
        return ByteUtils.concat(zeroPayload(), appIdBytes(), getUserIdBytes(), userIdLength());
    }

    public static byte[] emptyPayload() {
        return new byte[0];
    }
}
