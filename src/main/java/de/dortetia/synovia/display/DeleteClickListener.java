/*
 * Handles a tap on a waypoint's delete control by closing the current dialog and asking for a
 * yes/no confirmation. On yes, a DeleteConfirmListener is given this object and reads its
 * fragment, position and waypoint to carry out the delete.
 */
package de.dortetia.synovia.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import de.dortetia.synovia.sailtimer.R;

import app.track.Waypoint;

public class DeleteClickListener implements View.OnClickListener {
	
	public DeleteClickListener(MapFragmentBase mapfragmentbase, Dialog dialog, int i, Waypoint waypoint) {
        fragment = mapfragmentbase;
        this.dialog = dialog;
        position = i;
        this.waypoint = waypoint;
	}
	
	@Override
	public void onClick(View view) {
		// The caller's dialog is closed first, so only the confirmation stays on screen.
		dialog.dismiss();
		(new AlertDialog.Builder(fragment.getActivity())).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_dialog).setPositiveButton(R.string.yes, new DeleteConfirmListener(this)).setNegativeButton(R.string.no, null).show();
	}
	
    public final MapFragmentBase fragment;
    public final Dialog dialog;
    public final int position;
    public final Waypoint waypoint;
}
