/*
 * Click handler that dismisses the dialog passed to its constructor on every click, doing nothing
 * else.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class ButtonDismissListener implements android.view.View.OnClickListener {

	private final Dialog dialog;

	public ButtonDismissListener(MapFragmentBase map, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
