/*
 * Reads and writes BookInfo rows through the shared Room database. insert binds a BookInfo's five
 * fields to a prepared INSERT OR REPLACE inside a transaction. getBookInfo binds a book id to a
 * pooled query and maps the first cursor row back into a BookInfo.
 */
package com.zenvivo.fininfo.model.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvivo.fininfo.model.entities.BookInfo;

@SuppressWarnings("unchecked")
public class BookInfoDaoImpl implements BookInfoDao {
  /**
   * Database passed in by its owner; every statement and transaction in this class goes through
   * it.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertAdapter;

  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  private final EntityDeletionOrUpdateAdapter updateAdapter;

  private final SharedSQLiteStatement clearStatement;

  public BookInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    // Compiles the INSERT OR REPLACE once and reuses it. Binding is 1-based and follows the column
    // order in the SQL.
    this.insertAdapter = new EntityInsertionAdapter<BookInfo>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BookInfo`(`bookId`,`bookName`,`readMode`,`chapterPosition`,`pagePosition`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookInfo value) {
        stmt.bindLong(1, value.getBookId());
        // A null name is bound as SQL NULL, which the nullable bookName column accepts; the int
        // fields need no such check.
        if (value.getBookName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBookName());
        }
        stmt.bindLong(3, value.getReadMode());
        stmt.bindLong(4, value.getChapterPosition());
        stmt.bindLong(5, value.getPagePosition());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<BookInfo>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `BookInfo` WHERE `bookId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookInfo value) {
        stmt.bindLong(1, value.getBookId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BookInfo>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `BookInfo` SET `bookId` = ?,`bookName` = ?,`readMode` = ?,`chapterPosition` = ?,`pagePosition` = ? WHERE `bookId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookInfo value) {
        stmt.bindLong(1, value.getBookId());
        if (value.getBookName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBookName());
        }
        stmt.bindLong(3, value.getReadMode());
        stmt.bindLong(4, value.getChapterPosition());
        stmt.bindLong(5, value.getPagePosition());
        stmt.bindLong(6, value.getBookId());
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BookInfo";
        return _query;
      }
    };
  }

  @Override
  public void insert(BookInfo bookInfo) {
    // The transaction makes the write atomic: if the insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back. Because bookId is the primary key,
    // inserting book 3 when a row for book 3 already exists replaces that row instead of failing.
    database.beginTransaction();
    try {
      insertAdapter.insert(bookInfo);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public BookInfo getBookInfo(int bookId) {
    final String _sql = "SELECT * FROM BookInfo WHERE bookId=?";
    // Borrows a pooled query sized for one argument. It must be released after the cursor is
    // closed, which the finally block does even when mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    final Cursor _cursor = database.query(_statement);
    try {
      // Column indexes are looked up by name before checking for a row, so a table missing any of
      // these columns throws IllegalArgumentException even when the result is empty.
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("bookId");
      final int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("bookName");
      final int _cursorIndexOfReadMode = _cursor.getColumnIndexOrThrow("readMode");
      final int _cursorIndexOfChapterPosition = _cursor.getColumnIndexOrThrow("chapterPosition");
      final int _cursorIndexOfPagePosition = _cursor.getColumnIndexOrThrow("pagePosition");
      final BookInfo _result;
      // bookId is the primary key, so at most one row matches. When none does, the method returns
      // null rather than an empty BookInfo.
      if(_cursor.moveToFirst()) {
        _result = new BookInfo();
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        _result.setBookId(_tmpBookId);
        final String _tmpBookName;
        // getString yields null for a NULL bookName, so a stored null comes back as null.
        _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _result.setBookName(_tmpBookName);
        final int _tmpReadMode;
        _tmpReadMode = _cursor.getInt(_cursorIndexOfReadMode);
        _result.setReadMode(_tmpReadMode);
        final int _tmpChapterPosition;
        _tmpChapterPosition = _cursor.getInt(_cursorIndexOfChapterPosition);
        _result.setChapterPosition(_tmpChapterPosition);
        final int _tmpPagePosition;
        _tmpPagePosition = _cursor.getInt(_cursorIndexOfPagePosition);
        _result.setPagePosition(_tmpPagePosition);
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
