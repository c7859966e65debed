/*
 * Removes the location test provider named "TmpGPS" when one exists, then closes the location
 * dialog; without such a provider only the dialog closes.
 */
package app.ui;

import android.view.View;

public class TestProviderRemoveListener implements View.OnClickListener {
	public final LocationDialog dialog;

	public TestProviderRemoveListener(LocationDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (LocationDialog.getLocationManager().getProvider("TmpGPS") != null) {
			LocationDialog.getLocationManager().removeTestProvider("TmpGPS");
		}
		this.dialog.dismiss();
	}
}
