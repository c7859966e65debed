/*
 * Button listener that closes the dialog first, then asks SynoVia to import the named file with
 * mode 3; only the mode differs from the One and Two listeners.
 */
package synovia.services;

import android.app.Dialog;
import android.view.View;

import de.dortetia.synovia.SynoVia;

public class TrackActionThreeListener implements View.OnClickListener {

	public final SynoVia track;
	public final Dialog dialog;
	public final String name;
	
	public TrackActionThreeListener(final SynoVia track, Dialog dialog, String name) {
		this.track = track;
		this.dialog = dialog;
		this.name = name;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();		
		track.importFile(name, 3);
	}	
}
