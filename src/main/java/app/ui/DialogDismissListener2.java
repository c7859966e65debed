/*
 * Dialog button handler that dismisses the dialog handed to the callback.
 */
package app.ui;

import android.content.DialogInterface;

public class DialogDismissListener2 implements android.content.DialogInterface.OnClickListener {
	public DialogDismissListener2(RouteFilterFragment wayFragment) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
