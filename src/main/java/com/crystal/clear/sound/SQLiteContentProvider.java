package com.crystal.clear.sound;

import android.content.ContentProvider;

/**
 * A {@link android.content.ContentProvider} based on a SQLite database backend.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread sees its own value, which starts as null.
     */
    private final ThreadLocal<Boolean> threadLocalFlag = new ThreadLocal<>();

    public SQLiteContentProvider() {
    }
}
