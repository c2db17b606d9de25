/*
 * Supplies one lazily built Room database for the app's book, chapter and memorandum tables, from
 * which callers obtain the DAOs.
 */
package com.zenvivo.fininfo.model.db;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.zenvivo.fininfo.model.db.dao.BookInfoDao;
import com.zenvivo.fininfo.model.db.dao.ChapterInfoDao;
import com.zenvivo.fininfo.model.db.dao.MemorandumInfoDao;

public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    /**
     * Double-checked locking on the volatile field: later calls skip the lock, and the inner check
     * stops two racing threads from each building a database. Only the first caller's context
     * matters, and only its application context is kept.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // A schema version change with no registered migration wipes and recreates the
                    // tables instead of failing.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "xiaoxiang")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract BookInfoDao getBookInfoDao();

    public abstract ChapterInfoDao getChapterInfoDao();

    public abstract MemorandumInfoDao getMemorandumInfoDao();
}
