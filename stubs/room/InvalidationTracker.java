// Stand-in for Room's InvalidationTracker (Room's internals are not served): the state that
// app.kiosk.TaskRunnable type 3 refreshes, with the table modification log that it reads.
package room;

import android.database.sqlite.SQLiteDatabase;

import androidx.arch.core.internal.SafeIterableMap;

import java.util.concurrent.atomic.AtomicBoolean;

import sqlite.SqliteStatement;

public final class InvalidationTracker {
    public final RoomDatabase database;
    public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    public final SafeIterableMap<Object, ObserverWrapper> observerMap = new SafeIterableMap<>();
    public SqliteStatement cleanupStatement;

    public InvalidationTracker(RoomDatabase database) {
        this.database = database;
    }

    /** Creates the modification log and its cleanup statement once; false while the database is closed. */
    public boolean ensureInitialization() {
        SQLiteDatabase db = database.getOpenHelper().getWritableDatabase().db;
        if (!db.isOpen()) {
            return false;
        }
        // The log is created here on first call, while Room sets it up when the database opens and
        // returns false if that has not happened.
        if (cleanupStatement == null) {
            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log"
                    + " (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)");
            cleanupStatement = new SqliteStatement(db.compileStatement(
                    "UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1"));
        }
        return true;
    }
}
