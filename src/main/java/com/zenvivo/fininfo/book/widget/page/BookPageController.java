package com.zenvivo.fininfo.book.widget.page;

import android.view.View;

import com.zenvivo.fininfo.book.data.query.BookQuery;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.db.dao.BookInfoDao;
import com.zenvivo.fininfo.model.entities.BookInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a book's chapters page by page in its page view: lays out the current chapter, turns pages
 * and chapters, and keeps the book's reading position (BookInfo chapterPosition and
 * pagePosition) for the query's book id.
 */
public class BookPageController extends PageLoader {

    private final BookQuery query;
    private final List<PageChapter> chapters = new ArrayList<>();
    private int chapterIndex;
    private int chapterPos;
    /**
     * Page saved for this book, shown once when the chapter is first laid out; -1 for none.
     */
    private int savedPage = -1;
    boolean touchEnabled = true;
    View.OnClickListener clickListener;

    BookPageController(PageView pageView, BookQuery query) {
        super(pageView);
        this.query = query;
    }

    public void addChapter(PageChapter chapter) {
        chapters.add(chapter);
    }

    /**
     * Lays out the current chapter at the page saved for this book. While the view has no size
     * yet, this happens when it gets one.
     */
    public void buildPages() {
        if (listener != null) {
            listener.onPagesLoaded(chapters);
        }
        if (query.getId() > 0 && !chapters.isEmpty()) {
            BookInfo bookInfo = bookInfoDao().getBookInfo(query.getId());
            if (bookInfo != null && bookInfo.getChapterPosition() == chapters.get(chapterIndex).getChapterPos()) {
                savedPage = bookInfo.getPagePosition();
            }
        }
        show();
    }

    /**
     * Lays out the current chapter again (the view changed size) and shows the page that holds the
     * current position.
     */
    void show() {
        if (chapterIndex >= chapters.size()) {
            return;
        }
        PageChapter chapter = chapters.get(chapterIndex);
        chapterPos = chapter.getChapterPos();
        if (layout(chapterPos, chapter.getTitle(), chapter.getContent())) {
            turnTo(savedPage >= 0 ? Math.min(savedPage, pageCount - 1) : pageAt(offset));
            savedPage = -1;
        }
    }

    public boolean hasNextChapter() {
        return chapterIndex + 1 < chapters.size();
    }

    /**
     * Turns to the next page, or to the first page of the next chapter.
     */
    public void loadNextChapter() {
        next();
    }

    /**
     * Returns false on the last page of the last chapter, where nothing turns.
     */
    boolean next() {
        if (curPage + 1 < pageCount) {
            turnTo(curPage + 1);
        } else if (hasNextChapter()) {
            chapterIndex++;
            offset = 0;
            show();
        } else {
            return false;
        }
        return true;
    }

    void previous() {
        if (curPage > 0) {
            turnTo(curPage - 1);
        } else if (chapterIndex > 0) {
            chapterIndex--;
            offset = Integer.MAX_VALUE;
            show();
        }
    }

    public int getChapterPos() {
        return chapterPos;
    }

    public void setChapterPos(int chapterPos) {
        this.chapterPos = chapterPos;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * Called on a tap in the middle third of the page.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Stores the chapter position and the current page for the query's book.
     */
    public void savePosition() {
        if (query.getId() <= 0) {
            return;
        }
        BookInfoDao dao = bookInfoDao();
        BookInfo bookInfo = dao.getBookInfo(query.getId());
        if (bookInfo == null) {
            bookInfo = new BookInfo();
            bookInfo.setBookId(query.getId());
        }
        bookInfo.setChapterPosition(chapterPos);
        bookInfo.setPagePosition(curPage);
        dao.insert(bookInfo);
    }

    private BookInfoDao bookInfoDao() {
        return AppDatabase.getInstance(pageView.getContext()).getBookInfoDao();
    }
}
