/*
 * Declares lookup of one ChapterInfo row by book id and its insertion.
 */
package com.zenvivo.fininfo.model.db.dao;

import com.zenvivo.fininfo.model.entities.ChapterInfo;

public interface ChapterInfoDao {
    ChapterInfo getChapterInfo(int bookId);

    void insert(ChapterInfo chapterInfo);
}
