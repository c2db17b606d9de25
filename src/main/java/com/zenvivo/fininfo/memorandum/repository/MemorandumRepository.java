/*
 * Sends memo add, update, list and delete requests through the app API asynchronously and reports
 * each result to the caller it was built with. Add and update report to a MemorandumPresenter,
 * while list and delete report to a MemorandumListView. Each constructor sets only one of those
 * two fields and leaves the other null. So add and update need the presenter constructor, and
 * query and delete need the list-view constructor.
 */
package com.zenvivo.fininfo.memorandum.repository;

import com.zenvivo.fininfo.memorandum.MemorandumPresenter;
import com.zenvivo.fininfo.memorandum.view.MemorandumListView;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;

import java.util.List;

public class MemorandumRepository {
    private MemorandumListView listView;
    private MemorandumPresenter presenter;

    public MemorandumRepository(MemorandumPresenter presenter) {
        this.presenter = presenter;
    }

    public MemorandumRepository(MemorandumListView listView) {
        this.listView = listView;
    }

    public void addMemorandum(String userId, String name, String content) {
        ApiFactory.getAppApi().addMemorandum(userId, name, content).enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(ResponseEntity<String> response) {
                // A response code of 1 counts as success; any other code passes the server's note
                // to showError.
                if (response.getCode() == 1) {
                    presenter.onSuccess();
                } else {
                    presenter.showError(response.getNote());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, ResponseEntity<String> response) {
                // Only errorMsg is passed on; errorCode and the response are not used.
                presenter.showError(errorMsg);
            }
        });
    }

    public void updateMemorandum(String userId, String memId, String name, String content) {
        // userId is not sent here; only memId, name and content reach the API.
        ApiFactory.getAppApi().updateMemorandum(memId, name, content).enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(ResponseEntity<String> response) {
                if (response.getCode() == 1) {
                    presenter.onSuccess();
                } else {
                    presenter.showError(response.getNote());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, ResponseEntity<String> response) {
                presenter.showError(errorMsg);
            }
        });
    }

    /**
     * userId is the only request parameter here.
     */
    public void queryMemorandums(String userId) {
        ApiFactory.getAppApi().getMemorandumList(userId).enqueue(new ApiCallback<List<MemorandumInfo>>() {
            @Override
            public void onSuccess(ResponseEntity<List<MemorandumInfo>> response) {
                List<MemorandumInfo> memorandumInfos = response.getData();
                // A null or empty list is reported through showError with the server's note, so
                // showMemorandums never receives an empty list from this path. The response code
                // is not checked here.
                if (memorandumInfos != null && memorandumInfos.size() > 0) {
                    listView.showMemorandums(memorandumInfos);
                } else {
                    listView.showError(response.getNote());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, ResponseEntity<List<MemorandumInfo>> response) {
                listView.showError(errorMsg);
            }
        });
    }

    public void deleteMemorandum(String userId, String memId) {
        // userId is not sent; only memId identifies the memo to delete.
        ApiFactory.getAppApi().deleteMemorandum(memId).enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(ResponseEntity<String> response) {
                if (response.getCode() == 1) {
                    // A successful delete calls showMemorandums with null rather than a list, so
                    // the view must accept null there.
                    listView.showMemorandums(null);
                } else {
                    listView.showError(response.getNote());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, ResponseEntity<String> response) {
                listView.showError(errorMsg);
            }
        });
    }
}
