/*
 * Pairs a text to read aloud with the path of its recording and an index readNum, and orders
 * instances by filePath alone. Sorting a list of them puts recordings in lexicographic path order,
 * so a path ending clip10 sorts before one ending clip2.
 */
package com.zenvivo.fininfo.model.entities;

import android.support.annotation.NonNull;

public class VoiceCollectionInfo implements Comparable<VoiceCollectionInfo> {
    private String readContent; // 待朗读的文字内容
    private String filePath; // 录音文件路径
    private int readNum; // 未录音的索引值



    /**
     * readNum stays 0 with this constructor.
     */
    public VoiceCollectionInfo(String filePath, String readContent) {
        super();
        this.filePath = filePath;
        this.readContent = readContent;
    }

    public VoiceCollectionInfo(String filePath, String readContent, int readNum) {
        super();
        this.filePath = filePath;
        this.readContent = readContent;
        this.readNum = readNum;
    }

    /**
     * Leaves filePath null, while compareTo needs filePath set on both instances; call setFilePath
     * before sorting.
     */
    public VoiceCollectionInfo() {
        super();
    }

    public String getReadContent() {
        return readContent;
    }

    public void setReadContent(String readContent) {
        this.readContent = readContent;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "VoiceCollectionInfo{" +
                "filePath='" + filePath + '\'' +
                ", readContent='" + readContent + '\'' +
                ", readNum='" + readNum + '\'' +
                '}';
    }

    @Override
    public int compareTo(@NonNull VoiceCollectionInfo other) {
        // Compares paths only, so two entries with the same path but different text compare as 0.
        return this.filePath.compareTo(other.filePath);
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

}
