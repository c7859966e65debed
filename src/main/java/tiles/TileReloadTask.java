package tiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.tiles.store.CacheDirectories;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

/**
 * After the map theme changed: drops the rendered tiles in the background, then has the map draw
 * its tiles again. A "waiting" dialog shows meanwhile.
 */
public class TileReloadTask extends AsyncTask<String, Void, Void> {
	public final ProgressDialog dialog;

	public TileReloadTask(Activity activity) {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getText(R.string.waiting));
		dialog.setIndeterminate(true);
	}

	@Override
	public void onPreExecute() {
		dialog.show();
	}

	@Override
	public Void doInBackground(String... params) {
		CacheDirectories.clearDiskCache();
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		if (dialog.isShowing())
			dialog.dismiss();
		if (MapFragmentBase.mapView != null)
			MapFragmentBase.mapView.refreshOverlay();
	}
}
