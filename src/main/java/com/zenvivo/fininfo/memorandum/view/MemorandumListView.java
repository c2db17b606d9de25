/*
 * Callback a list screen implements; showMemorandums receives null after a successful delete.
 */
package com.zenvivo.fininfo.memorandum.view;

import com.zenvivo.fininfo.model.entities.MemorandumInfo;

import java.util.List;

public interface MemorandumListView {
    void showMemorandums(List<MemorandumInfo> memorandumInfos);
    void showError(String msg);
}
