package com.zenvivo.recognize.library.command;

import com.zenvivo.recognize.library.auth.TokenHelper;
import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.session.CommunicationService;

/**
 * Each command is a makeHeader header plus a body: 30 carries the JSON token, 31 audio, 32 the end
 * packet, and 33, with an empty body, asks for the current (partial) result.
 */
public class AudioSender {

    public static void sendStart(int languageCode) {
        byte[] header = TokenHelper.makeHeader(30);
        byte[] body = TokenHelper.buildJsonToken(languageCode);
        sendData(header, body, 0);
    }

    public static void sendAudio(byte[] payload) {
        byte[] header = TokenHelper.makeHeader(31);
        byte[] body = TokenHelper.packPayload(payload);
        sendData(header, body, 0);
    }

    public static void sendEnd(int languageCode) {
        Logger.error("发送语音数据结束包");
        byte[] header = TokenHelper.makeHeader(32);
        byte[] body = TokenHelper.buildEndPacket();
        sendData(header, body, 0);
    }

    public static void sendResultRequest(int languageCode) {
        byte[] header = TokenHelper.makeHeader(33);
        byte[] body = TokenHelper.emptyPayload();
        sendData(header, body, 0);
    }

    /**
     * The data is silently dropped when no CommunicationService instance exists.
     */
    private static void sendData(byte[] header, byte[] body, int sessionType) {
        CommunicationService service = CommunicationService.getInstance();
        if (service != null) {
            service.sendData(header, body, sessionType);
        }
    }

    /**
     * Stops the session of this type. It does nothing when the service is absent.
     */
    public static void stopSession(int sessionType) {
        CommunicationService service = CommunicationService.getInstance();
        if (service != null) {
            service.stopSession(sessionType);
        }
    }
}
