/*
 * Holds recordings waiting for upload in one process-wide PriorityQueue, reached through a lazily
 * created singleton. Both accessors are synchronized on the instance, so a peek from the service
 * thread and a poll from a network callback do not interleave.
 */
package com.zenvivo.fininfo.vioceCollection;

import com.zenvivo.fininfo.model.entities.VoiceCollectionInfo;

import java.util.PriorityQueue;
import java.util.Queue;

/**
 * 录音信息的队列，在VoiceCollectionService中上传，上传成功则移除
 * 本类为单例模式
 */
@Deprecated
public class VoiceCollectionInfoQueue {
    private final Queue<VoiceCollectionInfo> infoQueue;
    private volatile static VoiceCollectionInfoQueue instance;

    private VoiceCollectionInfoQueue() {
        infoQueue = new PriorityQueue<>();
    }

    public static VoiceCollectionInfoQueue getInstance() {
        if (instance == null) {
            synchronized (VoiceCollectionInfoQueue.class) {
                if (instance == null) {
                    instance = new VoiceCollectionInfoQueue();
                }
            }
        }
        return instance;
    }

    /**
     * 移除队列中的录音
     *
     * @return 返回移除的录音文件的地址
     */
    public synchronized String pollFilePath() {
        // Expects a non-empty queue. Callers check the head with peekInfo first, as the upload
        // success callback does.
        return infoQueue.poll().getFilePath();
    }

    /**
     * 读取并不移除队列中的录音
     *
     * @return 返回队列的头
     */
    public synchronized VoiceCollectionInfo peekInfo() {
        return infoQueue.peek();
    }
}
