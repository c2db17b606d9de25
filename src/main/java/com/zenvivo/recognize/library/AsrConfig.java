package com.zenvivo.recognize.library;

import com.zenvivo.recognize.library.state.ConfigHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the recognition library, shared by every caller: the server, the timeouts in
 * seconds and the flags sent with the token.
 */
public class AsrConfig extends ConfigHolder {

    private static AsrConfig instance;

    private String host = "asr-host.example";
    private int port = 6061;
    private Map<String, Integer> params = new HashMap<>();
    private String language = "zh_cn";
    // engineType in the token
    private int languageCode = 0;
    // seconds to wait for the final result once recording ended
    private int resultTimeout = 20;
    // seconds between requests for the current result; 0 asks for none
    private int resultRequestInterval = 1;
    private boolean vadEnabled = true;
    private boolean flagEnabled = false;
    private boolean autoStop = false;
    private boolean localRecordEnabled = false;

    private AsrConfig() {
        params.put("vad_bos", 3);
        params.put("vad_eos", 3);
        params.put("key_speech_timeout", 60);
    }

    public static synchronized AsrConfig getInstance() {
        if (instance == null) {
            instance = new AsrConfig();
        }
        return instance;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * An unknown key reads as 0.
     */
    public int getParamInt(String key) {
        Integer value = params.get(key);
        return value == null ? 0 : value;
    }

    public void setParam(String key, int value) {
        params.put(key, value);
    }

    public String getLanguage() {
        return language;
    }

    public int getLanguageCode() {
        return languageCode;
    }

    public int getResultTimeout() {
        return resultTimeout;
    }

    public int getResultRequestInterval() {
        return resultRequestInterval;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public void setVadEnabled(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    public boolean isFlagEnabled() {
        return flagEnabled;
    }

    public void setFlagEnabled(boolean flagEnabled) {
        this.flagEnabled = flagEnabled;
    }

    public boolean isAutoStop() {
        return autoStop;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public boolean isLocalRecordEnabled() {
        return localRecordEnabled;
    }
}
