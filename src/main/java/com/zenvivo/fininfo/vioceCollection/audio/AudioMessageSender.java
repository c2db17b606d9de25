/*
 * Builds and sends each message of the recognition exchange. Each send method pairs an 8-byte
 * header from AudioPacketFactory, whose first byte is the packet type 30 to 34, with a body, and
 * hands both to the AudioUploadService singleton under session type 0. When no service instance
 * exists, the packet is dropped without notice.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import com.zenvivo.fininfo.model.entities.VoiceCollectionInfo;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;

/**
 * 消息发送器
 */
public class AudioMessageSender {
    private static final String TAG = AudioMessageSender.class.getSimpleName() ;

    public static void requestToken(int dictationType) {
        HxLog.error("获取令牌");
        byte[] header = AudioPacketFactory.buildHeaderPacket(30);
        byte[] body = AudioPacketFactory.buildTokenBody(dictationType);
        // Session type 0 is fixed here; closeSession(0) in AudioSocketSession's send thread uses
        // the same value.
        sendPacket(header, body, 0);
    }

    public static void sendAudioData(byte[] data) {
        HxLog.error("发送语音数据");
        byte[] header = AudioPacketFactory.buildHeaderPacket(31);
        byte[] body = AudioPacketFactory.wrapAudioBody(data);
        sendPacket(header, body, 0);
    }

    /**
     * voiceCollectionInfo must be non-null because its getters are called directly; the task id
     * comes from the VoiceCollectionManager singleton at call time.
     */
    public static void sendEndPacket(VoiceCollectionInfo voiceCollectionInfo) {
        HxLog.error(TAG + "发送语音数据结束包");

        byte[] header = AudioPacketFactory.buildHeaderPacket(32);
        byte[] body = AudioPacketFactory.buildEndAudioBody(
                voiceCollectionInfo.getReadContent(), voiceCollectionInfo.getReadNum(), VoiceCollectionManager.getInstance().getTaskId());
        sendPacket(header, body, 0);
    }

    public static void requestResult() {
        HxLog.error(TAG + "请求返回语音识别当前结果");
        byte[] header = AudioPacketFactory.buildHeaderPacket(33);
        byte[] body = AudioPacketFactory.buildEmptyBody();
        sendPacket(header, body, 0);
    }

    public static void revokeToken() {
        HxLog.error("令牌回收");
        byte[] header = AudioPacketFactory.buildHeaderPacket(34);
        // A zero-length body, like buildEmptyBody(), so the length field written later is just the
        // 8 header bytes.
        byte[] body = new byte[]{};
        sendPacket(header, body, 0);
    }

    /**
     * Silently does nothing when AudioUploadService.getInstance() returns null.
     */
    private static void sendPacket(byte[] head, byte[] body, int sessionType) {
        AudioUploadService service = AudioUploadService.getInstance();
        if (service != null) {
            service.sendPacket(head, body, sessionType);
        }
    }

    public static void closeSession(int sessionType) {
        AudioUploadService service = AudioUploadService.getInstance();
        if (service != null) {
            HxLog.error("关闭 session");
            service.closeTask(sessionType);
        }
    }

}
