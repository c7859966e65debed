package de.dortetia.synovia.prefs;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 38 and 80: the IGC settings screen saves the pilot data under the keys that IgcWriter reads. */
@RunWith(RobolectricTestRunner.class)
public class IGCPrefsTest {
	@Test
	public void savesPilotData() {
		IGCPrefs screen = Robolectric.buildActivity(IGCPrefs.class).setup().get();
		String[][] entries = { { "igcname", "Ann Pilot" }, { "igcglidertype", "ASK 21" }, { "igcgliderid", "D-1234" },
				{ "igccompetitionid", "A1" }, { "igccompetitionclass", "Club" } };
		for (String[] entry : entries)
			((EditTextPreference) screen.findPreference(entry[0])).setText(entry[1]);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		for (String[] entry : entries)
			assertEquals(entry[1], prefs.getString(entry[0], null));
	}
}
