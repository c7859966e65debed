package app.ui;

import android.view.View;

/**
 * Toggles the notice flag and closes the notice dialog, if one is shown.
 */
public class ToggleDialogClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// With no dialog shown, the flag stays unchanged.
		if (NoticeDialog.instance == null) {
			return;
		}
		NoticeDialog.notice.enabled = !NoticeDialog.notice.enabled;
		NoticeDialog.instance.dismiss();
		// Cleared so a second click cannot toggle again.
		NoticeDialog.instance = null;
	}
}
