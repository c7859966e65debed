/*
 * Turns each message it receives into a toast showing msg.what, read as a count of imported lines,
 * followed by the app's localized lines-imported text.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import app.files.Logger2;

/**
 * Shows the number of imported lines as a toast.
 */
public class ImportHandler extends Handler {

	public ImportHandler(TrackManager owner) {
	}

	@Override
	public void handleMessage (Message msg) {
		Logger2.showToast(SynoVia.getAppContext(), msg.what+" "+SynoVia.getAppContext().getResources().getText(R.string.lines_imported).toString());
	}
}
