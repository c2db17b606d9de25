/*
 * Holds speech settings in a lazily created, process-wide singleton. The constructor seeds three
 * timeout entries, and only host and port have getters.
 */
package com.zenvivo.recognize.library.longSpeech;

import java.util.HashMap;
import java.util.Map;

public class SpeechConfig {

    private static SpeechConfig instance;

    private int recordMode = 1;
    private int bufferSize = 13;
    private int maxDuration = 20;
    private String language = "zh_cn";
    private Map<String, Integer> timeouts = new HashMap<>();
    private boolean useVad = true;
    private boolean useSsl = false;
    private boolean keepAlive = false;
    private boolean compress = false;
    private boolean autoRetry = true;
    private String host = "recognizer.example";
    private int port = 6061;
    private int protocolVersion = 0x01;

    /**
     * Private, so getInstance is the only way to obtain the config.
     */
    private SpeechConfig() {
        timeouts.put("vad_bos", 3);
        timeouts.put("vad_eos", 3);
        timeouts.put("key_speech_timeout", 60);
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized SpeechConfig getInstance() {
        if (instance == null) {
            instance = new SpeechConfig();
        }
        return instance;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
