// Stand-in for Room's SQLite database wrapper (Room's internals are not served); hands on to
// android.database.sqlite.SQLiteDatabase.
package sqlite;

import android.database.sqlite.SQLiteDatabase;

public final class SqliteDatabase {
    public final SQLiteDatabase db;

    public SqliteDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public void beginTransactionNonExclusive() {
        db.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }
}
