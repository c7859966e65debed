/*
 * Dialog button handler that imports a picked map document into the maps root folder. If the
 * document's name has a companion type, it first finds the sibling named like fileName with that
 * type as extension and copies it too. It then copies the document itself and reloads the route
 * filter fragment from the saved file.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.track.MapManager;
import de.dortetia.synovia.SynoVia;

import java.io.File;

public class SaveFileListener implements android.content.DialogInterface.OnClickListener {
	private final DocumentFile file;
	private final String fileName;
	private final Intent intent;
	private final RouteFilterFragment owner;

	public SaveFileListener(RouteFilterFragment owner, DocumentFile file, Intent intent, String fileName) {
		this.owner = owner;
		this.file = file;
		this.intent = intent;
		this.fileName = fileName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String mapFolder = StoragePaths.mapsRootDir;
		Uri uri = Uri.parse(mapFolder);
		String path = file.getUri().toString();
		String name = file.getName();
		String type = MapManager.getCompanionTypes(name);
		if (type != null) {
			// Only the read and write grant bits from the picking intent are kept, and they are
			// persisted for the document uri.
			int flags = this.intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			owner.getActivity().getContentResolver().takePersistableUriPermission(file.getUri(), flags);
			// For example, fileName map.kap with type bsb gives map.bsb; a name with no dot gives
			// just the type.
			String newName = fileName.substring(0, fileName.lastIndexOf(".") + 1) + type;
			Uri tempUri = DocumentsContract.buildDocumentUri(file.getUri().getAuthority(), newName);
			String documentId = DocumentsContract.getDocumentId(file.getUri());
			// The folder id is the document id cut at its last slash, or just after its root colon
			// when it has no slash; a tree uri built from it lets findFile search the siblings.
			String grandParent = documentId.substring(0, Math.max(documentId.lastIndexOf("/"), documentId.lastIndexOf(":") + 1));
			Uri docUri = DocumentsContract.buildTreeDocumentUri(file.getUri().getAuthority(), grandParent);
			DocumentFile docFile = DocumentFile.fromTreeUri(SynoVia.getAppContext(), docUri);
			DocumentFile comp = docFile.findFile(newName);
			// A missing or unreadable companion returns early, so the main document is not copied
			// and the dialog stays open.
			if (comp == null) {
				return;
			}
			comp.getName();
			comp.canRead();
			comp.canWrite();
			if (!comp.exists() || !comp.canRead()) {
				return;
			}
			FileUriUtil.copyDocumentToFolder(SynoVia.getAppContext(), comp, uri);
		}
		// The main document is copied whether or not the companion copy succeeded.
		if (FileUriUtil.copyDocumentToFolder(SynoVia.getAppContext(), file, uri)) {
			File savedFile = new File(uri.toString(), fileName);
			savedFile.getAbsolutePath();
			savedFile.canRead();
			savedFile.canWrite();
			owner.reloadAfterImport(savedFile, null);
		}
		// The dialog is dismissed only when the code reaches this point.
		dialog.dismiss();
	}
}
