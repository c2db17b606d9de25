/*
 * Recording-progress snapshot: a ProcessInfo with the task's counters and identifiers, the count
 * already recorded, a hasMade state code, and ItemText entries that each pair a text id with the
 * sentence to record. Every field is a plain value set through setters with no checks, and each
 * toString nests the others' output.
 */
package com.zenvivo.fininfo.model.entities;

import java.util.List;

public class VoiceCollectionProgress {
    private ProcessInfo process;// 程序
    private int madeCount;  //已录完数据
    private int hasMade;  //0 没录过 1已录完 2已全部录完
    /**
     * Null until setText runs; toString then prints text=null.
     */
    private List<ItemText> text;

    public ProcessInfo getProcess() {
        return process;
    }

    public void setProcess(ProcessInfo process) {
        this.process = process;
    }

    /**
     * Nothing here keeps madeCount consistent with ProcessInfo.totalNumber; both are stored
     * exactly as set.
     */
    public int getMadeCount() {
        return madeCount;
    }

    public void setMadeCount(int madeCount) {
        this.madeCount = madeCount;
    }

    public int getHasMade() {
        return hasMade;
    }

    public void setHasMade(int hasMade) {
        this.hasMade = hasMade;
    }

    public List<ItemText> getText() {
        return text;
    }

    public void setText(List<ItemText> text) {
        this.text = text;
    }

    /**
     * Prints process and text through their own toString methods, so one call shows the whole
     * nested structure.
     */
    @Override
    public String toString() {
        return "VoiceCollectionProgress{" +
                "process=" + process +
                ", madeCount=" + madeCount +
                ", hasMade=" + hasMade +
                ", text=" + text +
                '}';
    }

    /**
     * Counters and identifiers for one recording task, stored exactly as set; userId is an int
     * here, while taskId and voiceList are strings.
     */
    public static class ProcessInfo {
        private int totalNumber;  //总数
        private int madeId;
        private int madeIndex;
        private int userId;
        private String taskId;
        /**
         * Held as a single String, not a list.
         */
        private String voiceList;

        public int getTotalNumber() {
            return totalNumber;
        }

        public void setTotalNumber(int totalNumber) {
            this.totalNumber = totalNumber;
        }

        public int getMadeId() {
            return madeId;
        }

        public void setMadeId(int madeId) {
            this.madeId = madeId;
        }

        public int getMadeIndex() {
            return madeIndex;
        }

        public void setMadeIndex(int madeIndex) {
            this.madeIndex = madeIndex;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getVoiceList() {
            return voiceList;
        }

        public void setVoiceList(String voiceList) {
            this.voiceList = voiceList;
        }

        /**
         * taskId and voiceList are wrapped in quotes and the int fields are not, so a null taskId
         * prints as 'null'.
         */
        @Override
        public String toString() {
            return "ProcessInfo{" +
                    "totalNumber=" + totalNumber +
                    ", madeId=" + madeId +
                    ", madeIndex=" + madeIndex +
                    ", userId=" + userId +
                    ", taskId='" + taskId + '\'' +
                    ", voiceList='" + voiceList + '\'' +
                    '}';
        }
    }

    //录音的文字信息
    public static class ItemText {
        /**
         * textId is 0 and audioText is null until set.
         */
        private int textId;
        private String audioText;

        public int getTextId() {
            return textId;
        }

        public void setTextId(int textId) {
            this.textId = textId;
        }

        public String getAudioText() {
            return audioText;
        }

        public void setAudioText(String audioText) {
            this.audioText = audioText;
        }

        @Override
        public String toString() {
            return "ItemText{" +
                    "textId=" + textId +
                    ", audioText='" + audioText + '\'' +
                    '}';
        }
    }

}
