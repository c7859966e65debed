/*
 * Handler that turns download outcome codes into actions for a route filter fragment. Codes 4 and
 * 2 start a server download, into the maps root or into the given directory. Codes 3 and 1 show
 * cancel or no-space toasts, and any other code shows an error toast.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;
import app.files.StoragePaths;

import java.io.File;

public class DownloadHandler extends Handler {
	private final File directory;
	private final String fileName;
	private final String title;
	private final RouteFilterFragment owner;

	public DownloadHandler(RouteFilterFragment owner, String name, File path, String title) {
		this.owner = owner;
		this.fileName = name;
		this.directory = path;
		this.title = title;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 4) {
			String mapFolder = StoragePaths.mapsRootDir;
			owner.downloadFromServer(mapFolder, mapFolder + fileName, fileName);
		} else if (msg.what == 2) {
			// The directory path gets a trailing slash before it is passed as the target folder.
			owner.downloadFromServer(directory.getAbsolutePath() + "/", title, fileName);
		} else if (msg.what == 3) {
			Toast.makeText(SynoVia.getAppContext(), "Download canceled " + this.fileName, Toast.LENGTH_LONG).show();
		} else if (msg.what == 1) {
			Toast.makeText(SynoVia.getAppContext(), R.string.no_space, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(SynoVia.getAppContext(), "Error download " + this.fileName, Toast.LENGTH_LONG).show();
		}
		// Every code except 2 clears the list view's keep-screen-on flag; an exception there is
		// printed and ignored.
		if (msg.what != 2) {
			try {
				owner.getListView().setKeepScreenOn(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
