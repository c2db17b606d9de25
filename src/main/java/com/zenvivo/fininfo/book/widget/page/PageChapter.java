package com.zenvivo.fininfo.book.widget.page;

/**
 * One chapter handed to the page controller: its title, its text, its position in the book and
 * its ids.
 */
public class PageChapter {

    private String title;
    private String content;
    private int chapterPos;
    private String chapterId;
    private String bookId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getChapterPos() {
        return chapterPos;
    }

    public void setChapterPos(int chapterPos) {
        this.chapterPos = chapterPos;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
