/*
 * Passes memo add and update requests to a MemorandumRepository and relays the outcome back to the
 * edit view. The repository is built with this presenter, so its network callbacks call onSuccess
 * or showError here. Those methods forward the result to the MemorandumEditView.
 */
package com.zenvivo.fininfo.memorandum;

import com.zenvivo.fininfo.memorandum.repository.MemorandumRepository;
import com.zenvivo.fininfo.memorandum.view.MemorandumEditView;

public class MemorandumPresenter {
    private MemorandumEditView editView;
    private MemorandumRepository repository;

    public MemorandumPresenter(MemorandumEditView editView) {
        repository = new MemorandumRepository(this);
        this.editView = editView;
    }

    public void addMemorandum(String userId, String name, String content) {
        repository.addMemorandum(userId, name, content);
    }

    public void updateMemorandum(String userId, String memId, String name, String content) {
        repository.updateMemorandum(userId, memId, name, content);
    }

    /**
     * Reached only when the server answers with code 1.
     */
    public void onSuccess() {
        editView.onSuccess();
    }

    /**
     * note is either the server's note or the callback's error message.
     */
    public void showError(String note) {
        editView.showError(note);
    }
}
