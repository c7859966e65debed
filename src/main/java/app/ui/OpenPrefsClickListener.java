/*
 * Opens the AISPrefs screen from the given activity, then dismisses any NoticeDialog still shown
 * and clears its static instance so later clicks find none to close.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.dortetia.synovia.prefs.AISPrefs;

public class OpenPrefsClickListener implements View.OnClickListener {
	public final Activity activity;

	public OpenPrefsClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.activity, AISPrefs.class);
		this.activity.startActivity(intent);
		if (NoticeDialog.instance == null) {
			return;
		}
		NoticeDialog.instance.dismiss();
		NoticeDialog.instance = null;
	}
}
