/*
 * Loads map files the user picked and then signals the list fragment. All work runs inside the
 * constructor, on whichever thread creates the object. It sets MapManager.loadingMaps before
 * loading and sends message 0 to the fragment's progressHandler after. A RESULT_PATH extra marks a
 * file-picker result; otherwise the intent data is treated as a Storage Access Framework tree URI.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import app.files.Logger2;
import app.geo.FileUriUtil;
import app.settings.EditorCompat;
import app.track.MapManager;

import de.dortetia.synovia.SynoVia;

import java.io.File;

public class MapFileLoadThread extends Thread {
	
	public final RouteFilterFragment listFragment;
	
	public MapFileLoadThread(RouteFilterFragment listFragment, String name, Intent intent) {

		super(name);
		this.listFragment = listFragment;
		try {
			MapManager.loadingMaps = true;
			// The whole parent folder of the chosen file is scanned, not just the file. Its path
			// is saved under mapimportdir for later picks.
			if (intent.hasExtra("RESULT_PATH")) { // For FilePicker
				File file = new File(intent.getExtras().getString("RESULT_PATH"));
				File dir = file.getParentFile();
				Context ctx = SynoVia.getAppContext();
				String fulPath = file.getParentFile().getPath();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("mapimportdir", fulPath);
				EditorCompat.applyEditor(editor);
				RouteFilterFragment.addMapFiles(listFragment, dir);
			}
			
			else { // SAF file pick  	
				Uri uri = intent.getData();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					Uri realUri = uri.normalizeScheme();
					if(realUri!=null)
					{
						realUri.toString();
					}
					uri.getPath();
					uri.getLastPathSegment();
				}
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
                // Only the read and write grants the intent actually carries are persisted, so
                // access to the tree outlasts this session.
                int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                listFragment.getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
				}
				DocumentFile df = DocumentFile.fromTreeUri(listFragment.getActivity(), uri);
				
				boolean canRead = df.isDirectory();
				DocumentFile parent = df.getParentFile();
				if(parent!=null)
				{
					parent.toString();
				}
				String fileName = df.getName();
				Uri docUri = df.getUri();
				if(docUri!=null)
				{
					docUri.toString();
				}
				String docName = df.getName();
				canRead = df.canRead();
				String ft = df.getType();
				// Files are imported only from Android N up; on older versions this branch only
				// takes the permission.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
				// A URI on local storage is turned into a plain File and scanned only if that
				// folder is readable. A URI from any other provider is read through DocumentFile.
				if(FileUriUtil.isLocalStorageUri(uri))
				{
					File dir = new File(FileUriUtil.getFilePath(SynoVia.getAppContext(), df.getUri()));
					String p = dir.getAbsolutePath();
					canRead = dir.canRead();
					if (dir.canRead())
					{
						RouteFilterFragment.addMapFiles(listFragment, dir);
					}
				}
				else {
					RouteFilterFragment.importDocumentFiles(listFragment, df);
				}
				}
			}
		} catch (Exception e) {
			Logger2.logError("SynoVia", "Map load " + e);
		}

		// Sent on success and failure alike, because the catch above takes every Exception and
		// only logs it.
		listFragment.progressHandler.sendEmptyMessage(0);
		
	}

}
