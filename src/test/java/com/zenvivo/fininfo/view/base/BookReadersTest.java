/*
 * Robolectric tests cover which reader each kind of shelf item opens, how the chapter reader of a
 * server book reads aloud and saves its position, and the memo reader and its link back to the
 * editor. They reuse WebReadingTest's login, speaker, started and waitUntil helpers, together with
 * BookshelfTest.grid, which finds a tab's grid by type id. grids waits until the shelf grids are
 * filled. open then lays out a grid, clicks an item and returns the start intent that the click
 * queued.
 */
package com.zenvivo.fininfo.view.base;

import static com.zenvivo.fininfo.view.BookshelfTest.grid;
import static com.zenvivo.fininfo.view.WebReadingTest.login;
import static com.zenvivo.fininfo.view.WebReadingTest.speaker;
import static com.zenvivo.fininfo.view.WebReadingTest.started;
import static com.zenvivo.fininfo.view.WebReadingTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.book.widget.page.Chapter;
import com.zenvivo.fininfo.memorandum.MemorandumActivity;
import com.zenvivo.fininfo.memorandum.MemorandumBookContentActivity;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.ListenBookChapter;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.view.BookContentActivity;
import com.zenvivo.fininfo.view.BookWebViewActivity;
import com.zenvivo.fininfo.view.TabMainActivity;
import com.zenvivo.fininfo.view.WebBookContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.backend.BackendServer;

