/*
 * Dialog button listener whose only action is to dismiss the dialog that was clicked.
 */
package app.ui;

import android.content.DialogInterface;

import de.dortetia.synovia.display.MapFragmentBase;

public class DismissDialogClickListener implements DialogInterface.OnClickListener {
	public DismissDialogClickListener(MapFragmentBase mapView)
	{

	}

	@Override
	public void onClick(DialogInterface d, int whichButton)
	{
		d.dismiss();
	}
}
