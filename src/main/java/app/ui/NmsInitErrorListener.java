/*
 * Initialization callback for the NMS mobile SDK: success does nothing, while an error shows a
 * fixed alert. The alert's OK button closes it and ends the process.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.core.NSError;

public class NmsInitErrorListener implements NMSInitializationListener {
	public final BrinotorMapFragment owner;

	public NmsInitErrorListener(BrinotorMapFragment brinotorMapFragment) {
		this.owner = brinotorMapFragment;
	}

	public void onError(NSError e) {

		int errorCode = e.getErrorCode();
		String errorDescrizione = e.getErrorDescription();
		String errorFailureReason = e.getErrorFailureReason();
		String errorRecoverySuggestion = e.getErrorRecoverySuggestion();

		// The alert is built on the owning fragment's current activity.
		AlertDialog dialog = new AlertDialog.Builder(owner.getActivity()).create();
		dialog.setTitle("Mobile SDK Initialization error");
		dialog.setMessage("The mobile sdk cannot be initialized, please check the configuration");

		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// System.exit(0) ends the whole process right after the dialog is dismissed.
				System.exit(0);
			}
		});
		dialog.show();

	}

	@Override
	public void onSuccess() {
	}
}
