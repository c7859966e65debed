/*
 * Starts file selection for an area import after the user picks an import type in a dialog. The
 * chosen index plus 2 is stored in AreaListFragment.importType for the result handler. Then either
 * the system document picker (internal storage on Android 10 and later) or the DirDialog browser
 * is started from the owning fragment with request code 0.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import app.files.StoragePaths;
import app.settings.AppSettings;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;

import java.io.File;

public class FilePickerListener implements DialogInterface.OnClickListener {
	public final AreaListFragment owner;

	public FilePickerListener(AreaListFragment areaListFragment) {
		owner = areaListFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		AreaListFragment.importType = which + 2; // Set type for onActivityResult
		Intent intent;
		if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String[] mimeTypes = { "text/plain", "text/xml", "application/zip", "application/octet-stream",
					"application/vnd.google-earth.kml+xml" };
			String f = AppSettings.getImportDir(SynoVia.getAppContext());
			Uri initUri = Uri.fromFile(new File(f));
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
		} else {
			intent = new Intent(owner.getActivity(), DirDialog.class);
			// The DirDialog route filters for names ending in kml or kml.txt and allows picking
			// files but not folders.
			intent.putExtra("FORMAT_FILTER", "kml kml.txt".split(" "));
			intent.putExtra("START_PATH", AppSettings.getImportDir(SynoVia.getAppContext()));
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("CAN_SELECT_FILE", true);
		}
		owner.startActivityForResult(intent, 0);
	}
}
