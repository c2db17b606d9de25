/*
 * Declares lookup of one BookInfo row by book id and its insertion.
 */
package com.zenvivo.fininfo.model.db.dao;

import com.zenvivo.fininfo.model.entities.BookInfo;

public interface BookInfoDao {
    BookInfo getBookInfo(int bookId);

    void insert(BookInfo bookInfo);
}
