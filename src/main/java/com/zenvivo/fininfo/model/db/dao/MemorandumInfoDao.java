/*
 * Declares lookup of one memorandum by id, insertion, and deletion of every row.
 */
package com.zenvivo.fininfo.model.db.dao;

import com.zenvivo.fininfo.model.entities.MemorandumInfo;

public interface MemorandumInfoDao {
    MemorandumInfo getMemorandumInfo(int id);

    void insert(MemorandumInfo memorandumInfo);

    void deleteAll();
}
