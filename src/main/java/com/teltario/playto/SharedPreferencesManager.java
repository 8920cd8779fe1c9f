/*
 * Static helpers read and write boolean settings in a single app-private preferences file, and
 * attach or detach change listeners on that same file. The instance constructor only creates an
 * empty listener list, which no shown method reads.
 */
package com.teltario.playto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesManager
{

    /**
     * TAG also serves as the preferences file name for every helper, so renaming it switches all
     * of them to a new, empty file.
     */
    private static final String TAG = "SharedPreferencesManager";

    private List<SharedPreferences.OnSharedPreferenceChangeListener> mList;
    public SharedPreferencesManager()
    {
        mList = new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();
    }

    public static void putBoolean(Context ctx, String key, boolean value)
    {
        // commit() writes synchronously on the calling thread and returns only after the value is
        // stored, so a getBoolean that follows sees it.
        ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(key, value)
        .commit();
    }

    public static boolean getBoolean(Context ctx, String key, boolean defaultValue)
    {
        return ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            .getBoolean(key, defaultValue);
    }

    /**
     * Listeners are attached to the same file that putBoolean writes, so a putBoolean that changes
     * a key fires them. Unregistering needs the same listener instance.
     */
    public static void registerOnSharedPreferenceChangeListener(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        .registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(listener);
    }
 
}
