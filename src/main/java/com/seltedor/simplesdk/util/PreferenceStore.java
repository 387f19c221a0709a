package com.seltedor.simplesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences. Values put are written only by commit.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "simplesdk";
    private final SharedPreferences prefs;
    /**
     * Kept across calls so that every put made through this store goes out in one commit.
     */
    private final SharedPreferences.Editor editor;

    private PreferenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Android keeps one SharedPreferences per name in a process, so every store sees the same
     * values.
     */
    public static PreferenceStore getInstance(Context context) {
        // Each call makes a new store with its own editor, so a put is written only by commit on
        // that same instance.
        return new PreferenceStore(context);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
    }

    public boolean commit() {
        // Writes synchronously and gives false when the write fails.
        return editor.commit();
    }
}
