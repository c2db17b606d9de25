/*
 * Displays a memo's text as a one-chapter paged book, using the text, title and memo id from the
 * launching Intent. It also offers a button that leads back to the memorandum screen. onCreate
 * builds a single PageChapter from the text and hands it to the inherited chapterManager. The page
 * callbacks keep the manager's chapter position and page count in step with the page view.
 */
package com.zenvivo.fininfo.memorandum;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.book.widget.page.PageChapter;
import com.zenvivo.fininfo.view.base.BaseContentBookActivity;

public class MemorandumBookContentActivity extends BaseContentBookActivity {
    private String bookName;
    private String memId;
    private boolean fromMemorandum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Despite its name, bookKey receives the memo text itself; it becomes the chapter content
        // below and is passed on again in onMemorandumClick.
        bookKey = intent.getStringExtra("BOOK_CONTENT");
        bookName = intent.getStringExtra("BOOK_NAME");
        memId = intent.getStringExtra("MEMID");
        fromMemorandum = intent.getBooleanExtra("FROM_MEMORANDUM", false);
        toolbarTitleView.setText(bookName);
        memorandumView.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbarTitleView.getLayoutParams();
        if (params != null) {
            // The title's right margin is widened by the jump button's width plus its margin, so
            // the title leaves room for that button.
            params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.jump_to_memorandum_width) + getResources().getDimensionPixelOffset(R.dimen.jump_to_memorandum_margin);
        }
        // A null or empty text builds no pages and hides the page view instead.
        if (bookKey != null && !"".equals(bookKey)) {
            PageChapter pageChapter = new PageChapter();
            pageChapter.setTitle(bookName);
            pageChapter.setChapterPos(1);
            pageChapter.setContent(bookKey);
            pageChapter.setBookId("" + bookId);
            chapterManager.addChapter(pageChapter);
            chapterManager.buildPages();
            pagePercentView.setVisibility(View.VISIBLE);
        } else {
            pageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageChange(int position) {
        // Page positions arrive 0-based but the chapter position is stored 1-based, so page 0 is
        // stored as 1.
        chapterManager.setChapterPos(position + 1);
        super.onPageChange(position);
    }

    @Override
    public void onPageCountChanged(int count) {
        super.onPageCountChanged(count);
        // lastChapterPos tracks the page count, not a chapter index.
        lastChapterPos = count;
        chapterManager.setPageCount(count);
    }

    @Override
    protected void onMemorandumClick() {
        // When opened from the memorandum screen, finishing is enough to return there. Otherwise a
        // new MemorandumActivity is started with the same three extras, and this screen finishes
        // so it does not stay beneath it.
        if (fromMemorandum) {
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), MemorandumActivity.class);
            intent.putExtra("MEMID", memId);
            intent.putExtra("BOOK_NAME", bookName);
            intent.putExtra("BOOK_CONTENT", bookKey);
            startActivity(intent);
            finish();
        }
    }
}
