/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelClickListener2 implements DialogInterface.OnClickListener
{
	public CancelClickListener2(WaypointListFragment fragment)
	{
		super();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		dialog.cancel();
	}
}
