/*
 * Robolectric test of BookPageController attached to a PageView. Eight paragraphs form one
 * chapter, and laying out the view splits it into page chapters sized to the view. Swipes turn
 * pages and report the end to the touch listener, and a narrower relayout keeps the reader on the
 * page holding the same text offset. The two fields collect the page positions and touch event
 * names that the listeners record.
 */
package com.zenvivo.fininfo.book.widget.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.book.data.query.BookQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookPageControllerTest {

    private final List<Integer> pageChanges = new ArrayList<>();
    private final List<String> touches = new ArrayList<>();

    @Test
    public void pagesATextTurnsOnASwipeReportsTheEndAndKeepsThePositionOnRelayout() {
        PageView view = new PageView(RuntimeEnvironment.getApplication());
        BookPageController controller = (BookPageController) view.attachQuery(new BookQuery());
        controller.setPageEventListener(new Listener());
        view.setTouchListener(new Touches());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            text.append("第").append(i).append("段：书页按视图的宽和高切成行，每一页只放得下几行字。\n");
        }
        PageChapter chapter = new PageChapter();
        chapter.setContent(text.toString());
        chapter.setChapterPos(1);
        controller.addChapter(chapter);
        controller.buildPages();
        Paint paint = new Paint();
        // Uses the page view's own text-size dimension, so these measurements match the way the
        // view breaks lines.
        paint.setTextSize(view.getResources().getDimension(R.dimen.page_text_size));
        // The width is the measured length of a twenty-character line, so each page line fits
        // about that many characters.
        int width = (int) paint.measureText("每行放得下二十个字，段落要折成好几行才行");
        // One page holding every line gives the line count; a third of it per page gives three pages.
        view.layout(0, 0, width, 100000);
        int lines = controller.getChapters().get(0).lines.size();
        // Rounds up, e.g. 40 lines gives 14 per page and pages of 14, 14 and 12 lines.
        int perPage = (lines + 2) / 3;
        // The extra pixel keeps perPage whole lines fitting after the height is cut down to an
        // int.
        view.layout(0, 0, width, (int) (view.lineHeight() * perPage) + 1);

        assertEquals(3, controller.getChapters().size());
        StringBuilder joined = new StringBuilder();
        for (Chapter page : controller.getChapters()) {
            assertTrue(page.lines.size() <= perPage);
            assertEquals(page.lines.size(), page.visibleCount);
            for (String line : page.lines) {
                // Newlines are stripped before measuring because the lines keep them, which is
                // also why joining all pages must give back the text exactly.
                assertTrue(paint.measureText(line.replace("\n", "")) <= width);
                joined.append(line);
            }
        }
        assertEquals(text.toString(), joined.toString());

        // Swiping from 90% to 10% of the width turns forward: the first swipe reaches page 1, the
        // second the last page, where no next chapter remains, and the third adds the end event
        // instead of turning.
        swipe(view, width * 0.9f, width * 0.1f);
        assertEquals(Integer.valueOf(1), pageChanges.get(pageChanges.size() - 1));
        swipe(view, width * 0.9f, width * 0.1f);
        assertNull(controller.getNextChapter());
        swipe(view, width * 0.9f, width * 0.1f);
        assertEquals("down move up down move up down move up end", String.join(" ", touches));

        // The characters before the last page give the offset of its first character; after
        // halving the width, the page reported last must span that offset, with its start found by
        // summing the lengths of all earlier pages.
        int offset = text.length() - String.join("", controller.getChapters().get(2).lines).length();
        view.layout(0, 0, width / 2, view.getHeight());
        int page = pageChanges.get(pageChanges.size() - 1);
        int start = 0;
        for (int i = 0; i < page; i++) {
            start += String.join("", controller.getChapters().get(i).lines).length();
        }
        int end = start + String.join("", controller.getChapters().get(page).lines).length();
        assertTrue(start <= offset && offset < end);
    }

    /**
     * Sends down, move and up at the same y, 50 ms apart, as one gesture.
     */
    private static void swipe(PageView view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private class Listener implements PageLoader.PageEventListener {
        @Override
        public void onPageLoaded(int pos) {
        }

        @Override
        public void onPagesLoaded(List<PageChapter> chapters) {
        }

        @Override
        public void onPageCountChanged(int count) {
        }

        @Override
        public void onPageChange(int pos) {
            pageChanges.add(pos);
        }
    }

    private class Touches implements PageView.TouchListener {
        @Override
        public boolean onTouchDown() {
            touches.add("down");
            return true;
        }

        @Override
        public void onTouchMove() {
            touches.add("move");
        }

        @Override
        public void onTouchUp() {
            touches.add("up");
        }

        @Override
        public void onLastPageReached() {
            touches.add("end");
        }

        @Override
        public void cancel() {
            touches.add("cancel");
        }
    }
}
