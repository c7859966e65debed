package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Ends a resampling: closes the progress dialog and selects the resulting route in the list.
 */
public class ResampleHandler extends Handler {
	public final RouteListFragment2 fragment;
	public final OrientationLockProgressDialog progress;

	public ResampleHandler(RouteListFragment2 fragment, Looper looper, OrientationLockProgressDialog progress) {
		super(looper);
		this.fragment = fragment;
		this.progress = progress;
	}

	@Override
	public void handleMessage(Message msg) {
		progress.dismiss();
		RouteListFragment2.reloadHandler.handleMessage(msg);
	}
}
