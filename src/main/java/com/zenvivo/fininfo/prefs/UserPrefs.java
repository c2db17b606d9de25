/*
 * Keeps the signed-in user's login flag, ids, account details, chosen voice, unfinished voice list
 * and HTTP cookies in the private "USER_INFO" preferences file, one key per value. Lists, voices
 * and cookies are stored as JSON via Gson. A single shared instance comes from getInstance. init
 * must be given a context before any getter or setter, since every call reads the file through
 * that stored context. Writes use apply, so they are queued rather than written to disk before
 * returning.
 */
package com.zenvivo.fininfo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * 用户信息，存储登录等用户信息.
 * <p>保存登录状态, 用户id, 会话id, 账号, 用户名等信息.</p>
 */
public class UserPrefs {

    private static UserPrefs sInstance = null;

    private Context mContext;

    /**
     * Keeps the application context rather than the caller's, so an activity passed here is not
     * held.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static UserPrefs getInstance() {

        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (sInstance == null) {
            synchronized (UserPrefs.class) {
                if (sInstance == null) {
                    sInstance = new UserPrefs();
                }
            }
        }

        return sInstance;
    }

    private SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLogin) {
        getUserPrefs(mContext).edit().putBoolean("IS_LOGIN", isLogin).apply();
    }

    public boolean isLogin() {
        return getUserPrefs(mContext).getBoolean("IS_LOGIN", false);
    }

    public void setUserId(String userId) {
        getUserPrefs(mContext).edit().putString("USER_ID", userId).apply();
    }

    /**
     * Returns "-1" when no user id is stored, for example before login or after clear.
     */
    public String getUserId() {
        return getUserPrefs(mContext).getString("USER_ID", "-1");
    }

    public void setSessionId(String userSession) {
        getUserPrefs(mContext).edit().putString("SESSION_ID", userSession).apply();
    }

    public String getSessionId() {
        return getUserPrefs(mContext).getString("SESSION_ID", "-1");
    }

    public void saveSelectedVoice(FindAudioListResponse.AudioInfo selectedVoice) {

        if (selectedVoice != null)
            getUserPrefs(mContext).edit().putString("SELECTED_VOICE", new Gson().toJson(selectedVoice)).apply();
    }

    /**
     * Falls back in order: first the stored choice, then VoicePrefs' default voice, then a
     * built-in default, so neither fallback branch returns null.
     */
    @NonNull
    public FindAudioListResponse.AudioInfo getSelectedVoice() {
        String selectedVoice = getUserPrefs(mContext).getString("SELECTED_VOICE", "");
        FindAudioListResponse.AudioInfo audioInfo;
        if (TextUtils.isEmpty(selectedVoice)) {
            audioInfo = VoicePrefs.getInstance().getDefaultVoice();
            if (audioInfo == null) {
                audioInfo = FindAudioListResponse.AudioInfo.createDefaultAudioInfo();
            }
        } else {
             audioInfo = new Gson().fromJson(selectedVoice, FindAudioListResponse.AudioInfo.class);
        }
        return audioInfo;
    }

    /**
     * Removes every key in this file at once, not only the login data; this includes the saved
     * voice, the unfinished voices and the cookies.
     */
    public void clear() {
        getUserPrefs(mContext).edit().clear().apply();
    }

    public void setUserAccount(String account) {
        getUserPrefs(mContext).edit().putString("USER_ACCOUNT", account).apply();
    }

    public String getUserAccount() {
        return getUserPrefs(mContext).getString("USER_ACCOUNT", "");
    }

    public void setUserName(String name) {
        getUserPrefs(mContext).edit().putString("USER_NAME", name).apply();
    }

    public String getUserName() {
        return getUserPrefs(mContext).getString("USER_NAME", "");
    }

    public void setUserAvatar(String avatar) {
        getUserPrefs(mContext).edit().putString("USER_AVATAR", avatar).apply();
    }

    public String getUserAvatar() {
        return getUserPrefs(mContext).getString("USER_AVATAR", null);
    }

    public void saveUnfinishedVoices(List<FindAudioListResponse.AudioInfo> audioInfoList) {
        getUserPrefs(mContext).edit()
                .putString("UNFINISHED_VOICE_LIST", new Gson().toJson(audioInfoList))
                .apply();
    }

    /**
     * Returns null when no list was ever saved, since there is no JSON to parse.
     */
    public List<FindAudioListResponse.AudioInfo> getUnfinishedVoices() {
        String audioInfoListStr = getUserPrefs(mContext).getString("UNFINISHED_VOICE_LIST", null);
        return new Gson().fromJson(audioInfoListStr, new TypeToken<List<FindAudioListResponse.AudioInfo>>() {
        }.getType());
    }

    /**
     * Serialized and later read back with the same Gson setup, so keys and values round-trip in
     * one format.
     */
    public void saveCookies(Map<String, List<Cookie>> map) {

        getUserPrefs(mContext).edit()
                .putString("COOKIE_MAP", new GsonBuilder().enableComplexMapKeySerialization().create().toJson(map))
                .apply();
    }

    /**
     * Returns null when no cookies were saved.
     */
    public Map<String, List<Cookie>> getCookies() {

        String mapJson = getUserPrefs(mContext).getString("COOKIE_MAP", null);
        return new GsonBuilder().enableComplexMapKeySerialization().create().fromJson(mapJson, new TypeToken<Map<String, List<Cookie>>>() {
        }.getType());
    }

}
