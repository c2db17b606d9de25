/*
 * Holds voice settings in a separate private "VOICE" preferences file: the default voice as Gson
 * JSON, a per-install device id and the selected input method number. Like UserPrefs, it is one
 * shared instance whose init must be called with a context before use.
 */
package com.zenvivo.fininfo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;

import java.util.UUID;

public class VoicePrefs {

    private static VoicePrefs sInstance = null;

    private Context mContext;

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static VoicePrefs getInstance() {

        if (sInstance == null) {
            synchronized (UserPrefs.class) {
                if (sInstance == null) {
                    sInstance = new VoicePrefs();
                }
            }
        }

        return sInstance;
    }

    private SharedPreferences getVoicePrefs(Context context) {
        return context.getSharedPreferences("VOICE", Context.MODE_PRIVATE);
    }

    public void saveDefaultVoice(FindAudioListResponse.AudioInfo defaultVoice) {
        SharedPreferences preferences = getVoicePrefs(mContext);
        preferences.edit()
                .putString("DEFAULT_VOICE", new Gson().toJson(defaultVoice))
                .apply();
    }

    /**
     * The result may be null; UserPrefs.getSelectedVoice checks for that and uses a built-in
     * default.
     */
    public FindAudioListResponse.AudioInfo getDefaultVoice() {
        String defaultVoice = getVoicePrefs(mContext).getString("DEFAULT_VOICE", "");
        FindAudioListResponse.AudioInfo audioInfo = new Gson().fromJson(defaultVoice, FindAudioListResponse.AudioInfo.class);
        return audioInfo;
    }

    public void setDeviceId(String deviceId) {
        getVoicePrefs(mContext).edit()
                .putString("DEVICE_ID", deviceId)
                .apply();
    }

    /**
     * Generated on first use and saved, so later calls return the same id until the file is
     * cleared. A random UUID without its four dashes gives 32 hex characters.
     */
    @NonNull
    public String getDeviceId() {

        String deviceId = getVoicePrefs(mContext).getString("DEVICE_ID", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            setDeviceId(deviceId);
        }

        return deviceId;
    }

    public void setInputMethod(int method) {
        getVoicePrefs(mContext).edit()
                .putInt("SELECTED_INPUT_METHOD", method)
                .apply();
    }

    /**
     * Returns 0 when no method was ever chosen.
     */
    public int getInputMethod() {
        return getVoicePrefs(mContext).getInt("SELECTED_INPUT_METHOD", 0);
    }

}
