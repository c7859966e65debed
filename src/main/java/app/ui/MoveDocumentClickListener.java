package app.ui;

import androidx.documentfile.provider.DocumentFile;

/**
 * Move button of the prompt for a map document of a picked folder: as the copy button, but the map
 * is moved into the maps root folder.
 */
public class MoveDocumentClickListener extends CopyDocumentClickListener {
	public MoveDocumentClickListener(RouteFilterFragment owner, DocumentFile file, String name, DocumentFile folder) {
		super(owner, file, name, folder, true);
	}
}
