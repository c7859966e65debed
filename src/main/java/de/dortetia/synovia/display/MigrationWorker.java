/*
 * Copies map files listed in the track database into the chosen map folder, on a background
 * thread, and points each copied entry at its new path. It reads the map folder, falling back to
 * mapsRootDir when that folder is not writable, loads all map entries ordered by _id and records
 * the progress total in the activity. For each entry the extension of its source decides the
 * action: map set entries supply a folder name, x57db and navipack entries are deleted from the
 * database, multimap entries are left alone and all others are copied. Progress is posted through
 * the done handler as ProgressUpdater runs, and message 1 is sent when the loop ends.
 */
package de.dortetia.synovia.display;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.files.StoragePaths;
import app.settings.MapPrefsFragment;
import app.track.MapManager;
import app.track.RouteArea;
import app.track.TrackDatabase;

import de.dortetia.synovia.SynoVia;

import java.io.File;
import java.util.ArrayList;

public class MigrationWorker implements Runnable {

	public final de.dortetia.synovia.display.MigrationActivity activity;
	public final ProgressBar progressBar;
	public final Handler doneHandler;
	public final TextView statusView;

	public MigrationWorker(de.dortetia.synovia.display.MigrationActivity migrationActivity, ProgressBar progressBar, Handler doneHandler, TextView infoText) {
		activity = migrationActivity;
		this.progressBar = progressBar;
		this.doneHandler = doneHandler;
		statusView = infoText;
	}

	/**
	 * Needs a stored map folder; MigrationActivity offers step 2 instead of step 3 while
	 * loadMapDir returns null.
	 */
	@Override
	public void run() {
		// Prepare file structure
		// Load map search path
		Uri mapBasePathUri = MapPrefsFragment.loadMapDir(SynoVia.getAppContext());
		// The path of the stored URI (a plain path or file: URI) is used. An unwritable folder falls
		// back to mapsRootDir.
		File mapBasePath = new File(mapBasePathUri.getPath());
		if (!mapBasePath.canWrite()) {
			mapBasePath = new File(StoragePaths.mapsRootDir);
		}
		mapBasePath.mkdirs();

		String testPath = mapBasePath.getAbsolutePath();
		
		final TrackDatabase db = new TrackDatabase(SynoVia.getAppContext());
		final MapManager mapDb = new MapManager();
        ArrayList<RouteArea> maps = new ArrayList<>();
		// Ordering by _id matters because a map set entry must come before the entries that take
		// its name as their subfolder.
		Cursor cursor = db.queryMaps(null, "_id");
		if (cursor != null && cursor.moveToFirst()) {
			maps = new ArrayList<>(cursor.getCount());
			do {
				maps.add(db.mapFromCursor(cursor));
			} while (cursor.moveToNext());
			cursor.close();
		}else if (cursor != null) {
			cursor.close();
		}
		
		activity.progressDone = 0;
		// For 5 entries the bar's maximum is 5, and handling the third entry shows "3/5 - " plus
		// its name.
		activity.progressTotal = maps.size();
		progressBar.setMax(activity.progressTotal);
		String setName = null;
		String lastSetName = null;
		for (RouteArea ra : maps) {
			activity.progressDone++;
			// Sources whose path contains the app's package name are not copied and keep their
			// database entry unchanged.
			boolean intMap = new File(ra.source).getAbsolutePath().contains("de.dortetia.synovia");
			String name = ra.source;
			// Each source must contain a dot; the text after the last one picks the case below, so
			// "/sd/charts/a.mapset" gives "mapset".
			int idx = name.lastIndexOf(".");
			String nameWithoutExt = name.substring(0, idx);
			String ext = name.substring(idx + 1);
			String filename = name.startsWith("content:") ? DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(name))
					.getName() : new File(name).getName();
			
			name = ra.source;
			idx = name.lastIndexOf(".");
			nameWithoutExt = name.substring(0, idx);
			 ext = name.substring(idx + 1);
			 filename = name.startsWith("content:") ? DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(name))
					.getName() : new File(name).getName();
			// Entries with an update time use the name of the last map set
			if(ra.lastUpdate != 0) setName = lastSetName;
			
			// Trace: "Set.mapset" stores lastSetName "Set"; a following "b.map" with a nonzero
			// lastUpdate takes setName "Set", is copied to "<base>/Set/b.map" and passes "Set" on.
			// A later entry with lastUpdate 0 keeps setName null, lands in the base folder and
			// clears lastSetName.
			switch (ext) {
			case "mapset":
				// Map set
				name = new File(ra.source).getName();
				idx = name.lastIndexOf(".");
				lastSetName = name.substring(0, idx);
				ext = name.substring(idx + 1);
				filename = name.startsWith("content:") ? DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(name))
						.getName() : new File(name).getName();
				break;

			case "x57db":
				db.deleteMap(ra.routeId);
				lastSetName = setName;
				break;

			case "multimap":
				lastSetName = setName;
				break;
			case "navipack":
				db.deleteMap(ra.routeId);
				lastSetName = setName;
				break;
			default:
				// Posted before the copy so the text names the entry being copied while it runs.
				doneHandler.post(new de.dortetia.synovia.display.ProgressUpdater(this, ra));
				if (!intMap) {
					File mapFile = new File(ra.source);
					// copyFile creates the set subfolder when it is missing.
					File target = new File(mapBasePath, (setName != null ? setName + "/" : "") + mapFile.getName());
					boolean copied = MigrationActivity.copyFile(activity, mapFile, target);
					if (copied) {
						// Copy the companion files of the map as well
						String sec = MapManager.getCompanionTypes(mapFile.getName());
						if (sec != null) {
							String[] split = sec.split(",");
							for (String x : split) {
								String filePartsOfMap = mapFile.getName();
								int extPt = filePartsOfMap.lastIndexOf(".");
								String filePartMap = filePartsOfMap.substring(0, extPt + 1);
								filePartMap += x;
								mapFile = new File(mapFile.getParent(), filePartMap);
								if (!mapFile.exists()) continue;
								File companionTarget = new File(mapBasePath, (setName != null ? setName + "/" : "") + mapFile.getName());
								MigrationActivity.copyFile(activity, mapFile, companionTarget);
							}
						}
						// The entry is updated only after its main file copied, so an entry whose
						// copy failed keeps its old source.
						ra.source = target.getAbsolutePath();
						db.updateMap(ra);
					}
				}
				lastSetName = setName;
				break;
			}
			setName = null;
		}

		db.getOverlayMaps(0);
		
		// A positive what, which step 3's handler treats as success, storing "10".
		doneHandler.sendEmptyMessage(1);

	}
}
