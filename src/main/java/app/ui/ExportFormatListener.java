/*
 * Runs when a format is picked in the export dialog. It maps the chosen index to a file extension,
 * then, for each selected track id, looks up the track, builds a target path and calls
 * TrackManager.exportTrack with the format index. With internal storage on Android 10 and later,
 * it writes to the export directory stored in the settings. It writes there directly when that
 * path is a writable file, and otherwise through a document tree. If the tree is not writable, it
 * shows a dialog leading to the settings and returns without exporting.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.map.NullSafeStrings;
import app.settings.MapPrefsFragment;
import app.track.Track;
import app.track.TrackManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;

public class ExportFormatListener implements DialogInterface.OnClickListener {
	public final TrackListFragment fragment;
	/**
	 * Only the size of this list is read here, to tell which format list was offered.
	 */
	public final ArrayList tracks;
	/**
	 * Ids of the tracks to export, giving one file per id.
	 */
	public final Long[] trackIds;

	public ExportFormatListener(TrackListFragment trackListFragment, ArrayList tracks, Long[] ids) {
		fragment = trackListFragment;
		this.tracks = tracks;
		trackIds = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// .gpx also serves as the result for any index not listed below.
		String extension = ".gpx";
		switch (which) {
		case 0:
			extension = ".gpx";
			break;
		case 1:
			extension = ".kml";
			break;
		case 2:
			extension = ".kml.txt";
			break;
		case 3:
			extension = ".ovl";
			break;
		case 4:
			// When tracks has exactly 6 entries, IGC is absent. Index 4 then means .tcx and 5
			// means .json. Indices 4 and 5 are also raised by one before export.
			extension = (tracks.size() == 6) ? ".tcx" : ".igc";
			break;
		case 5:
			extension = (tracks.size() == 6) ? ".json" : ".tcx";
			break;
		case 6:
			extension = ".json";
			break;
		}
		// Adjust format number after IGC is removed
		if (tracks.size() == 6 && (which == 4 || which == 5))
			which = which + 1;
		// Export the tracks
		for (Long trackId : trackIds) {
			Track track = TrackManager.findTrack(trackId);
			// The file name is the track name plus the extension, e.g. track "Race" with index 1
			// gives "Race.kml".
			String trackFile = StoragePaths.exportDir + track.name + extension;
			if (StoragePaths.useInternalStorage) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Uri exportDirUri = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());
					// The stored URI string is tried as a plain path first. When that is not a
					// writable location, for example a content URI, the document tree route is
					// taken.
					File exportDir = new File(exportDirUri.toString());
					if (exportDir.canWrite()) {
						trackFile = exportDir.getAbsolutePath() + "/" + track.name + extension;
					} else {
						DocumentFile df = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							df = FileUriUtil.getTreeDocumentFile(SynoVia.getAppContext(), exportDirUri);
						}
						String uriPath = NullSafeStrings.toStringIfPresent(df.getUri());
						df.canRead();
						df.canWrite();
						// Without write access to the tree, the user is offered a way to the
						// settings, and the return below ends the whole loop, so no track of this
						// batch is exported.
						if (!df.canWrite()) {
							AlertDialog.Builder aboutDialog = new AlertDialog.Builder(fragment.getActivity()).setIcon(
									R.drawable.icon)
									.setTitle(com.brinotor.android.nms.R.string.app_name)
									.setMessage(
											fragment.getString(R.string.no_export_directory));
							aboutDialog.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Bundle args = new Bundle();
											args.putInt("set", 12);
											Intent serviceIntent = new Intent(
													fragment.getActivity(),
													SettingsTabFragmentActivity.class);
											serviceIntent.putExtras(args);
											fragment.getActivity().startActivity(
													serviceIntent);

										}
									}).setNegativeButton(R.string.cancel, null);
							aboutDialog.create().show();
							return;
						}
						// An existing file with the same name is deleted first, so that the new
						// document can take the exact name.
						DocumentFile sgl = df.findFile(track.name + extension);
						if (sgl != null) {
							uriPath = NullSafeStrings.toStringIfPresent(sgl.getUri());
							sgl.canRead();
							sgl.canWrite();
							sgl.delete();
						}
						// The new file is created in a tree built from the stored URI, with an
						// empty MIME type.
						DocumentFile nf = DocumentFile.fromTreeUri(SynoVia.getAppContext(), exportDirUri);
						nf = nf.createFile("", track.name + extension);
						uriPath = NullSafeStrings.toStringIfPresent(nf.getUri());
						nf.canRead();
						nf.canWrite();
						// On the document route, exportTrack receives the content URI string
						// instead of a file path.
						trackFile = nf.getUri().toString();
					}
				}
			}

			TrackManager.exportTrack(track, which, 0, trackFile);
		}
	}

}
