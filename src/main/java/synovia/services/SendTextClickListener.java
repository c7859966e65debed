/*
 * Sends the position with the text typed in the comment dialog: on click it dismisses the dialog
 * passed in, reads commentField and uploads the location with that comment. The track argument is
 * not kept.
 */
package synovia.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;

import de.dortetia.synovia.SynoVia;

import app.track.PositionUploader;

/** Benutzerdefinierten Text versenden */
public class SendTextClickListener implements DialogInterface.OnClickListener {
	public final AlertDialog dialog;
	public final Context context;
	public final Location location;
	public final EditText commentField;

	public SendTextClickListener(SynoVia track, AlertDialog dialog, Context ctx, Location loc,
			EditText commentField) {
		this.dialog = dialog;
		this.context = ctx;
		this.location = loc;
		this.commentField = commentField;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.dismiss();
		String comment = commentField.getText().toString();
		// An empty field is sent as an empty comment; the uploader gets null for its fourth
		// argument and false for its fifth.
		PositionUploader.sendPosition(context, location, comment, null, false);
	}
}
