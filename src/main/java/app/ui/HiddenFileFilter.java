/*
 * File filter for directory listings that accepts only files and folders that are not hidden.
 */
package app.ui;

import de.dortetia.synovia.display.DirDialog;

import java.io.File;
import java.io.FileFilter;

public class HiddenFileFilter implements FileFilter {

	public HiddenFileFilter(DirDialog fileDialog) {
	}

	@Override
	public boolean accept(File file) {
		return !file.isHidden();
	}
}
