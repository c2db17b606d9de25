/*
 * Reads and writes ChapterInfo rows through the shared Room database. insert binds a ChapterInfo
 * to a prepared INSERT OR REPLACE inside a transaction, and getChapterInfo maps the row for a book
 * id back into a ChapterInfo. The table is keyed by bookId alone, so these methods store and fetch
 * a single chapter record per book: the last one inserted.
 */
package com.zenvivo.fininfo.model.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvivo.fininfo.model.entities.ChapterInfo;

@SuppressWarnings("unchecked")
public class ChapterInfoDaoImpl implements ChapterInfoDao {
  /**
   * Shared database handle used for every statement and transaction in this class.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertAdapter;

  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  private final EntityDeletionOrUpdateAdapter updateAdapter;

  private final SharedSQLiteStatement clearStatement;

  public ChapterInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    // Parameters 1 to 4 follow the column list in the SQL. Content and title are bound as NULL
    // when absent, since both TEXT columns are nullable.
    this.insertAdapter = new EntityInsertionAdapter<ChapterInfo>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ChapterInfo`(`bookId`,`content`,`title`,`chapterPos`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChapterInfo value) {
        stmt.bindLong(1, value.getBookId());
        if (value.getContent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContent());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        // chapterPos is a plain int and is never bound as NULL, matching its NOT NULL column.
        stmt.bindLong(4, value.getChapterPos());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ChapterInfo>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ChapterInfo` WHERE `bookId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChapterInfo value) {
        stmt.bindLong(1, value.getBookId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChapterInfo>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ChapterInfo` SET `bookId` = ?,`content` = ?,`title` = ?,`chapterPos` = ? WHERE `bookId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChapterInfo value) {
        stmt.bindLong(1, value.getBookId());
        if (value.getContent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContent());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        stmt.bindLong(4, value.getChapterPos());
        stmt.bindLong(5, value.getBookId());
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ChapterInfo";
        return _query;
      }
    };
  }

  @Override
  public void insert(ChapterInfo chapterInfo) {
    // Atomic single-row write: if the insert throws, the transaction stays unmarked and
    // endTransaction rolls it back. Saving chapterPos 2 and later chapterPos 5 for book 9 leaves
    // one row, with chapterPos 5.
    database.beginTransaction();
    try {
      insertAdapter.insert(chapterInfo);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public ChapterInfo getChapterInfo(int bookId) {
    final String _sql = "SELECT * FROM ChapterInfo WHERE bookId=?";
    // Pooled one-argument query. The finally block closes the cursor and then returns the query to
    // the pool on every path.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    final Cursor _cursor = database.query(_statement);
    try {
      // Indexes are resolved by name up front, so a missing column throws even when no row
      // matches.
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("bookId");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfChapterPos = _cursor.getColumnIndexOrThrow("chapterPos");
      final ChapterInfo _result;
      // If no row exists for the book, the method returns null. Otherwise the single matching row
      // is copied field by field, and a NULL content or title arrives as a null string.
      if(_cursor.moveToFirst()) {
        _result = new ChapterInfo();
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        _result.setBookId(_tmpBookId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _result.setContent(_tmpContent);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final int _tmpChapterPos;
        _tmpChapterPos = _cursor.getInt(_cursorIndexOfChapterPos);
        _result.setChapterPos(_tmpChapterPos);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
