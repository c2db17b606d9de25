package com.zenvivo.synthesize.library.session.packet;

/**
 * 结果处理相关回调
 *
 */
public interface PacketListener {

    /**
     * @param headBuffer headBuffer
     * @param buffer buffer
     * @param offset 偏移
     * @param length 长度
     * @param sessionId 会话id
     */
    void onPacket(byte[] headBuffer, byte[] buffer, int offset, int length, int sessionId);

}
