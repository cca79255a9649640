// Stand-in for Room's SQLite open helper (Room's internals are not served): it hands out the one
// database it was given.
package sqlite;

public final class SqliteOpenHelper {
    private final SqliteDatabase database;

    public SqliteOpenHelper(SqliteDatabase database) {
        this.database = database;
    }

    /**
     * This returns the given database, while a real open helper opens or creates it first.
     */
    public SqliteDatabase getWritableDatabase() {
        return database;
    }
}
