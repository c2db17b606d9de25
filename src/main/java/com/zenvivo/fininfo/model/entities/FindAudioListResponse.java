/*
 * Holds three lists of voice entries (collection, default and user) and the AudioInfo record each
 * list carries. AudioInfo keeps raw integer flags and derives booleans from them: isDeleted tests
 * delFlag against 1, and isFinished tests finishFlag against the finished status constant. A
 * static factory builds a default finished voice that belongs to no list.
 */
package com.zenvivo.fininfo.model.entities;

import java.io.Serializable;
import java.util.List;

public class FindAudioListResponse {

    /**
     * Each list is null until its setter runs, and each getter returns the stored list itself.
     */
    private List<AudioInfo> collectionList;
    private List<AudioInfo> defaultList;
    private List<AudioInfo> userList;

    public List<AudioInfo> getCollectionList() {
        return collectionList;
    }

    public void setCollectionList(List<AudioInfo> collectionList) {
        this.collectionList = collectionList;
    }

    public List<AudioInfo> getDefaultList() {
        return defaultList;
    }

    public void setDefaultList(List<AudioInfo> defaultList) {
        this.defaultList = defaultList;
    }

    public List<AudioInfo> getUserList() {
        return userList;
    }

    public void setUserList(List<AudioInfo> userList) {
        this.userList = userList;
    }

    /**
     * Serializable; every field is a String, int or boolean.
     */
    public static class AudioInfo implements Serializable {

        private String userId;
        private String audioName;
        private String engineName;
        private String photoPath;
        private int finishFlag;

        private int delFlag;

        private int waitNum;
        private boolean isPrivate;

        public static final int VOICE_TYPE_COLLECTION_LIST = 0; //有声收藏内容
        public static final int VOICE_TYPE_MY_VOICE = 1; //我的声音
        public static final int VOICE_TYPE_DEFAULT_LIST = 2;  //默认声音

        /**
         * Holds one of the VOICE_TYPE constants above; it is 0, the collection type, when never
         * set.
         */
        private int voiceType; //有声客户端使用的类型

        //声音状态
        public static final int VOICE_STATUS_FAILURE = -1; //失败
        /**
         * Values for finishFlag; an unset finishFlag is 0, which reads as queued and makes
         * isFinished false.
         */
        public static final int VOICE_STATUS_QUEUE = 0;  //排队
        public static final int VOICE_STATUS_FINISHED = 1; //完成
        public static final int VOICE_STATUS_DOING = 2;  //施工中

        /**
         * Only a delFlag of exactly 1 counts as deleted; 0, 2 or -1 all return false.
         */
        public boolean isDeleted() {
            return delFlag == 1;
        }

        public int getDelFlag() {
            return delFlag;
        }

        public void setDelFlag(int delFlag) {
            this.delFlag = delFlag;
        }

        public int getWaitNum() {
            return waitNum;
        }

        public void setWaitNum(int waitNum) {
            this.waitNum = waitNum;
        }

        public boolean isPrivate() {
            return isPrivate;
        }

        public void setPrivate(boolean isPrivate) {
            this.isPrivate = isPrivate;
        }

        public String getPhotoPath() {
            return photoPath;
        }

        public void setPhotoPath(String photoPath) {
            this.photoPath = photoPath;
        }

        public String getAudioName() {
            return audioName;
        }

        public void setAudioName(String audioName) {
            this.audioName = audioName;
        }

        public String getEngineName() {
            return engineName;
        }

        public void setEngineName(String engineName) {
            this.engineName = engineName;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public int getFinishFlag() {
            return finishFlag;
        }

        public void setFinishFlag(int finishFlag) {
            this.finishFlag = finishFlag;
        }

        /**
         * True only for status 1; failure, queued and in-progress all return false.
         */
        public boolean isFinished() {
            return finishFlag == VOICE_STATUS_FINISHED;
        }

        public int getVoiceType() {
            return voiceType;
        }

        public void setVoiceType(int voiceType) {
            this.voiceType = voiceType;
        }

        /**
         * 创建默认的声音
         */
        public static AudioInfo createDefaultAudioInfo() {
            // Only the engine name, status and display name are set. userId and photoPath stay
            // null, and voiceType, delFlag and waitNum stay 0, so isFinished is true and isDeleted
            // is false.
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.setEngineName("voice_biaobei");
            audioInfo.setFinishFlag(AudioInfo.VOICE_STATUS_FINISHED);
            audioInfo.setAudioName("小花");
            return audioInfo;
        }

    }

}
