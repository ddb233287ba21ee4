/*
 * Wraps one SharedPreferences file with typed get and put helpers for subclasses, storing lists
 * and JsonSerializable objects as JSON text. Every write that takes a SaveType goes through save,
 * which picks commit or apply from the test settings, the requested type and the calling thread.
 * putLong and remove always commit. Subclasses decide what clean() erases through removeAll, and
 * they can narrow getAll, which isEmpty reads.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvibex.library.JalvibexCore;

import json.JsonCreator;
import json.JsonSerializable;
import json.JsonUtils;

import app.support.AppLogger;
import app.support.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Base class of abstraction for SharedPreferences. */
public abstract class BasePreferences {
    /** Indicates if to commit changes to SharedPreferences or apply.
     * When applied, changes will be saved to SharedPreferences asynchronously.
     * Use Commit for important issues. */
    public enum SaveType {
        /** Indicates to save changes to SharedPreferences synchronously. */
        Commit,

        /** Indicates to save changes to SharedPreferences asynchronously. */
        Apply,
    }

    public static final String EMPTY_NAME = "";
    private static final String sLogTag = "BasePreferences";
    private SharedPreferences mPreferences;

    public BasePreferences(Context context) {
        // Uses the app's default preferences file; the other constructor opens a named file
        // private to the app.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public BasePreferences(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Removes all changes in SharedPreference file. */
    public void clean() {
        // Delegates to the subclass, so which keys survive a clean depends on its removeAll.
        removeAll();
    }

    protected abstract void removeAll();

    protected boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    protected void putBoolean(String key, boolean value, SaveType saveType) {
        SharedPreferences.Editor editor = mPreferences.edit().putBoolean(key, value);
        save(editor, saveType);
    }

    protected void putBoolean(String key, boolean value) {
        putBoolean(key, value, SaveType.Commit);
    }

    protected Long getNullableLong(String key) {
        // Returns null when the key was never stored, so a missing value can be told apart from a
        // stored 0, which getLong would also report.
        return mPreferences.contains(key) ? getLong(key) : null;
    }

    protected long getLong(String key) {
        return mPreferences.getLong(key, 0);
    }

    protected void putLong(String key, long value) {
        // Always commits synchronously and bypasses save, so no SaveType, forced-commit setting or
        // thread check applies.
        mPreferences.edit().putLong(key, value).commit();
    }

    protected int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    protected void putInt(String key, int value, SaveType saveType) {
        SharedPreferences.Editor editor = mPreferences.edit().putInt(key, value);
        save(editor, saveType);
    }

    protected void putJsonConvertible(String key, JsonSerializable value) {
        putJsonConvertible(key, value, SaveType.Commit);
    }

    protected void putJsonConvertible(String key, JsonSerializable value, SaveType saveType) {
        // A null value removes the key instead of storing anything; the removal commits.
        if (value == null) {
            remove(key);
        }
        else {
            putString(key, JsonUtils.toJsonString(value.toJsonObject()), saveType);
        }
    }

    protected <T> void put(String key, T value, SaveType saveType) {
        // Dispatches on the runtime type in this order. A null value, or any other type, matches
        // no branch and writes nothing. JsonSerializable and Long values ignore saveType: the
        // first is written with Commit through save, and the second always commits.
        if (value instanceof String) {
            putString(key, (String) value, saveType);
        }
        else if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value, saveType);
        }
        else if (value instanceof Integer) {
            putInt(key, (Integer) value, saveType);
        }
        else if (value instanceof JsonSerializable) {
            putJsonConvertible(key, (JsonSerializable) value);
        }
        else if (value instanceof Long) {
            putLong(key, (Long) value);
        }
    }

    protected <T> void put(String key, T value) {
        put(key, value, SaveType.Commit);
    }

    protected <T extends JsonSerializable> ArrayList<T> getJsonConvertibles(String key, JsonCreator<T> creator) {
        return JsonUtils.listFromJson(getString(key), creator);
    }

    protected void putJsonConvertibles(String key, List<? extends JsonSerializable> value) {
        if (value == null) {
            remove(key);
        }
        else {
            JSONArray jsonArray = JsonUtils.toJsonArray(value);
            // The whole list becomes one JSON array text, written with the default Commit type.
            putString(key, jsonArray.toString());
        }
    }

    protected void putString(String key, String value) {
        putString(key, value, SaveType.Commit);
    }

    protected void putString(String key, String value, SaveType saveType) {
        SharedPreferences.Editor editor = mPreferences.edit().putString(key, value);
        save(editor, saveType);
    }

    protected String getString(String key) {
        return mPreferences.getString(key, null);
    }

    protected void putStringList(String key, List<String> value) {
        if (value == null) {
            remove(key);
        }
        else {
            // For example, the list a, b is stored as the text ["a","b"], which getStringList
            // parses back.
            putString(key, new JSONArray(value).toString());
        }
    }

    protected ArrayList<String> getStringList(String key) {
        String jsonValue = getString(key);
        // An absent key gives null rather than an empty list. Text that fails to parse is logged
        // and also gives null.
        if (jsonValue == null) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonValue);
            return JsonUtils.toStringList(jsonArray);
        } catch (JSONException e) {
            AppLogger.logError(sLogTag, "Failed to parse json: " + jsonValue, e);
            return null;
        }
    }

    protected void remove(String... keys) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // All removals go into one editor and one commit; with no keys, the commit carries no
        // changes.
        for (int i = 0; i < keys.length; i++) {
            editor.remove(keys[i]);
        }

        editor.commit();
    }

    protected Map<String, ?> getAll() {
        return mPreferences.getAll();
    }

    public boolean isEmpty() {
        // Reads through getAll, so a subclass override of getAll changes what counts as empty.
        return getAll().isEmpty();
    }

    protected boolean contains(String key) {
        return mPreferences.contains(key);
    }

    private static void save(SharedPreferences.Editor editor, SaveType saveType) {
        // The forced-commit test setting takes precedence over the requested type and the thread.
        if (JalvibexCore.getInstance().getTestSettings().isCommitForced()) {
            // every write is committed synchronously in this mode
            editor.commit();
        }
        else
        {
            // Commit is honoured only off the main thread; a Commit requested on the main thread
            // falls through to apply. For example, putBoolean(key, true) uses the default Commit
            // type, and when called from the main thread it reaches the apply branch.
            if (saveType == SaveType.Commit && !BackgroundExecutor.isMainThread()) {
                editor.commit();
            }
            else {
                editor.apply();
            }
        }
    }
}
