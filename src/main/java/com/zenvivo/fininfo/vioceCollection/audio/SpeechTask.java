/*
 * A session that connects to a fixed host and port, taken by splitting a host:port string.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

public class SpeechTask extends AudioSocketSession {

    public SpeechTask(int type) {
        super(type);
        String[] address = "asr-server.example:10905".split(":");
        host = address[0];
        port = Integer.valueOf(address[1]);
    }

}
