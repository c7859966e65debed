/*
 * Splits a path string at its last dot into base and extension, and takes the display file name
 * from the document behind a content URI or else from a plain file path.
 */
package app.geo;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;

import java.io.File;

public class FileNameParts {
	public String baseName = "";
	public String extension = "";
	public String path = "";
	public String fileName = "";

	public FileNameParts(String path) {
		this.path = path;
		int dot = path.lastIndexOf(".");
		// The base keeps any directories: "/a/b.tar.gz" gives "/a/b.tar" and "gz".
		String nameWithoutExtension = path.substring(0, dot);
		String extension = path.substring(dot + 1);
		this.baseName = nameWithoutExtension;
		this.extension = extension;
		if (path.startsWith("content:")) {
			DocumentFile dfile = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(path));
			fileName = dfile.getName();
		} else {
			File file = new File(path);
			fileName = file.getName();
		}
	}
}
