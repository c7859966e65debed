/*
 * File filter for map files. It rejects directories and hidden files, and accepts a file whose
 * lower-cased name ends with one of the space-separated extensions in
 * StoragePaths.mapFileExtensions. chartFileExtensions are added only when the named plugin package
 * can be opened as a context.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import app.files.StoragePaths;
import de.dortetia.synovia.SynoVia;

import java.io.File;
import java.io.FileFilter;

public class MapFileFilter implements FileFilter {
	public String[] extensions = null;

	public MapFileFilter(RouteFilterFragment owner) {
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory())
			return false;
		if (file.isHidden())
			return false;

		// Chart extensions are only accepted when the chart plugin is installed
		Context s57Ctx = null;
		// The list is rebuilt on each call, so a change in the plugin's presence is picked up at
		// once. If the package is not found, the context stays null and the chart extensions are
		// left out.
		try {
			s57Ctx = SynoVia.getAppContext().createPackageContext(
					"org.example.tracker.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}

		extensions = (StoragePaths.mapFileExtensions + ((s57Ctx != null) ? StoragePaths.chartFileExtensions
				: "")).split(" ");

		String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			if (name.endsWith(extension))
				return true;
		}

		return false;
	}
}