/** A shelf item opens its reader; the chapter reader of a server book; the memo reader. */
@RunWith(RobolectricTestRunner.class)
public class BookReadersTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    private static String text(Chapter page) {
        // The page lines are joined with no separator, so the result matches chapter content that
        // has no line breaks.
        return String.join("", page.lines);
    }

    /** The book grids of the book tab, by type id, once each has its items. */
    private static Map<Integer, RecyclerView> grids(Activity main, int shelfItems) throws Exception {
        TabMainActivity tabs = (TabMainActivity) main;
        // Waits until grid 3 exists, grid 1 has exactly shelfItems items and grid 2 has at least
        // one.
        waitUntil(() -> grid(tabs, 3) != null && grid(tabs, 1) != null && grid(tabs, 1).getAdapter().getItemCount() == shelfItems
                && grid(tabs, 2) != null && grid(tabs, 2).getAdapter().getItemCount() > 0);
        Map<Integer, RecyclerView> grids = new HashMap<>();
        for (int typeId = 1; typeId <= 3; typeId++) {
            grids.put(typeId, grid(tabs, typeId));
        }
        return grids;
    }

    private static Intent open(RecyclerView grid, int position) {
        // Measuring and laying out the grid creates the view holder at the position, which would
        // otherwise be null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 3000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // This consumes the queued intent, so every open call sees only its own start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachKindOfShelfItemOpensItsReader() throws Exception {
        String userId = login();
        // The server returns the new book's id as a string.
        int bookId = Integer.parseInt(ApiFactory.getAppApi().addWebSourceBook("春天", "http://speech.example:6080/info/page/spring.html",
                null, userId, "android_book.jpg").execute().body().getData());
        ApiFactory.getAppApi().addMemorandum(userId, "日记", "今天下雨了。").execute();
        Activity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        // Grid 1 must reach three items once the memo and the web book are on the shelf.
        Map<Integer, RecyclerView> grids = grids(main, 3);

        Intent memo = open(grids.get(1), 0);
        assertEquals(MemorandumBookContentActivity.class.getName(), memo.getComponent().getClassName());
        assertEquals("今天下雨了。", memo.getStringExtra("BOOK_CONTENT"));
        Intent web = open(grids.get(1), 1);
        assertEquals(BookWebViewActivity.class.getName(), web.getComponent().getClassName());
        // A web book with no local record opens the web page screen with its id.
        assertEquals(bookId, web.getIntExtra("bookId", 0));
        BookInfo read = new BookInfo();
        read.setBookId(bookId);
        read.setReadMode(BookInfo.READ_MODE_BOOK);
        // A local record with the book read mode makes the same item open the paged web reader
        // instead.
        AppDatabase.getInstance(main).getBookInfoDao().insert(read);
        Intent paged = open(grids.get(1), 1);
        assertEquals(WebBookContentActivity.class.getName(), paged.getComponent().getClassName());
        assertEquals(bookId, paged.getIntExtra("BOOK_ID", 0));
        Intent chapters = open(grids.get(2), 0);
        assertEquals(BookContentActivity.class.getName(), chapters.getComponent().getClassName());
        // The first item of grid 2 is book 1001, which opens the chapter reader.
        assertEquals(1001, chapters.getIntExtra("BOOK_ID", 0));

        // The notebook's reader leads to its editor.
        Activity reader = Robolectric.buildActivity(MemorandumBookContentActivity.class, memo).setup().get();
        reader.findViewById(R.id.jump_to_memorandum).performClick();
        Intent editor = shadowOf(reader).getNextStartedActivity();
        assertEquals(MemorandumActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is started for the same memo id, and the reader finishes.
        assertEquals(memo.getStringExtra("MEMID"), editor.getStringExtra("MEMID"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void serverBookShowsItsChapterReadsOnAndSavesThePosition() throws Exception {
        String userId = login();
        int[] plays = speaker();
        // The first chapter is fetched straight from the server so its title and content can be
        // compared with what the reader shows.
        ListenBookChapter first = ApiFactory.getAppApi().getBookChapter(1001, 1).execute().body().getData().getListenBookChapter();
        BookContentActivity.launch(Robolectric.setupActivity(Activity.class), 1001, "小象过河");
        // the page has its size before the first chapter comes, as on a phone
        ActivityController<BookContentActivity> screen = Robolectric.buildActivity(BookContentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        BookContentActivity reader = screen.get();
        reader.findViewById(R.id.pageView).layout(0, 0, 320, 480);
        screen.start().postCreate(null).resume().visible();
        waitUntil(() -> reader.chapterManager.getChapters().size() > 0);
        assertEquals("小象过河", ((TextView) reader.findViewById(R.id.tvToolbarTitle)).getText().toString());
        assertEquals(first.getTitle(), reader.chapterManager.getChapters().get(0).title);
        assertEquals(first.getContent(), text(reader.chapterManager.getChapters().get(0)));
        // The whole first chapter fits on one page.
        assertEquals("1/1", ((TextView) reader.findViewById(R.id.tvPagePercent)).getText().toString());

        reader.findViewById(R.id.imvPlay).performClick();
        // The first chapter is read, then the one fetched ahead, and reading ends with the book.
        waitUntil(() -> reader.chapterManager.getChapterPos() == 2 && !reader.playing && !reader.loading);
        assertTrue(plays[0] > 2);
        // a tap past the book's last page says so, and does not show the last chapter again
        View page = reader.findViewById(R.id.pageView);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A tap near the right edge at the top asks for the next page, which does not exist
            // past the last chapter.
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, page.getWidth() - 1, 1, 0));
        }
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());

        screen.pause().stop();
        // Pausing and stopping the screen saves chapter position 2 locally.
        assertEquals(2, AppDatabase.getInstance(reader).getBookInfoDao().getBookInfo(1001).getChapterPosition());
        // The server copy is updated later, so the list is polled until book 1001 shows chapter
        // and read position 2.
        waitUntil(() -> {
            try {
                for (BookInfo book : ApiFactory.getAppApi().getBookList(userId, 2).execute().body().getData()) {
                    if (book.getBookId() == 1001) {
                        return book.getChapterPosition() == 2 && book.getReadPosition() == 2;
                    }
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so network errors are rethrown as an
                // assertion failure.
                throw new AssertionError(e);
            }
            return false;
        });
    }

    @Test
    public void memoReaderShowsTheEditorsTextAndGoesBackToIt() throws Exception {
        Activity editor = Robolectric.buildActivity(MemorandumActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.memorandum_title)).setText("日记");
        ((EditText) editor.findViewById(R.id.memorandum_content)).setText("今天下雨了。");
        // The reader is started from the editor's current fields, with no save to the server.
        editor.findViewById(R.id.jump_to_read).performClick();
        MemorandumBookContentActivity reader = started(MemorandumBookContentActivity.class).get();
        waitUntil(() -> reader.chapterManager.getChapters().size() > 0);
        assertEquals("日记", ((TextView) reader.findViewById(R.id.tvToolbarTitle)).getText().toString());
        assertEquals("今天下雨了。", text(reader.chapterManager.getChapters().get(0)));
        assertEquals("1/1", ((TextView) reader.findViewById(R.id.tvPagePercent)).getText().toString());

        reader.findViewById(R.id.jump_to_memorandum).performClick();
        assertTrue(reader.isFinishing());
        // Going back to the editor only finishes the reader and starts no new activity.
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
    }
}
