/*
 * Click handler that closes the given dialog and then opens the map fragment's wind dialog, so one
 * dialog replaces the other.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import de.dortetia.synovia.display.MapFragmentBase;

public class DismissMapListener implements android.view.View.OnClickListener {
	private final MapFragmentBase mapFragment;
	private final Dialog dialog;

	public DismissMapListener(MapFragmentBase map, Dialog dialog) {
		this.mapFragment = map;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		mapFragment.showWindDialog();
	}
}
