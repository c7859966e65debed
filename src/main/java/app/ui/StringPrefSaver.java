/*
 * Writes one string under a key in the default shared preferences through EditorCompat; save takes
 * the same arguments and passes them straight to saveString.
 */
package app.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import app.settings.EditorCompat;

/** Stores a string in the default shared preferences. */
public class StringPrefSaver {
    public static void saveString(Context ctx, String key, String value) {
        EditorCompat.applyEditor(PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value));
    }

    public static void save(Context ctx, String key, String value) {
        saveString(ctx, key, value);
    }
}
