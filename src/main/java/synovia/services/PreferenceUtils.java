/*
 * Stores one boolean in the app's default shared preferences, the same store that
 * PreferencesLoader reads with PreferenceManager.getDefaultSharedPreferences.
 */
package synovia.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.EditorCompat;

public final class PreferenceUtils {

	/***
	 * Persists a boolean selection associated with 'key' value
	 */
	public static void saveBoolean(Context ctx, String key, boolean state) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, state);
		EditorCompat.applyEditor(editor);
	}

}
