package com.vs98.tsapp;

import java.lang.reflect.Field;

/** Resets the app's process-wide singletons, which outlive one Robolectric test. */
public class TestSupport {
    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void resetDatabase() {
        setStatic(com.vs98.tsapp.db.DBHelper.class, "db", null);
    }
}
