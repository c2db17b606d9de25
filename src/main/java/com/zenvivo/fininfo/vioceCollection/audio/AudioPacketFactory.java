/*
 * Holds the app credentials and builds the byte layouts of the recognition protocol. Headers are 8
 * bytes: type, 0x30, 0 and version 1, with bytes 4 to 7 left zero for
 * AudioSocketSession.enqueuePacket to fill with the total length. Bodies are either raw audio or
 * JSON text turned into bytes with the platform default charset. setCredentials must run before
 * buildTokenBody, or the token body carries null credentials, which org.json drops as keys.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import com.zenvivo.fininfo.utils.ByteUtils;
import com.zenvivo.fininfo.utils.HxLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包工厂，用于包结构中的数据封装
 */
public class AudioPacketFactory {
    /**
     * Static, so one set of credentials is shared by every session in the process until
     * setCredentials replaces it.
     */
    private static String appId;
    private static String appKey;
    private static String userId;

    public static void setCredentials(String appId, String appKey, String userId) {
        AudioPacketFactory.appId = appId;
        AudioPacketFactory.appKey = appKey;
        AudioPacketFactory.userId = userId;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * 构建包头部信息，长度字段（第4字节起）在入队时填充
     *
     * @param packetType  指令类型
     * @param packageType 第二字节
     * @param extType     扩展类型
     * @param version     版本号
     * @return 请求包头信息
     */
    private static byte[] buildHeader(int packetType, int packageType, int extType, int version) {
        // Bytes 4 to 7 stay zero here; they receive the packet length when the packet is queued.
        byte[] header = new byte[8];
        header[0] = (byte) packetType;        // 指令类型
        header[1] = (byte) packageType;
        header[2] = (byte) extType;
        header[3] = (byte) version;           // 版本号
        return header;
    }

    /**
     * 构建请求头部信息
     *
     * @param packetType 指令类型
     * @return 请求包头信息
     */
    public static byte[] buildHeaderPacket(int packetType) {
        // Every outgoing header uses 0x30 as its second byte, 0 as extension type and 1 as
        // version; only the first byte varies.
        return buildHeader(packetType, 0x30, 0, 1);
    }

    /**
     * 构建鉴权信息的包体
     *
     * @param dictationType 识别类型（dictationType）
     * @return 鉴权信息包体
     */
    public static byte[] buildTokenBody(int dictationType) {
        JSONObject jsonToken = new JSONObject();
        try {
            jsonToken.put("appId", getAppId());
            jsonToken.put("appKey", getAppKey());
            jsonToken.put("userId", getUserId());
            jsonToken.put("dictationType", dictationType);
        } catch (JSONException e) {
            // On a JSONException the body still holds whatever keys were put before the failure.
            e.printStackTrace();
        }
        // appKey 不写入日志
        HxLog.error("jsonToken -> appId=" + getAppId() + ", userId=" + getUserId() + ", dictationType=" + dictationType);
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        return jsonToken.toString().getBytes();
    }

    /**
     * 包装音频数据
     *
     * @param audio 音频数据流
     * @return 包装后的数据
     */
    public static byte[] wrapAudioBody(byte[] audio) {
        // The audio is passed to ByteUtils.concat as a single part; the result is sent as the body
        // behind a type-31 header.
        return ByteUtils.concat(new byte[][]{audio});
    }

    /**
     * 构建音频传输结束的包体
     *
     * @param text    期望识别的文本内容
     * @param textNum 段落序号
     * @param taskId  任务id
     * @return 音频包体
     */
    public static byte[] buildEndAudioBody(String text, int textNum, String taskId) {
        JSONObject jsonEndAudioBody = new JSONObject();
        try {
            jsonEndAudioBody.put("text", text);            // 期望识别的文本内容
            jsonEndAudioBody.put("textNum", textNum);
            jsonEndAudioBody.put("taskId", taskId);         // 当前的任务ID号
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HxLog.error("jsonEndAudioBody -> " + jsonEndAudioBody.toString());
        // The same JSON text that was logged is sent, so the log shows the exact end-of-audio
        // body.
        return jsonEndAudioBody.toString().getBytes();
    }

    /**
     * 构建请求服务器返回识别结果的包体
     *
     * @return 空包体
     */
    public static byte[] buildEmptyBody() {
        // A zero-length body makes the length field 8, the header alone.
        return new byte[0];
    }

}
