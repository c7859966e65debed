package app.ui;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.track.MapManager;
import de.dortetia.synovia.SynoVia;

import java.io.File;

/**
 * Copy button of the prompt for a map document of a picked folder: copies the companion file that
 * the folder holds (when the map type needs one) and the map into the maps root folder, then adds
 * the copy to the list. With move set, the map is moved instead of copied.
 */
public class CopyDocumentClickListener implements DialogInterface.OnClickListener {
	public final RouteFilterFragment owner;
	public final DocumentFile file;
	public final String name;
	public final DocumentFile folder;
	public final boolean move;

	public CopyDocumentClickListener(RouteFilterFragment owner, DocumentFile file, String name, DocumentFile folder) {
		this(owner, file, name, folder, false);
	}

	public CopyDocumentClickListener(RouteFilterFragment owner, DocumentFile file, String name, DocumentFile folder, boolean move) {
		this.owner = owner;
		this.file = file;
		this.name = name;
		this.folder = folder;
		this.move = move;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri target = Uri.parse(StoragePaths.mapsRootDir);
		String companionType = MapManager.getCompanionTypes(name);
		// A missing or unreadable companion ends the import, and the map is not copied.
		if (companionType != null) {
			DocumentFile companion = folder.findFile(name.substring(0, name.lastIndexOf(".") + 1) + companionType);
			if (companion == null || !companion.canRead()) {
				dialog.dismiss();
				return;
			}
			FileUriUtil.copyDocumentToFolder(SynoVia.getAppContext(), companion, target);
		}
		boolean done = move ? FileUriUtil.moveDocumentToFile(SynoVia.getAppContext(), file, target)
				: FileUriUtil.copyDocumentToFolder(SynoVia.getAppContext(), file, target);
		if (done)
			owner.reloadAfterImport(new File(target.toString(), name), null);
		dialog.dismiss();
	}
}
