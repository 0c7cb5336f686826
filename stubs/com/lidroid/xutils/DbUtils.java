// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Unique;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Object store on SQLite: an entity's table is named after its class ('.' as '_'), with a column
 * for each field of a simple type; the key is the @Id field, else the field named id.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext();
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
        }
    }

    private final SQLiteDatabase database;
    private boolean allowTransaction;

    private DbUtils(DaoConfig config) {
        database = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
        int oldVersion = database.getVersion();
        if (oldVersion != config.dbVersion) {
            // When the stored version differs and no upgrade listener is set, this stub only
            // records the new version and keeps every table; xUtils's DbUtils drops all tables in
            // that case.
            if (oldVersion != 0 && config.dbUpgradeListener != null) {
                config.dbUpgradeListener.onUpgrade(this, oldVersion, config.dbVersion);
            }
            database.setVersion(config.dbVersion);
        }
    }

    public static DbUtils create(DaoConfig config) {
        // Each call opens the database and returns a new object, while xUtils's create hands back
        // one cached DbUtils per database name.
        return new DbUtils(config);
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    private static String tableName(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    /**
     * Only these types become columns. A field of any other type, such as java.util.Date or char,
     * is neither stored nor read back, whereas xUtils converts Date and char fields to columns.
     */
    private static String columnType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return t == byte[].class ? "BLOB" : null;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                        && columnType(f.getType()) != null) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static Field idField(Class<?> type) {
        Field named = null;
        for (Field f : columns(type)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
            if (named == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
                named = f;
            }
        }
        return named;
    }

    private static boolean isAutoIncrement(Field id) {
        Class<?> t = id.getType();
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    /** The key of an auto-increment entity, null while it has none. */
    private static Object idValue(Field id, Object entity) throws IllegalAccessException {
        Object v = id.get(entity);
        return isAutoIncrement(id) && v != null && ((Number) v).longValue() == 0 ? null : v;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        Field id = idField(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(entityType)).append("\" (");
        String sep = "";
        for (Field f : columns(entityType)) {
            sql.append(sep).append('"').append(f.getName()).append("\" ").append(columnType(f.getType()));
            if (f.equals(id)) {
                sql.append(isAutoIncrement(f) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            } else if (f.isAnnotationPresent(Unique.class)) {
                sql.append(" UNIQUE");
            }
            sep = ", ";
        }
        execNonQuery(sql.append(')').toString());
    }

    private ContentValues values(Object entity, boolean withId) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        Field id = idField(entity.getClass());
        for (Field f : columns(entity.getClass())) {
            if (f.equals(id) && !withId) {
                continue;
            }
            Object v = f.get(entity);
            if (v == null) {
                values.putNull(f.getName());
            } else if (v instanceof Boolean) {
                values.put(f.getName(), (Boolean) v ? 1 : 0);
            } else if (v instanceof byte[]) {
                values.put(f.getName(), (byte[]) v);
            } else {
                values.put(f.getName(), v.toString());
            }
        }
        return values;
    }

    private interface Write {
        void run() throws Exception;
    }

    private void write(Write w) throws DbException {
        if (allowTransaction) {
            database.beginTransaction();
        }
        try {
            w.run();
            if (allowTransaction) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            throw e instanceof DbException ? (DbException) e : new DbException(e);
        } finally {
            if (allowTransaction) {
                database.endTransaction();
            }
        }
    }

    /** Inserts the entity; an auto-increment key is set back on it. */
    public void save(final Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        write(new Write() {
            public void run() throws Exception {
                Field id = idField(entity.getClass());
                boolean auto = id != null && isAutoIncrement(id) && idValue(id, entity) == null;
                long rowId = database.insertOrThrow(tableName(entity.getClass()), null, values(entity, !auto));
                if (auto) {
                    // The new row id is written back into the key field, cast to int for an int
                    // key. xUtils's save leaves the entity's key as it was, and only its
                    // saveBindingId sets it.
                    id.set(entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
                }
            }
        });
    }

    /** Updates the row with the entity's key, or inserts it when it has none yet. */
    public void saveOrUpdate(final Object entity) throws DbException {
        final Field id = idField(entity.getClass());
        Object key;
        try {
            key = id == null ? null : idValue(id, entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        if (key == null) {
            save(entity);
            return;
        }
        createTableIfNotExist(entity.getClass());
        final String[] args = {String.valueOf(key)};
        write(new Write() {
            public void run() throws Exception {
                String table = tableName(entity.getClass());
                if (database.update(table, values(entity, true), "\"" + id.getName() + "\" = ?", args) == 0) {
                    database.insertOrThrow(table, null, values(entity, true));
                }
            }
        });
    }

    public void delete(Object entity) throws DbException {
        Field id = idField(entity.getClass());
        try {
            deleteById(entity.getClass(), id.get(entity));
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void deleteById(final Class<?> entityType, final Object idValue) throws DbException {
        if (!tableExists(entityType)) {
            return;
        }
        write(new Write() {
            public void run() {
                database.delete(tableName(entityType), "\"" + idField(entityType).getName() + "\" = ?",
                        new String[]{String.valueOf(idValue)});
            }
        });
    }

    private boolean tableExists(Class<?> entityType) throws DbException {
        Cursor c = execQuery(new SqlInfo("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                tableName(entityType)));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private <T> List<T> query(Selector selector, int limit) throws DbException {
        Class<?> type = selector.getEntityType();
        if (!tableExists(type)) {
            return null;
        }
        List<T> list = new ArrayList<T>();
        Cursor c = database.rawQuery(selector.toSql(tableName(type), limit), selector.getArgs());
        try {
            while (c.moveToNext()) {
                list.add(this.<T>read(c, type));
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            c.close();
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Cursor c, Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object entity = ctor.newInstance();
        for (Field f : columns(type)) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(entity, c.getString(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(entity, c.getInt(i) != 0);
            } else if (t == long.class || t == Long.class) {
                f.set(entity, c.getLong(i));
            } else if (t == int.class || t == Integer.class) {
                f.set(entity, c.getInt(i));
            } else if (t == short.class || t == Short.class) {
                f.set(entity, c.getShort(i));
            } else if (t == byte.class || t == Byte.class) {
                f.set(entity, (byte) c.getInt(i));
            } else if (t == float.class || t == Float.class) {
                f.set(entity, c.getFloat(i));
            } else if (t == double.class || t == Double.class) {
                f.set(entity, c.getDouble(i));
            } else {
                f.set(entity, c.getBlob(i));
            }
        }
        return (T) entity;
    }

    /** All rows of the entity's table; null when the table does not exist. */
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(Selector.from(entityType), 0);
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, 0);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector, 1);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public void execNonQuery(String sql) throws DbException {
        execNonQuery(new SqlInfo(sql));
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        try {
            database.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public Cursor execQuery(String sql) throws DbException {
        return execQuery(new SqlInfo(sql));
    }

    private Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        try {
            String[] args = new String[sqlInfo.getBindArgs().length];
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(sqlInfo.getBindArgs()[i]);
            }
            return database.rawQuery(sqlInfo.getSql(), args);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }
}
