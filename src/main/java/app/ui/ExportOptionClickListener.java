/*
 * Handles the export option of a route dialog. It closes the dialog first. It then asks
 * RouteListFragment2 to resample the route with the stored id using mode 4 and the check box state
 * as read at click time.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;

public class ExportOptionClickListener implements View.OnClickListener {
	public final RouteListFragment2 host;
	public final AlertDialog dialog;
	public final long itemId;
	public final CheckedTextView checkView;
	
	public ExportOptionClickListener(RouteListFragment2 host, AlertDialog dialog, long itemId, CheckedTextView checkView) {
		this.host = host;
		this.dialog = dialog;
		this.itemId = itemId;
		this.checkView = checkView;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
		RouteListFragment2.resampleRoute(host, itemId, 4, checkView.isChecked());
	}
}
