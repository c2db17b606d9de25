/*
 * A notebook entry that plugs into the shelf through BaseInfo: getBookId, getBookName and the
 * selection flag are answered from the notebook's own fields. The memId string doubles as the book
 * id and name as the title, so shelf code can treat notebooks like books.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 笔记本。服务器列表中的一项，也是本地草稿表 MemorandumInfo 的一行（草稿的 id 为 DEFAULT_ID）。
 */
public class MemorandumInfo extends BaseInfo {

    /** Row id of the local draft. */
    public static final int DEFAULT_ID = 1;

    private Integer id;
    private String memId;
    private String name;
    private String content;
    private String memoPath;
    /**
     * Selection flag for the shelf's select mode; it starts false and changes only through
     * setSelected.
     */
    private boolean isSelected;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMemId() {
        return memId;
    }

    public void setMemId(String memId) {
        this.memId = memId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMemoPath() {
        return memoPath;
    }

    public void setMemoPath(String memoPath) {
        this.memoPath = memoPath;
    }

    @Override
    public int getBookId() {
        // Parses memId as a decimal int, e.g. "42" gives 42; a null or non-numeric memId throws
        // NumberFormatException.
        return Integer.parseInt(memId);
    }

    @Override
    public String getBookName() {
        return name;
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
