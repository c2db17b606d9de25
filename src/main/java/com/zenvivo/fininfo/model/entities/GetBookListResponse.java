/*
 * Wraps a list of BookInfo entries; the list stays null until setListenBookList runs and is
 * returned as stored.
 */
package com.zenvivo.fininfo.model.entities;

import java.util.List;

public class GetBookListResponse {

    private List<BookInfo> listenBookList;

    public List<BookInfo> getListenBookList() {
        return listenBookList;
    }

    public void setListenBookList(List<BookInfo> listenBookList) {
        this.listenBookList = listenBookList;
    }

}
