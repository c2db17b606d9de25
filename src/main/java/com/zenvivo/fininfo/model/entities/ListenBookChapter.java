/*
 * Holds one chapter sent by the server: id, title, text and chapterCount, which
 * BookContentActivity treats as the book's last chapter number. Only getters exist, so unset
 * fields read 0 or null.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 服务器书籍的一个章节（AppApi.getBookChapter 的结果）
 */
public class ListenBookChapter {

    private int chapterId;
    private String title;
    private String content;
    private int chapterCount;

    public int getChapterId() {
        return chapterId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getChapterCount() {
        return chapterCount;
    }
}
