/*
 * Writes one int into the default shared preferences through EditorCompat.applyEditor; save only
 * forwards its arguments to saveInt.
 */
package app.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import app.settings.EditorCompat;

/** Stores an int in the default shared preferences. */
public class IntPrefSaver {
    public static void saveInt(Context ctx, String key, int value) {
        EditorCompat.applyEditor(PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value));
    }

    public static void save(Context ctx, String key, int value) {
        saveInt(ctx, key, value);
    }
}
