package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import de.dortetia.synovia.display.SettingsTabFragmentActivity;

/**
 * OK of the "no map folder" message: opens the map settings (settings pane 12), where the map
 * folder is chosen again.
 */
public class NoMapDirectoryClickListener implements DialogInterface.OnClickListener {
	public final RouteFilterFragment owner;

	public NoMapDirectoryClickListener(RouteFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(owner.getActivity(), SettingsTabFragmentActivity.class);
		intent.putExtra("set", 12);
		owner.startActivity(intent);
		dialog.dismiss();
	}
}
