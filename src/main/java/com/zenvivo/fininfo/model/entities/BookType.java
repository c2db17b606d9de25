/*
 * Pairs a numeric category id with its display name; an unset typeId stays 0 and an unset typeName
 * stays null.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 书籍分类
 */
public class BookType {

    private int typeId;
    private String typeName;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
