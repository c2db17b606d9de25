/*
 * Book entity that overrides each BaseInfo accessor with a stored field and adds reading state:
 * mode, chapter, page, position, URL and character count. Chapter position starts at 1, and its
 * setter raises anything lower to 1, so in this class it never drops below 1.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 电子书实体
 */
public class BookInfo extends BaseInfo {

    /**
     * Values meant for readMode; setReadMode stores any int without checking it against these.
     */
    public static final int READ_MODE_WEB = 0;
    public static final int READ_MODE_BOOK = 1;
    /**
     * Marks the absence of a book; it equals the -1 that BaseInfo.getBookId returns.
     */
    public static final int EMPTY_BOOK_ID = -1;

    private int bookId;
    private String photoPath;
    private String bookName;
    private int readMode;
    private int chapterPosition = 1; // 阅读章节
    private int pagePosition; // 阅读页码
    private int readPosition; // 阅读位置
    private String bookUrl; // 书籍url
    private int characterNum; //文字数量
    private boolean isSelected;

    public int getReadMode() {
        return readMode;
    }

    public void setReadMode(int readMode) {
        this.readMode = readMode;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public int getChapterPosition() {
        return chapterPosition;
    }

    public void setChapterPosition(int chapterPosition) {
        // Clamps to a minimum of 1: setChapterPosition(0) or setChapterPosition(-5) stores 1,
        // while 3 stores 3.
        this.chapterPosition = chapterPosition < 1 ? 1 : chapterPosition;
    }

    public int getPagePosition() {
        return pagePosition;
    }

    public void setPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }

    public int getReadPosition() {
        return readPosition;
    }

    public void setReadPosition(int readPosition) {
        this.readPosition = readPosition;
    }

    public int getCharacterNum() {
        return characterNum;
    }

    public void setCharacterNum(int characterNum) {
        this.characterNum = characterNum;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    @Override
    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    @Override
    public String getBookName() {
        return bookName;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

}
