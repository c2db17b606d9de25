/*
 * Implements the abstract database by building the SQLite open helper whose delegate creates,
 * drops and checks the three tables, listing those tables for change tracking, emptying them in
 * one transaction and handing out one DAO of each kind. Room's open helper calls createAllTables
 * on a fresh file, validateMigration after an upgrade and onOpen on every open. The SQL in
 * createAllTables and the expected TableInfo in validateMigration must therefore describe the same
 * columns. Each DAO receives this database and routes its queries and transactions through it.
 */
package com.zenvivo.fininfo.model.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.zenvivo.fininfo.model.db.dao.BookInfoDao;
import com.zenvivo.fininfo.model.db.dao.BookInfoDaoImpl;
import com.zenvivo.fininfo.model.db.dao.ChapterInfoDao;
import com.zenvivo.fininfo.model.db.dao.ChapterInfoDaoImpl;
import com.zenvivo.fininfo.model.db.dao.MemorandumInfoDao;
import com.zenvivo.fininfo.model.db.dao.MemorandumInfoDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {

  /**
   * Lazily created DAO, cached for the life of this database. It is volatile so that a thread that
   * sees it non-null also sees it fully built.
   */
  private volatile BookInfoDao _bookInfoDao;

  private volatile ChapterInfoDao _chapterInfoDao;

  private volatile MemorandumInfoDao _memorandumInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 is the schema version the helper compares with the file's stored version to choose
    // between create, upgrade or plain open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // bookId is the sole primary key, so there is one row per book, and an INSERT OR REPLACE
        // with an existing bookId overwrites that row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BookInfo` (`bookId` INTEGER NOT NULL, `bookName` TEXT, `readMode` INTEGER NOT NULL, `chapterPosition` INTEGER NOT NULL, `pagePosition` INTEGER NOT NULL, PRIMARY KEY(`bookId`))");
        // ChapterInfo is also keyed only by bookId, so it holds at most one chapter row per book.
        // For example, writing chapterPos 3 and then 5 for book 7 through INSERT OR REPLACE leaves
        // only the row with 5.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChapterInfo` (`bookId` INTEGER NOT NULL, `content` TEXT, `title` TEXT, `chapterPos` INTEGER NOT NULL, PRIMARY KEY(`bookId`))");
        // id is a nullable INTEGER primary key, which SQLite treats as the rowid, so a row
        // inserted with a null id gets a freshly assigned id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MemorandumInfo` (`id` INTEGER, `memId` TEXT, `name` TEXT, `content` TEXT, `memoPath` TEXT, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must equal the first hash string passed to RoomOpenHelper below, or
        // opening an existing file fails Room's identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"939346dd30f6999654b1bb639f14cef8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when a destructive fallback rebuilds the schema, so every row in the three tables
        // is lost.
        _db.execSQL("DROP TABLE IF EXISTS `BookInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `ChapterInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `MemorandumInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks registered on the builder run here only after a brand-new file has had its
        // tables created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened handle and sets up the invalidation tracker before user callbacks run,
        // so those callbacks see a database already wired for change tracking.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what is on disk after
        // migrations ran. The first table that differs throws IllegalStateException and aborts
        // opening. TableInfo.Column takes the name, type, not-null flag and primary key position:
        // bookId is INTEGER, not null, position 1, while bookName is nullable and outside the key
        // (0).
        final HashMap<String, TableInfo.Column> _columnsBookInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsBookInfo.put("bookId", new TableInfo.Column("bookId", "INTEGER", true, 1));
        _columnsBookInfo.put("bookName", new TableInfo.Column("bookName", "TEXT", false, 0));
        _columnsBookInfo.put("readMode", new TableInfo.Column("readMode", "INTEGER", true, 0));
        _columnsBookInfo.put("chapterPosition", new TableInfo.Column("chapterPosition", "INTEGER", true, 0));
        _columnsBookInfo.put("pagePosition", new TableInfo.Column("pagePosition", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookInfo = new TableInfo("BookInfo", _columnsBookInfo, _foreignKeysBookInfo, _indicesBookInfo);
        final TableInfo _existingBookInfo = TableInfo.read(_db, "BookInfo");
        if (! _infoBookInfo.equals(_existingBookInfo)) {
          throw new IllegalStateException("Migration didn't properly handle BookInfo(com.zenvivo.fininfo.model.entities.BookInfo).\n"
                  + " Expected:\n" + _infoBookInfo + "\n"
                  + " Found:\n" + _existingBookInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsChapterInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsChapterInfo.put("bookId", new TableInfo.Column("bookId", "INTEGER", true, 1));
        _columnsChapterInfo.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsChapterInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsChapterInfo.put("chapterPos", new TableInfo.Column("chapterPos", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChapterInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChapterInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChapterInfo = new TableInfo("ChapterInfo", _columnsChapterInfo, _foreignKeysChapterInfo, _indicesChapterInfo);
        final TableInfo _existingChapterInfo = TableInfo.read(_db, "ChapterInfo");
        if (! _infoChapterInfo.equals(_existingChapterInfo)) {
          throw new IllegalStateException("Migration didn't properly handle ChapterInfo(com.zenvivo.fininfo.model.entities.ChapterInfo).\n"
                  + " Expected:\n" + _infoChapterInfo + "\n"
                  + " Found:\n" + _existingChapterInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsMemorandumInfo = new HashMap<String, TableInfo.Column>(6);
        // Unlike the other two keys, id is not marked not-null, matching the nullable INTEGER
        // column in createAllTables.
        _columnsMemorandumInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsMemorandumInfo.put("memId", new TableInfo.Column("memId", "TEXT", false, 0));
        _columnsMemorandumInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMemorandumInfo.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsMemorandumInfo.put("memoPath", new TableInfo.Column("memoPath", "TEXT", false, 0));
        _columnsMemorandumInfo.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemorandumInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemorandumInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemorandumInfo = new TableInfo("MemorandumInfo", _columnsMemorandumInfo, _foreignKeysMemorandumInfo, _indicesMemorandumInfo);
        final TableInfo _existingMemorandumInfo = TableInfo.read(_db, "MemorandumInfo");
        if (! _infoMemorandumInfo.equals(_existingMemorandumInfo)) {
          throw new IllegalStateException("Migration didn't properly handle MemorandumInfo(com.zenvivo.fininfo.model.entities.MemorandumInfo).\n"
                  + " Expected:\n" + _infoMemorandumInfo + "\n"
                  + " Found:\n" + _existingMemorandumInfo);
        }
      }
    }, "939346dd30f6999654b1bb639f14cef8", "418b10d39bf47f9486230b5b74a60620");
    // The helper gets the configured file name and the RoomOpenHelper callback, while the factory
    // from the builder supplies the concrete SQLite implementation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names the tables the tracker watches. A new table must be added here as well as to the
    // create, drop, validate and clear steps, or the tracker will not know about it.
    return new InvalidationTracker(this, "BookInfo","ChapterInfo","MemorandumInfo");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three DELETEs share one transaction, so if any of them throws, endTransaction runs
      // without the success mark and every table keeps its rows.
      super.beginTransaction();
      // The order of the deletes does not matter because no table declares a foreign key.
      _db.execSQL("DELETE FROM `BookInfo`");
      _db.execSQL("DELETE FROM `ChapterInfo`");
      _db.execSQL("DELETE FROM `MemorandumInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BookInfoDao getBookInfoDao() {
    // Lock-free fast path once the DAO exists. The check inside the lock stops two threads from
    // each building one, so each DAO type is created at most once per database.
    if (_bookInfoDao != null) {
      return _bookInfoDao;
    } else {
      synchronized(this) {
        if(_bookInfoDao == null) {
          _bookInfoDao = new BookInfoDaoImpl(this);
        }
        return _bookInfoDao;
      }
    }
  }

  @Override
  public ChapterInfoDao getChapterInfoDao() {
    if (_chapterInfoDao != null) {
      return _chapterInfoDao;
    } else {
      synchronized(this) {
        if(_chapterInfoDao == null) {
          _chapterInfoDao = new ChapterInfoDaoImpl(this);
        }
        return _chapterInfoDao;
      }
    }
  }

  @Override
  public MemorandumInfoDao getMemorandumInfoDao() {
    if (_memorandumInfoDao != null) {
      return _memorandumInfoDao;
    } else {
      synchronized(this) {
        if(_memorandumInfoDao == null) {
          _memorandumInfoDao = new MemorandumInfoDaoImpl(this);
        }
        return _memorandumInfoDao;
      }
    }
  }
}
