// Stand-in for Room's RoomDatabase (Room's internals are not served): its lock, its open helper
// and queries, handed on to android.database.sqlite.
package room;

import android.database.Cursor;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import query.SqlQuery;
import sqlite.SqliteOpenHelper;

public class RoomDatabase {
    public final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final SqliteOpenHelper openHelper;

    public RoomDatabase(SqliteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    public SqliteOpenHelper getOpenHelper() {
        return openHelper;
    }

    public Cursor query(SqlQuery query) {
        // No arguments are bound here, unlike Room's query, which binds them from the query.
        return openHelper.getWritableDatabase().db.rawQuery(query.sql, null);
    }
}
