// Stand-in for Room's SQLite query: the SQL text and how many arguments it binds.
package query;

/**
 * This holds only the SQL and a count, while Room's query also binds its arguments.
 */
public final class SqlQuery {
    public final String sql;
    public final int argCount;

    public SqlQuery(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }
}
