/*
 * Progress dialog that pins the activity to its current portrait or landscape orientation and
 * keeps the screen on while shown, then hands orientation back to the sensor on dismiss. The
 * context must be an Activity for show to work.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;

public class OrientationLockProgressDialog extends ProgressDialog {
	public Context context;
	public boolean dismissed = false;

	public OrientationLockProgressDialog(Context ctx) {
		super(ctx);
		this.context = ctx;
	}

	@Override
	public void dismiss() {
		// Orientation is restored on each call and any failure, such as a non-Activity context, is
		// ignored; the flag lets the real dismiss run only once.
		try {
			((Activity) this.context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} catch (Exception exc) {
		}
		if (!this.dismissed) {
			this.dismissed = true;
			super.dismiss();
		}
	}

	@Override
	public void show() {
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			((Activity) this.context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			((Activity) this.context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.show();
	}
}
