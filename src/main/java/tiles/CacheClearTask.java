package tiles;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.tiles.store.CacheDirectories;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;

/**
 * Clears the cache of the online tiles in the background. The parameter "/name" clears only that
 * folder of the online cache; "" or a whole folder path (the new cache folder, when it moves)
 * clears all of it. With a context a "waiting" dialog shows meanwhile; with null none does.
 */
public class CacheClearTask extends AsyncTask<String, Void, Void> {
	public ProgressDialog dialog;

	public CacheClearTask(Context context) {
		if (context != null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getText(R.string.waiting));
			dialog.setIndeterminate(true);
		}
	}

	@Override
	public void onPreExecute() {
		if (dialog != null)
			dialog.show();
	}

	@Override
	public Void doInBackground(String... dirs) {
		String sub = dirs.length > 0 && dirs[0].lastIndexOf(File.separatorChar) == 0 ? dirs[0] : "";
		CacheDirectories.clearSubdir(SynoVia.getAppContext(), "online" + sub);
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
