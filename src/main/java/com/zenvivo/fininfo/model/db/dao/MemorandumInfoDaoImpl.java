/*
 * Reads, writes and clears MemorandumInfo rows through the shared Room database. insert binds a
 * memorandum, including a possibly null id, to a prepared INSERT OR REPLACE inside a transaction.
 * deleteAll runs a reusable DELETE over the whole table in its own transaction, and
 * getMemorandumInfo maps the row with a given id back into an object. The boolean isSelected is
 * written as 0 or 1 and read back as true for any non-zero value.
 */
package com.zenvivo.fininfo.model.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvivo.fininfo.model.entities.MemorandumInfo;

@SuppressWarnings("unchecked")
public class MemorandumInfoDaoImpl implements MemorandumInfoDao {
    /**
     * Shared database handle; each write in this class opens and closes its own transaction on it.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertAdapter;

    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement clearStatement;

    public MemorandumInfoDaoImpl(RoomDatabase database) {
        this.database = database;
        // Every nullable field, id included, is bound as SQL NULL when absent, so the six
        // parameters always line up with the six columns.
        this.insertAdapter = new EntityInsertionAdapter<MemorandumInfo>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `MemorandumInfo`(`id`,`memId`,`name`,`content`,`memoPath`,`isSelected`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MemorandumInfo value) {
                // A null id bound to the INTEGER primary key makes SQLite assign a new row id. A
                // non-null id replaces any existing row with that id, so inserting id 5 twice
                // leaves one row.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    // bindLong takes a long, so the Integer id is unboxed and widened here.
                    stmt.bindLong(1, value.getId());
                }
                if (value.getMemId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMemId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getContent() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getContent());
                }
                if (value.getMemoPath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getMemoPath());
                }
                final int _tmp;
                // The boolean has no SQL type of its own here, so true is written as 1 and false
                // as 0.
                _tmp = value.isSelected() ? 1 : 0;
                stmt.bindLong(6, _tmp);
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<MemorandumInfo>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MemorandumInfo` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MemorandumInfo value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<MemorandumInfo>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `MemorandumInfo` SET `id` = ?,`memId` = ?,`name` = ?,`content` = ?,`memoPath` = ?,`isSelected` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MemorandumInfo value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getMemId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMemId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getContent() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getContent());
                }
                if (value.getMemoPath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getMemoPath());
                }
                stmt.bindLong(6, value.isSelected() ? 1 : 0);
                if (value.getId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getId());
                }
            }
        };
        // A DELETE with no WHERE clause, compiled once and reused by deleteAll.
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM MemorandumInfo";
                return _query;
            }
        };
    }

    @Override
    public void insert(MemorandumInfo memorandumInfo) {
        database.beginTransaction();
        try {
            insertAdapter.insert(memorandumInfo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Acquires the shared compiled statement before the transaction. It is released in the
        // finally block after the transaction ends, so it is returned on success and on failure
        // alike.
        final SupportSQLiteStatement stmt = clearStatement.acquire();
        database.beginTransaction();
        try {
            // Removes every memorandum row. If this throws, the transaction is not marked
            // successful and the table is left unchanged.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearStatement.release(stmt);
        }
    }

    @Override
    public MemorandumInfo getMemorandumInfo(int id) {
        final String _sql = "SELECT * FROM MemorandumInfo WHERE id=?";
        // Pooled one-argument query, released only after the cursor is closed in the finally
        // block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = database.query(_statement);
        try {
            // Indexes are resolved by name before moving to a row, so a missing column throws
            // IllegalArgumentException even when no memorandum matches.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMemId = _cursor.getColumnIndexOrThrow("memId");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
            final int _cursorIndexOfMemoPath = _cursor.getColumnIndexOrThrow("memoPath");
            final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("isSelected");
            final MemorandumInfo _result;
            // If no row has the given id, the method returns null instead of an empty object.
            if (_cursor.moveToFirst()) {
                _result = new MemorandumInfo();
                final Integer _tmpId;
                // getInt would turn a NULL id into 0, so isNull is checked first to keep the
                // Integer null.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpMemId;
                // Text columns need no null check because getString returns null for a NULL value.
                _tmpMemId = _cursor.getString(_cursorIndexOfMemId);
                _result.setMemId(_tmpMemId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpContent;
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
                _result.setContent(_tmpContent);
                final String _tmpMemoPath;
                _tmpMemoPath = _cursor.getString(_cursorIndexOfMemoPath);
                _result.setMemoPath(_tmpMemoPath);
                final boolean _tmpIsSelected;
                final int _tmp;
                // Any non-zero stored value counts as selected: 1 gives true and 0 gives false.
                _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
                _tmpIsSelected = _tmp != 0;
                _result.setSelected(_tmpIsSelected);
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
