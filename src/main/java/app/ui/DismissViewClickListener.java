/*
 * Click listener for any view; when the view is tapped it dismisses the dialog given to its
 * constructor.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public class DismissViewClickListener implements View.OnClickListener 
{
	public final Dialog dialog;
	public DismissViewClickListener(RouteListFragment2 owner, Dialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}

};
