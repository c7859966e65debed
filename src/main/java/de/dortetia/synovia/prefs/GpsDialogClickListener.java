package de.dortetia.synovia.prefs;

import android.content.DialogInterface;

import app.geo2.TileMath;

public class GpsDialogClickListener implements DialogInterface.OnClickListener {

	public final GPSConnectionPrefs prefs;

	public GpsDialogClickListener(GPSConnectionPrefs prefs) {
		this.prefs = prefs;
	}

	/**
	 * Items 0, 1 and 2 set modes 3, 2 and 4, each adding a connection of that kind. Any other
	 * index leaves the mode as it is, but the list is still rebuilt from TileMath.connections.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			TileMath.setMode(3);
			break;
		case 1:
			TileMath.setMode(2);
			break;
		case 2:
			TileMath.setMode(4);
			break; 
		}
		prefs.adapter.connections.clear();
		prefs.adapter.connections.addAll(TileMath.connections);
		prefs.adapter.notifyDataSetChanged();
	}
	
}
