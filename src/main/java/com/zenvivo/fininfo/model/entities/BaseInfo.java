/*
 * Default base for book entries: id -1, null photo path and name, never selected, and setSelected
 * ignores its argument until a subclass overrides it.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 书籍信息的基类
 */
public class BaseInfo {

    public int getBookId() {
        return -1;
    }

    public String getPhotoPath() {
        return null;
    }

    public String getBookName() {
        return null;
    }

    public boolean isSelected() {
        return false;
    }

    public void setSelected(boolean isSelected) {

    }
}
