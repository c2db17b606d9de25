/*
 * Opens at the chapter saved in the local database, or chapter 1, and asks the server for it. Each
 * reply becomes a PageChapter appended to the base class's chapter manager. As the reader enters
 * the newest fetched chapter, onPageChange requests the next one, so loading stays one chapter
 * ahead until chapterCount is reached. On stop the position is saved locally and sent to the
 * server.
 */
package com.zenvivo.fininfo.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenvivo.fininfo.book.widget.page.PageChapter;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.GetListenBookChapterResponse;
import com.zenvivo.fininfo.model.entities.ListenBookChapter;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.view.base.BaseContentBookActivity;

/**
 * Reads a book of the server's shelf aloud: its chapters come from AppApi.getBookChapter, one ahead
 * of the reader, and the reading position goes back to the server when the screen stops.
 */
public class BookContentActivity extends BaseContentBookActivity {

    /**
     * Chapter id of the latest request; onPageChange compares the current chapter with it to
     * decide when to fetch the next one.
     */
    private int requestedChapter;
    /**
     * Book's chapter total from the latest reply; it is 0 until the first reply arrives, so no
     * prefetch can start before then.
     */
    private int chapterCount;

    public static void launch(Context context, int bookId, String bookName) {
        Intent intent = new Intent(context, BookContentActivity.class);
        intent.putExtra("BOOK_ID", bookId);
        intent.putExtra("BOOK_NAME", bookName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarTitleView.setText(getIntent().getStringExtra("BOOK_NAME"));
        // A book with no saved row starts at chapter 1; otherwise reading resumes at the stored
        // chapter position.
        BookInfo saved = AppDatabase.getInstance(this).getBookInfoDao().getBookInfo(bookId);
        requestChapter(saved == null ? 1 : saved.getChapterPosition());
    }

    private void requestChapter(final int chapterId) {
        requestedChapter = chapterId;
        // requestedChapter is set before the asynchronous call, so a page change while waiting
        // cannot request the same chapter a second time.
        ApiFactory.getAppApi().getBookChapter(bookId, chapterId).enqueue(new ApiCallback<GetListenBookChapterResponse>() {
            @Override
            public void onSuccess(ResponseEntity<GetListenBookChapterResponse> response) {
                ListenBookChapter chapter = response.getData().getListenBookChapter();
                chapterCount = chapter.getChapterCount();
                PageChapter pageChapter = new PageChapter();
                pageChapter.setTitle(chapter.getTitle());
                pageChapter.setContent(chapter.getContent());
                pageChapter.setChapterPos(chapter.getChapterId());
                // The chapter manager takes chapter and book ids as strings, so the ints are
                // turned into text.
                pageChapter.setChapterId("" + chapter.getChapterId());
                pageChapter.setBookId("" + bookId);
                chapterManager.addChapter(pageChapter);
                if (chapterManager.getChapters().isEmpty()) {
                    chapterManager.buildPages();
                    pagePercentView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, String errorMsg, ResponseEntity<GetListenBookChapterResponse> responseBody) {
                // Prefers the server's note to the generic error text when the body carries one.
                showToast(responseBody != null && responseBody.getNote() != null ? responseBody.getNote() : errorMsg);
            }
        });
    }

    @Override
    public void onPageChange(int pos) {
        // Only the book's last page ends reading aloud and shows the last-page toast.
        lastChapterPos = chapterManager.getChapterPos() == chapterCount && chapterManager.getNextChapter() == null ? chapterCount : -1;
        // Runs after lastChapterPos is set so the base class sees this page's value; e.g. with 20
        // chapters, on chapter 20 with no next chapter it is 20, on any other page -1.
        super.onPageChange(pos);
        // Entering the newest chapter fetched, the first included, fetches the next one ahead.
        if (chapterManager.getChapterPos() == requestedChapter && requestedChapter < chapterCount) {
            // E.g. requestedChapter 3 and chapterCount 10: entering chapter 3 requests 4, which
            // moves the trigger to chapter 4; on chapter 10 nothing more is requested.
            requestChapter(requestedChapter + 1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips saving while no chapter is loaded, when the position is 0 or less.
        if (chapterManager.getChapterPos() > 0) {
            chapterManager.savePosition();
            // The shelf takes the server's read position back as the chapter (BookListFragment.openBook).
            ApiFactory.getAppApi().saveReadingPosition(UserPrefs.getInstance().getUserId(), bookId,
                    chapterManager.getChapterPos(), chapterManager.getChapterPos()).enqueue(new ApiCallback<String>() {
                // Both results are ignored, since the position has already been saved locally one
                // step earlier.
                @Override
                public void onSuccess(ResponseEntity<String> response) {
                }

                @Override
                public void onError(int code, String errorMsg, ResponseEntity<String> responseBody) {
                }
            });
        }
    }
}
