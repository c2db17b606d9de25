package com.zenvivo.fininfo.book.widget.page;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a chapter's text into pages of lines that fit the page view's width and height with the
 * view's text size, keeps the current page and reports the pages to its PageEventListener.
 */
public abstract class PageLoader {

    public interface PageEventListener {

        /**
         * The chapter at this position has been laid out into pages.
         */
        void onPageLoaded(int pos);

        /**
         * The chapters the controller holds, before the current one is laid out.
         */
        void onPagesLoaded(List<PageChapter> chapters);

        void onPageCountChanged(int count);

        /**
         * The page at this index of getChapters() is shown.
         */
        void onPageChange(int pos);
    }

    protected final PageView pageView;
    protected PageEventListener listener;
    protected List<Chapter> pages = new ArrayList<>();
    protected int curPage;
    protected int pageCount;
    /**
     * Offset in the chapter's text of the first character on the current page.
     */
    protected int offset;

    PageLoader(PageView pageView) {
        this.pageView = pageView;
    }

    public void setPageEventListener(PageEventListener listener) {
        this.listener = listener;
    }

    /**
     * The pages of the current chapter, one Chapter each.
     */
    public List<Chapter> getChapters() {
        return pages;
    }

    /**
     * The page after the current one in this chapter, or null on its last page.
     */
    public Chapter getNextChapter() {
        return curPage + 1 < pageCount ? pages.get(curPage + 1) : null;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Lays out the text into pages and reports the count. Returns false, leaving the pages as they
     * are, while the view has no size yet.
     */
    protected boolean layout(int chapterPos, String title, String text) {
        int width = pageView.getWidth() - pageView.getPaddingLeft() - pageView.getPaddingRight();
        int height = pageView.getHeight() - pageView.getPaddingTop() - pageView.getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return false;
        }
        Paint paint = pageView.paint;
        int linesPerPage = Math.max(1, (int) (height / pageView.lineHeight()));
        text = text == null ? "" : text;
        List<Chapter> result = new ArrayList<>();
        Chapter page = null;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            int next = pos;
            while (next < end && paint.measureText(text, pos, next + 1) <= width) {
                next++;
            }
            if (next == pos && pos < end) { // a character wider than the page still takes a line
                next++;
            }
            if (next == end && end < text.length()) { // the last line of a paragraph keeps its break
                next++;
            }
            if (page == null || page.lines.size() == linesPerPage) {
                page = new Chapter();
                page.title = title;
                result.add(page);
            }
            page.lines.add(text.substring(pos, next));
            page.visibleCount = page.lines.size();
            pos = next;
        }
        if (result.isEmpty()) {
            page = new Chapter();
            page.title = title;
            result.add(page);
        }
        pages = result;
        pageCount = pages.size();
        pageView.invalidate();
        if (listener != null) {
            listener.onPageLoaded(chapterPos);
            listener.onPageCountChanged(pageCount);
        }
        return true;
    }

    /**
     * Index of the page that holds this offset of the text.
     */
    protected int pageAt(int offset) {
        int start = 0;
        for (int i = 0; i < pageCount; i++) {
            start += length(pages.get(i));
            if (start > offset) {
                return i;
            }
        }
        return pageCount - 1;
    }

    protected void turnTo(int page) {
        curPage = page;
        offset = 0;
        for (int i = 0; i < page; i++) {
            offset += length(pages.get(i));
        }
        pageView.invalidate();
        if (listener != null) {
            listener.onPageChange(page);
        }
    }

    private static int length(Chapter page) {
        int length = 0;
        for (String line : page.lines) {
            length += line.length();
        }
        return length;
    }
}
