/*
 * Builds the byte payloads for the synthesis server. These are an 8-byte header plus JSON bodies
 * for voice model, token and synthesis requests, each converted with String.getBytes() in the
 * platform default charset. Credentials live in static fields set by setCredentials and are read
 * by the body builders. Token fields come from SynthesizerConfig and SynthesizerSdk. Logs of
 * bodies that hold the appKey pass through maskAppKey.
 */
package com.zenvivo.synthesize.library.request;

import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.SynthesizerSdk;
import com.zenvivo.synthesize.library.params.SynthesizeParams;
import com.zenvivo.synthesize.library.speech.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    /**
     * Static, so one pair serves the whole process. They stay null until setCredentials runs.
     */
    private static String appId;
    private static String appKey;

    public static void setCredentials(String appId, String appKey) {
        RequestBuilder.appId = appId;
        RequestBuilder.appKey = appKey;
    }

    /**
     * @return 返回设置的 appId
     */
    public static String getAppId() {
        return appId;
    }

    /**
     * @return 返回设置的 appKey
     */
    public static String getAppKey() {
        return appKey;
    }

    private static int getEngineType() {
        return SynthesizerConfig.getInstance().getEngineType();
    }

    /**
     * Only the first four of the eight bytes are set; the rest stay zero. Each int is cut to its
     * low byte, so 300 becomes 44.
     */
    private static byte[] buildHeader(int headType, int headVer, int headOpcode, int headCheckcode) {
        byte[] header = new byte[8];
        header[0] = (byte) headType;
        header[1] = (byte) headVer;
        header[2] = (byte) headOpcode;
        header[3] = (byte) headCheckcode;
        return header;
    }

    public static byte[] buildHeadRequest(int headType) {
        return buildHeader(headType, 0x30, 0x04, 0x0);
    }

    public static byte[] buildVoiceModelBody(String userId, String engineName) {
        JSONObject voiceModelBody = new JSONObject();
        try {
            voiceModelBody.put("appId", getAppId());
            voiceModelBody.put("appKey", getAppKey());
            voiceModelBody.put("userId", userId);
            voiceModelBody.put("engineName", engineName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("voiceModelBody -> " + maskAppKey(voiceModelBody.toString()));
        return voiceModelBody.toString().getBytes();
    }

    /**
     * Sends terminalType 0, sdkType 2, the config engine type, the SDK version string and the
     * config engineName as modelNumber, together with the caller's userId.
     */
    public static byte[] buildTokenRequest(String userId) {
        JSONObject jsonToken = new JSONObject();
        try {
            jsonToken.put("appId", getAppId());
            jsonToken.put("appKey", getAppKey());
            jsonToken.put("terminalType", getTerminalType());
            jsonToken.put("engineType", getEngineType());
            jsonToken.put("sdkType", getSdkType());
            jsonToken.put("sdkVersion", getSdkVersion());
            jsonToken.put("modelNumber", getModelNumber());
            jsonToken.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("jsonToken -> " + maskAppKey(jsonToken.toString()));
        return jsonToken.toString().getBytes();
    }

    // 日志中不输出 appKey
    private static String maskAppKey(String json) {
        String key = getAppKey();
        if (key == null || key.isEmpty()) {
            return json;
        }
        return json.replace(key, "***");
    }

    private static int getTerminalType() {
        return 0;
    }

    private static int getSdkType() {
        return 2;
    }

    private static String getSdkVersion() {
        return SynthesizerSdk.getSdkVersion();
    }

    private static String getModelNumber() {
        return SynthesizerConfig.getInstance().getEngineName();
    }

    /**
     * order and sum go into each request with the fixed audioType 1 and the voice settings from
     * params. A null params or null text throws NullPointerException, which is not caught because
     * the catch only handles JSONException. The full text is written to the debug log.
     */
    public static byte[] buildSynthesisRequest(int order, int sum, SynthesizeParams params, String text) {
        JSONObject synthesisRequest = new JSONObject();
        try {
            synthesisRequest.put("sum", sum);
            synthesisRequest.put("order", order);
            synthesisRequest.put("voiceType", params.getVoiceType());
            synthesisRequest.put("volume", params.getVolume());
            synthesisRequest.put("speedRate", params.getSpeedRate());
            synthesisRequest.put("pitchRate", params.getPitchRate());
            synthesisRequest.put("samplingRate", params.getSampleRate());
            synthesisRequest.put("audioType", 0x01);
            synthesisRequest.put("text", text);
            Logger.info("text length：" + text.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("synthesisRequest -> " + synthesisRequest.toString());
        Logger.info("语音合成--发出去的顺序：" + order);
        return synthesisRequest.toString().getBytes();
    }
}
