/*
 * Carries one cached chapter of a web book: the book it belongs to, its title, its text and its
 * chapter position. The accessors only store and return values, so keeping bookId and chapterPos
 * consistent is up to the callers.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 网页书籍的章节缓存，一本书一行
 */
public class ChapterInfo {

    private int bookId;
    private String content;
    private String title;
    private int chapterPos;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getChapterPos() {
        return chapterPos;
    }

    public void setChapterPos(int chapterPos) {
        this.chapterPos = chapterPos;
    }
}
