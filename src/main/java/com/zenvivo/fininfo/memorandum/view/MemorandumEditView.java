/*
 * Callback through which an editor hears whether a memo save succeeded.
 */
package com.zenvivo.fininfo.memorandum.view;

public interface MemorandumEditView {
    void showError(String error);

    void onSuccess();
}
