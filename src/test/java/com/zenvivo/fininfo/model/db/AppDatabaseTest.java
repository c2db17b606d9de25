/*
 * Checks that the app's Room-style database keeps books, chapters and memorandum drafts. It writes
 * each entity through its DAO, reads it back by key and compares fields. It also checks that a
 * second insert of the same chapter leaves the newer content and that deleteAll leaves no draft
 * behind.
 */
package com.zenvivo.fininfo.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.ChapterInfo;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void booksChaptersAndNotebooksAreStoredAndReadBack() {
        // getInstance is handed the Robolectric application, so the test uses the same database
        // instance the app code would get.
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());

        BookInfo book = new BookInfo();
        book.setBookId(7);
        book.setBookName("网页书");
        book.setChapterPosition(3);
        db.getBookInfoDao().insert(book);
        BookInfo storedBook = db.getBookInfoDao().getBookInfo(7);
        assertEquals("网页书", storedBook.getBookName());
        assertEquals(3, storedBook.getChapterPosition());

        ChapterInfo chapter = new ChapterInfo();
        chapter.setBookId(7);
        chapter.setTitle("第一章");
        chapter.setContent("正文");
        chapter.setChapterPos(1);
        db.getChapterInfoDao().insert(chapter);
        // The same object is inserted again after its content changes. The assertion below needs
        // the lookup by book id 7 to return the later content, so the second insert must not fail
        // on the existing row.
        chapter.setContent("改过的正文");
        db.getChapterInfoDao().insert(chapter);
        assertEquals("改过的正文", db.getChapterInfoDao().getChapterInfo(7).getContent());

        MemorandumInfo draft = new MemorandumInfo();
        draft.setId(MemorandumInfo.DEFAULT_ID);
        draft.setName("标题");
        draft.setContent("内容");
        draft.setMemId("12");
        db.getMemorandumInfoDao().insert(draft);
        MemorandumInfo storedDraft = db.getMemorandumInfoDao().getMemorandumInfo(MemorandumInfo.DEFAULT_ID);
        // The title was set with setName but is read with getBookName, so both accessors must
        // reach the same stored column.
        assertEquals("标题", storedDraft.getBookName());
        assertEquals("12", storedDraft.getMemId());

        db.getMemorandumInfoDao().deleteAll();
        // After deleteAll, a lookup of the default id must give null rather than an empty entity.
        assertNull(db.getMemorandumInfoDao().getMemorandumInfo(MemorandumInfo.DEFAULT_ID));
    }
}
