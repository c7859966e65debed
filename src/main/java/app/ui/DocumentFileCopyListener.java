/*
 * Dialog button handler that moves a picked document into the app's external media folder and
 * reloads the route filter fragment from the moved file.
 */
package app.ui;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.files.StoragePaths;
import app.geo.FileUriUtil;
import de.dortetia.synovia.SynoVia;

import java.io.File;

public class DocumentFileCopyListener implements android.content.DialogInterface.OnClickListener {
	private final DocumentFile file;
	private final String name;
	private final RouteFilterFragment owner;

	public DocumentFileCopyListener(RouteFilterFragment owner, DocumentFile file, String name) {
		this.owner = owner;
		this.file = file;
		this.name = name;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String mapFolder = StoragePaths.mapsRootDir;
		Uri uri = Uri.parse(mapFolder);
		// Media directory 0 replaces the maps root as the target when it exists; a null result
		// keeps the parsed maps root uri.
		File extDir = FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0);
		if (extDir != null) {
			uri = Uri.fromFile(extDir);
		}
		if (FileUriUtil.moveDocumentToFile(SynoVia.getAppContext(), file, uri)) {
			// The saved file is rebuilt from the target folder path plus the name given at
			// construction.
			File savedFile = new File(uri.getPath(), name);
			savedFile.getAbsolutePath();
			savedFile.canRead();
			savedFile.canWrite();
			owner.reloadAfterImport(savedFile, null);
		}
		// The dialog closes whether or not the move succeeded.
		dialog.dismiss();
	}
}
