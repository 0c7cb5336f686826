// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A query on one entity's table: WHERE conditions joined by AND, bound as parameters, and an order. */
public class Selector {
    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private String orderBy = "";

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        where.append(where.length() == 0 ? " WHERE " : " AND ")
                .append('"').append(columnName).append("\" ").append(op).append(" ?");
        args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy = " ORDER BY \"" + columnName + "\"" + (desc ? " DESC" : "");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The statement for the given table, with at most limit rows (no limit when below 1). */
    public String toSql(String table, int limit) {
        return "SELECT * FROM \"" + table + "\"" + where + orderBy + (limit > 0 ? " LIMIT " + limit : "");
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
