// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils.db.sqlite;

/** An SQL statement with its bind arguments. */
public class SqlInfo {
    private final String sql;
    private final Object[] bindArgs;

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getBindArgs() {
        return bindArgs;
    }
}
