/*
 * Holds synthesis server and engine settings in one lazily created instance shared across the
 * process. RequestBuilder reads engineType and engineName from it when it builds token requests.
 */
package com.zenvivo.synthesize.library;

/**
 * 配置信息
 */

public class SynthesizerConfig {
    private static SynthesizerConfig instance = null;

    /**
     * No setter exists, so 2 is the engine type sent in every token request.
     */
    private int engineType = 2;
    /**
     * Name of the voice engine to speak with, sent as modelNumber in token requests.
     */
    private String engineName = "";
    private String serverHost = "synthesis.example";
    private int port = 6062;
    /**
     * windowSize and chunkSize have getters only and keep these initial values.
     */
    private int windowSize = 50;
    private int chunkSize = 25;

    /**
     * Synchronized so concurrent first calls create one instance. The setters are not
     * synchronized.
     */
    public static synchronized SynthesizerConfig getInstance() {
        if (instance == null) {
            instance = new SynthesizerConfig();
        }
        return instance;
    }

    public int getEngineType() {
        return engineType;
    }

    public String getEngineName() {
        return this.engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServerHost() {
        return this.serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getWindowSize() {
        return this.windowSize;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }
}
