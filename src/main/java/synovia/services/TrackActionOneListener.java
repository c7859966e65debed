/*
 * Button listener that closes the dialog first, then asks SynoVia to import the named file with
 * mode 1; only the mode differs from the Two and Three listeners.
 */
package synovia.services;

import android.app.Dialog;
import android.view.View;

import de.dortetia.synovia.SynoVia;

public class TrackActionOneListener implements View.OnClickListener {

	public final SynoVia track;
	public final Dialog dialog;
	public final String name;
	
	public TrackActionOneListener(final SynoVia track, Dialog dialog, String name) {
		this.track = track;
		this.dialog = dialog;
		this.name = name;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();		
		track.importFile(name, 1);
	}	
}
