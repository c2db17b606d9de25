/*
 * A process-wide singleton shared by RecognizeController and RecognizeState. The dealing flag is
 * volatile, so a write on one thread is seen by reads on the recorder, sender and timer threads.
 * dealState starts at 3.
 */
package com.zenvivo.recognize.library.state;

/**
 * 智能麦克风状态
 */

public class AudioState {

    private static AudioState instance;

    private volatile boolean dealing = false; //正在处理语音数据

    /**
     * 当前分析状态
     * 1表示唤醒
     * 2表示解码
     * 3表示什么都不做, 但是等待唤醒或者解码
     */
    private int dealState = 3;

    private AudioState() {
    }

    public static synchronized AudioState getInstance() {
        if (instance == null)
            instance = new AudioState();
        return instance;
    }

    public boolean isDealing() {
        return dealing;
    }

    public void setDealing(boolean dealing) {
        this.dealing = dealing;
    }

    public int getDealState() {
        return dealState;
    }

    public void setDealState(int state) {
        this.dealState = state;
    }
}
