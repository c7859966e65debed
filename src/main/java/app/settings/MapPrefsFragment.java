/*
 * Lets the user choose the folders the map feature uses for maps, themes, exports, scanning and
 * tile cache, and sets rendering options, keeping each choice in the default shared preferences.
 * Each directory preference opens either the system tree picker (when
 * StoragePaths.useInternalStorage is set on Android Q or later) or the in-app DirDialog, and
 * onActivityResult tells the answers apart by request code. DirDialog answers with a "RESULT_PATH"
 * file path, and the system picker answers with a URI in getData(). Long jobs (cache folder
 * change, map scan) run as AsyncTasks that show a progress dialog until onPostExecute. Options
 * that change rendering put "layoutchange", "mapreload" or "stylechange" flags in the activity
 * result for the caller to act on.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import app.bitmap.PixelConfig;
import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.map5.MultiMapLayer;
import tiles.TileReloadTask;
import app.tiles.store.CacheDirectories;
import app.track.MapManager;
import app.track.RouteArea;
import app.ui.MapLayoutDialog;
import app.ui.NvChartDialog;
import geo2.Vector2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

public class MapPrefsFragment extends PreferenceFragmentCompat {

	/**
	 * Request codes for startActivityForResult; onActivityResult picks its branch by comparing
	 * against these, so each must be unique within this fragment.
	 */
	private static final int REQUEST_MAP_DIR_PATH = 117;
	private static final int REQUEST_MAP_THEME_DIR_PATH = 118;
	private static final int REQUEST_EXPORT_DIR_PATH = 119;
	private static final int REQUEST_SCAN_DIR_PATH = 106;
	private static final int REQUEST_CACHE_DIR_PATH = 107;
	private static final int LAYOUT_REQUEST_DIR_IMPORT = 104;

	public static final int zero = 0;
	/**
	 * Current map directory as a URI: either a file: URI from DirDialog, a tree URI from the
	 * system picker, or a plain absolute path parsed as a URI.
	 */
	public Uri mapDir;
	public Uri mapThemeDir;
	public Uri exportDir;
	/**
	 * String form of the scan folder; ScanTask checks it for a "content:" prefix to choose between
	 * document-tree scanning and plain file scanning.
	 */
	public String scanDirPath;
	public Uri scanDir;

	/**
	 * Builds a list with one more entry than MapManager.mapFilePaths: entry 0 is "None" with value
	 * -1, and each path gets its zero-based position as value. For paths a and b the entries are
	 * [None, a, b] and the values [-1, 0, 1]; an empty path list leaves only "None".
	 */
	public void fillFallbackEntries(ListPreference fallbackmap) {

		String[] entries = new String[MapManager.mapFilePaths.size() + 1];
		String[] values = new String[MapManager.mapFilePaths.size() + 1];

		entries[0] = "None";
		values[0] = Integer.toString(-1);
		int pos = 0;

		for (String mapPath: MapManager.mapFilePaths) {
			entries[pos + 1] = mapPath;
			values[pos + 1] = Integer.toString(pos);
			++pos;
		}

		fallbackmap.setEntries(entries);
		fallbackmap.setEntryValues(values);
	}

	/**
	 * Changes the tile cache folder: the background step empties the "online" cache subfolder, and
	 * the UI step prepares the new folder and stores it under "cachedir". The string parameter is
	 * the new folder path and passes through doInBackground unchanged to onPostExecute.
	 */
	public class CacheDirTask extends AsyncTask<String, Void, String> {

		public ProgressDialog dialog = null;

		public CacheDirTask(Context context) {
			if (getActivity() != null) {
				dialog = new ProgressDialog(getActivity());
			} else {
				dialog = new ProgressDialog(MapPrefsFragment.this.getActivity());
			}
			dialog.setProgressStyle(-3);
		}

		@Override
		public void onPreExecute() {
			dialog.setTitle("");
			dialog.setMessage(SynoVia.getAppContext().getResources().getText(R.string.waiting));
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		public String doInBackground(String... param) {

			// Runs off the UI thread because emptying the cache folder can touch many files; the
			// result is simply the first parameter.
			CacheDirectories.clearSubdir(SynoVia.getAppContext(), "online");
			return param[0];
		}

		@Override
		public void onPostExecute(final String cacheDir) {

			// An empty path skips all folder work and the preference write, but the dialog is
			// still dismissed below.
			if (!cacheDir.equals("")) {

				String state = Environment.getExternalStorageState();

				// Folder creation and the .nomedia marker are only attempted while external
				// storage is mounted; the "cachedir" preference is written either way.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					File dir = new File(cacheDir);
					if (!dir.exists()) {
						dir.mkdirs();
						// The one-byte .nomedia file marks the folder so media scanners skip the
						// cached tiles; it is written whether the folder is new or already
						// existed, and write errors are ignored.
						File noMedia = new File(cacheDir, ".nomedia");
						try {
							FileOutputStream fo = new FileOutputStream(noMedia);
							fo.write(0);
							fo.close();
						} catch (IOException e) {
						}
					} else {

						File noMedia = new File(cacheDir, ".nomedia");
						try {
							FileOutputStream fo = new FileOutputStream(noMedia);

							fo.write(0);
							fo.close();
						} catch (IOException e) {
						}
					}
				}
				SharedPreferences.Editor editor = android.preference.PreferenceManager
						.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
				editor.putString("cachedir", cacheDir);
				EditorCompat.applyEditor(editor);

			}
			// Dismisses only if still showing, so a dialog already closed elsewhere is not
			// dismissed twice.
			if (dialog.isShowing()) {
				dialog.dismiss();
			} 
		}
	}

	/**
	 * Checks the known maps against disk, then scans the chosen folder for new maps; runs with a
	 * non-cancelable progress dialog and MapManager.scanning set for its whole duration.
	 */
	public class ScanTask extends AsyncTask<Void, Void, Void> {

		public ProgressDialog dialog = null;

		public ScanTask(Context context) {
			// Locks the screen orientation so a rotation does not recreate the activity while the
			// scan runs; onPostExecute sets it back to sensor-driven.
			requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			if (getActivity() != null) {
				dialog = new ProgressDialog(getActivity());
			} else {
				dialog = new ProgressDialog(MapPrefsFragment.this.getActivity());
			}
			dialog.setProgressStyle(-3);
		}

		@Override
		public void onPreExecute() {
			// MapManager.scanning is set on the UI thread before the background work starts, and it
			// is cleared in onPostExecute.
			MapManager.scanning = true;
			dialog.setTitle("");
			dialog.setMessage(SynoVia.getAppContext().getResources().getText(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);

			dialog.show();
		}

		@Override
		public Void doInBackground(Void... param) {

			// Missing maps are collected first and removed in a second loop so MapManager.maps is
			// not modified while it is being iterated.
			ArrayList<Long> removeMaps = new ArrayList<>();
			for (RouteArea mapProp: MapManager.maps) {
				File mapFile = new File(mapProp.source);
				if (!mapFile.exists()) {
					removeMaps.add(mapProp.routeId);
				}
			}

			for (Long mapId: removeMaps) {
				MapManager.removeMap(mapId);
			}

			int mapsCount = 0;
			// A scan folder chosen through the system picker is stored as a content: tree URI and
			// must be read through DocumentFile; anything else is treated as a file-system path.
			if (scanDirPath.startsWith("content:")) {

				DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), Uri.parse(scanDirPath));
				// If the tree cannot be opened or read, mapsCount stays 0 and no folder is
				// scanned.
				if (pickedDir != null && pickedDir.canRead()) {
					mapsCount = MapManager.scanDocumentFolder(pickedDir);
				}
			} else {
				mapsCount = MapManager.scanFolder(new File(scanDirPath));
			}

			// Only a scan that found at least one map sets the app-wide dialogShown flag.
			if (mapsCount > 0) {
				SynoVia.dialogShown = true;
			}

			// Runs after every scan, including one that found nothing, still on the background
			// thread.
			MultiMapLayer.replaceNautilusMaps();

			return null;
		}

		@Override
		public void onPostExecute(final Void param) {
			// Cleared before the dialog is dismissed and the orientation lock lifted, ending the
			// window opened in onPreExecute.
			MapManager.scanning = false;
			if (dialog.isShowing()) {
				dialog.dismiss();
			} 
			requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent in) {
		super.onActivityResult(requestCode, resultCode, in);

		Preference mapDirPref;
		Uri mapDirUri = null;

		if (requestCode == REQUEST_SCAN_DIR_PATH && resultCode == Activity.RESULT_OK) {

			// DirDialog answers with a file path: the folder is saved both as a file: URI under
			// "scan_directory" and as a plain path under "scandir".
			if (in.hasExtra("RESULT_PATH")) {
				File result = new File(in.getExtras().getString("RESULT_PATH"));
				scanDirPath = result.getPath();

				scanDir = Uri.fromFile(result);
				saveUriPref(SynoVia.getAppContext(), "scan_directory", scanDir);

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
				editor.putString("scandir", scanDirPath);
				EditorCompat.applyEditor(editor);

			} else {
				// The system tree picker answers with a URI; this path is only taken on KitKat or
				// later, so on older versions nothing is stored.
				Uri uri = in.getData();
				DocumentFile pickedDir = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Uri uriN = uri.normalizeScheme();
					String suriN = "null";
					if (uriN != null) {
						suriN = uriN.toString();
					}
					String path = uri.getPath();
					String lp = uri.getLastPathSegment();
					pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
					boolean isDirectory = pickedDir.isDirectory();
					DocumentFile parent = pickedDir.getParentFile();
					String sparent = "null";
					if (parent != null) {
						sparent = parent.toString();
					}

					String dirName = pickedDir.getName();
					Uri u = pickedDir.getUri();
					String su = "null";
					if (u != null) {
						su = u.toString();
					}

					String name = pickedDir.getName();
					boolean canRead = pickedDir.canRead();
					String type = pickedDir.getType();

					// Only a readable tree is accepted; the persistable grant is taken first so
					// the folder stays accessible after the app restarts.
					if (pickedDir.canRead()) {

						takePersistableUri(uri, in);
						// For URIs whose string contains this fixed authority substring, the code
						// tries to map the tree to a real file path; if that directory is readable
						// and writable, the stored value becomes its plain absolute path instead
						// of the content URI.
						if (uri.toString().contains("org.example.navigator.app")) {
							String filePath = FileUriUtil.getFilePath(getActivity(),
									pickedDir.getUri());
							if (filePath != null) {
								File dir = new File(filePath);
								boolean canRd = dir.canRead();
								boolean canWr = dir.canWrite();
								if (dir.canWrite() && dir.canRead()) {
									uri = Uri.parse(dir.getAbsolutePath());
								}
								scanDirPath = filePath;

								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
								editor.putString("scandir", scanDirPath);
								EditorCompat.applyEditor(editor);
							}
						}
						// Whatever uri holds now (tree URI or absolute path) becomes the final
						// "scandir" value and the "scan_directory" URI.
						scanDirPath = uri.toString();
						scanDir = uri;

						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
						editor.putString("scandir", scanDirPath);
						EditorCompat.applyEditor(editor);
						saveUriPref(SynoVia.getAppContext(), "scan_directory", uri);
					}
				}
			}

			Preference scandirPref = findPreference("scandir");

			if (scandirPref == null) {
				return;
			}
			// Uri.decode shows escaped characters in readable form, so a tree URI ending in
			// "primary%3AMaps" displays as "primary:Maps".
			scandirPref.setSummary(Uri.decode(scanDir.toString()));

		} else if (requestCode == REQUEST_MAP_DIR_PATH && resultCode == Activity.RESULT_OK) {
			// Map folder from DirDialog: stored as a file: URI under "map_directory".
			if (in.hasExtra("RESULT_PATH")) {

				mapDir = Uri.fromFile(new File(
						in.getExtras().getString("RESULT_PATH")));
				saveUriPref(SynoVia.getAppContext(), "map_directory", mapDir);

			} else {
				mapDirUri = in.getData();
				boolean canRd = false;
				boolean canWr = false;
				DocumentFile pickedDir = null;

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Uri uri = mapDirUri.normalizeScheme();
					String suriN = "null";
					if (uri != null) {
						suriN = uri.toString();
					}
					String path = mapDirUri.getPath();
					String lp = mapDirUri.getLastPathSegment();
					pickedDir = DocumentFile.fromTreeUri(getActivity(), mapDirUri);
					boolean isDirectory = pickedDir.isDirectory();
					DocumentFile parent = pickedDir.getParentFile();
					String sparent = "null";
					if (parent != null) {
						sparent = parent.toString();
					}

					String dirName = pickedDir.getName();
					Uri u = pickedDir.getUri();
					String su = "null";
					if (u != null) {
						su = u.toString();
					}

					String name = pickedDir.getName();
					canRd = pickedDir.canRead();
					isDirectory = pickedDir.isDirectory();

					// Unlike the scan folder, the map folder must be both readable and writable
					// before it is accepted.
					if (pickedDir.canRead() && pickedDir.canWrite()) {

						takePersistableUri(mapDirUri, in);
						if (mapDirUri.toString().contains("org.example.navigator.app")) {

							String filePath = FileUriUtil.getFilePath(getActivity(),
									pickedDir.getUri());
							if (filePath != null) {
								File dir = new File(filePath);
								canRd = dir.canRead();
								canWr = dir.canWrite();

								// Same mapping as for the scan folder: an accessible real
								// directory replaces the content URI with its absolute path.
								if (dir.canWrite() && dir.canRead()) {
									mapDirUri = Uri.parse(dir.getAbsolutePath());
								}
							}
						}
						mapDir = mapDirUri;
						saveUriPref(SynoVia.getAppContext(), "map_directory", mapDir);
					}
				}
			}

			mapDirPref = findPreference("mapdir");
			if (mapDirPref == null) {
				return;
			}
			mapDirPref.setSummary(Uri.decode(mapDir.toString()));

		} else if (requestCode == REQUEST_MAP_THEME_DIR_PATH && resultCode == Activity.RESULT_OK) {
			// Theme folder: same handling as the map folder, stored under the
			// "map_theme_dirrectory" key, which loadMapThemeDir reads back.
			if (in.hasExtra("RESULT_PATH")) {

				mapThemeDir = Uri.fromFile(new File(
						in.getExtras().getString("RESULT_PATH")));
				saveUriPref(SynoVia.getAppContext(), "map_theme_dirrectory", mapThemeDir);

			} else {
				mapDirUri = in.getData();
				boolean canRd = false;
				boolean canWr = false;
				DocumentFile pickedDir = null;

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Uri uri = mapDirUri.normalizeScheme();
					String suriN = "null";
					if (uri != null) {
						suriN = uri.toString();
					}
					String path = mapDirUri.getPath();
					String lp = mapDirUri.getLastPathSegment();
					pickedDir = DocumentFile.fromTreeUri(getActivity(), mapDirUri);
					boolean isDirectory = pickedDir.isDirectory();
					DocumentFile parent = pickedDir.getParentFile();
					String sparent = "null";
					if (parent != null) {
						sparent = parent.toString();
					}

					String dirName = pickedDir.getName();
					Uri u = pickedDir.getUri();
					String su = "null";
					if (u != null) {
						su = u.toString();
					}

					String name = pickedDir.getName();
					canRd = pickedDir.canRead();
					String type = pickedDir.getType();

					if (pickedDir.canRead() && pickedDir.canWrite()) {

						takePersistableUri(mapDirUri, in);
						if (mapDirUri.toString().contains("org.example.navigator.app")) {

							String filePath = FileUriUtil.getFilePath(getActivity(),
									pickedDir.getUri());
							if (filePath != null) {
								File dir = new File(filePath);
								canRd = dir.canRead();
								canWr = dir.canWrite();

								if (dir.canWrite() && dir.canRead()) {
									mapDirUri = Uri.parse(dir.getAbsolutePath());
								}
							}
						}
						mapThemeDir = mapDirUri;
						saveUriPref(SynoVia.getAppContext(), "map_theme_dirrectory", mapThemeDir);
					}
				}
			}

			mapDirPref = findPreference("themedir");
			if (mapDirPref == null) {
				return;
			}
			mapDirPref.setSummary(Uri.decode(mapThemeDir.toString()));

		} else if (requestCode == REQUEST_EXPORT_DIR_PATH && resultCode == Activity.RESULT_OK) {
			// Export folder: the DirDialog path is stored as a file: URI under "export_directory";
			// the picker URI goes through the same checks and path mapping as the map folder.
			if (in.hasExtra("RESULT_PATH")) {

				exportDir = Uri.fromFile(new File(
						in.getExtras().getString("RESULT_PATH")));
				saveUriPref(SynoVia.getAppContext(), "export_directory", exportDir);

			} else {
				mapDirUri = in.getData();
				boolean canRd = false;
				boolean canWr = false;
				DocumentFile pickedDir = null;

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Uri uri = mapDirUri.normalizeScheme();
					String suriN = "null";
					if (uri != null) {
						suriN = uri.toString();
					}
					String path = mapDirUri.getPath();
					String lp = mapDirUri.getLastPathSegment();
					pickedDir = DocumentFile.fromTreeUri(getActivity(), mapDirUri);
					boolean isDirectory = pickedDir.isDirectory();
					DocumentFile parent = pickedDir.getParentFile();
					String sparent = "null";
					if (parent != null) {
						sparent = parent.toString();
					}

					String dirName = pickedDir.getName();
					Uri u = pickedDir.getUri();
					String su = "null";
					if (u != null) {
						su = u.toString();
					}

					String name = pickedDir.getName();
					canRd = pickedDir.canRead();
					canWr = pickedDir.canWrite();

					if (pickedDir.canRead() && pickedDir.canWrite()) {

						takePersistableUri(mapDirUri, in);
						if (mapDirUri.toString().contains("org.example.navigator.app")) {

							String filePath = FileUriUtil.getFilePath(getActivity(),
									pickedDir.getUri());
							if (filePath != null) {
								File dir = new File(filePath);
								canRd = dir.canRead();
								canWr = dir.canWrite();

								if (dir.canWrite() && dir.canRead()) {
									mapDirUri = Uri.parse(dir.getAbsolutePath());
								}
							}
						}
					}
					exportDir = mapDirUri;
					saveUriPref(SynoVia.getAppContext(), "export_directory", exportDir);
				}
			}
			mapDirPref = findPreference("exportdir");
			if (mapDirPref == null) {
				return;
			}
			mapDirPref.setSummary(Uri.decode(exportDir.toString()));
		} else if (requestCode == REQUEST_CACHE_DIR_PATH && resultCode == Activity.RESULT_OK) {
			// The chosen cache folder is handed to CacheDirTask, which empties the online cache
			// before storing the new path.
			new CacheDirTask(getActivity().getBaseContext()).execute(
					in.getExtras().getString("RESULT_PATH"));
		} else if (requestCode == LAYOUT_REQUEST_DIR_IMPORT && resultCode == Activity.RESULT_OK) {
			// Theme file chosen through DirDialog: its parent folder is remembered as
			// "layoutimportdir" so the next DirDialog opens there.
			if (in.hasExtra("RESULT_PATH")) {
				String path = in.getExtras().getString("RESULT_PATH");

				Context context = SynoVia.getAppContext();
				String dirPath = new File(path).getParentFile().getPath();
				SharedPreferences.Editor editor = android.preference.PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				editor.putString("layoutimportdir", dirPath);

				EditorCompat.applyEditor(editor);

				// A zip may hold several themes: the user picks one entry and the stored theme
				// value becomes "path,index", e.g. "/themes/sea.zip,2" for the third entry.
				if (path.toLowerCase().endsWith(".zip")) {
					try {

						Vector2 entries = new Vector2(new ZipInputStream(new FileInputStream(path)));
						String[] sensors = new String[entries.entries.size()];
						int ids = 0;
						for (String item: entries.entries) {
							sensors[ids++] = item;
						}

						// An empty archive shows no dialog and leaves the theme unchanged.
						if (!entries.entries.isEmpty()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.mapstheme_title)
									.setSingleChoiceItems(sensors, -1, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											String value = in.getExtras().getString("RESULT_PATH") + "," + which;
											String theme = AppSettings.getLayoutTheme(SynoVia.getAppContext());
											// Only a value different from the stored theme
											// triggers the costly steps: the "r4menu" preference
											// is dropped, the disk tile cache is cleared and
											// TileReloadTask re-renders tiles with the new theme.
											if (!value.equals(theme)) {
												AppSettings.setLayoutTheme(SynoVia.getAppContext(), value);
												//remove menu
												PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
														.edit().remove("r4menu").apply();
												CacheDirectories.clearDiskCache();
												new TileReloadTask(getActivity()).execute("");
											}
										}
									});

							builder.create().show();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					// A plain XML theme file is stored by its path alone, with the same cache
					// clearing and reload when it differs from the current theme.
					String theme = AppSettings.getLayoutTheme(SynoVia.getAppContext());
					if (!path.equals(theme)) {
						AppSettings.setLayoutTheme(SynoVia.getAppContext(), path);
						//remove menu
						PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
								.edit().remove("r4menu").apply();
						CacheDirectories.clearDiskCache();
						new TileReloadTask(getActivity()).execute("");
					}
				}

			} else {
				// Theme file from the system picker: path starts as the URI string and is replaced
				// by a real file path when FileUriUtil can resolve one on Lollipop or later; path
				// is used for the .zip test and as the value of a plain XML theme.
				String path = in.getData().getAuthority();
				path = in.getData().toString();
				Uri uri = in.getData();
				boolean isResolvable = FileUriUtil.isResolvableUri(uri);
				if (isResolvable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					String filePath = FileUriUtil.getFilePath(SynoVia.getAppContext(), uri);
					if (filePath != null) {
						path = filePath;
					}
				}

				if (path.toLowerCase().endsWith(".zip")) {
					try {
						// The archive is opened through the content resolver from the URI, so
						// reading works even when no file path was resolved.
						InputStream is = SynoVia.getAppContext().getContentResolver().openInputStream(uri);
						ZipInputStream zfile = new ZipInputStream(is);
						Vector2 entries = new Vector2(zfile);
						String[] sensors = new String[entries.entries.size()];
						int ids = 0;
						for (String item: entries.entries) {
							sensors[ids++] = item;
						}
						if (!entries.entries.isEmpty()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.mapstheme_title)
									.setSingleChoiceItems(sensors, -1, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Uri uri = in.getData();
											// For zip themes the stored value uses the URI string,
											// not the resolved path, followed by ",index".
											String value = uri.toString() + "," + which;
											String theme = AppSettings.getLayoutTheme(SynoVia.getAppContext());
											if (!value.equals(theme)) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
													// The persistable grant is taken before the theme is
													// saved so the theme file can still be opened after
													// a restart.
													takePersistableUri(uri, in);
												}
												AppSettings.setLayoutTheme(SynoVia.getAppContext(), value);
												//remove menu
												PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
														.edit().remove("r4menu").apply();
												CacheDirectories.clearDiskCache();
												new TileReloadTask(getActivity()).execute("");
											}
										}
									});

							builder.create().show();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					String theme = AppSettings.getLayoutTheme(SynoVia.getAppContext());
					if (!path.equals(theme)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							takePersistableUri(uri, in);
						}
						AppSettings.setLayoutTheme(SynoVia.getAppContext(), path);
						//remove menu
						PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
								.edit().remove("r4menu").apply();
						CacheDirectories.clearDiskCache();
						new TileReloadTask(getActivity()).execute("");
					}
				}
			}
			// Set for every accepted theme file, even while the zip entry dialog is still open, so
			// the caller is told the layout may have changed.
			Intent result = new Intent();
			result.putExtra("layoutchange", true);
			getActivity().setResult(Activity.RESULT_OK, result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.map_prefs);

		mapDir = loadMapDir(SynoVia.getAppContext());

		Preference mapDirPref = findPreference("mapdir");

		// A stored map folder that fails to parse leaves mapDir null and the summary shows the
		// not_valid text.
		if (mapDir != null) {
			mapDirPref.setSummary(Uri.decode(mapDir.toString()));
		} else {
			mapDirPref.setSummary(R.string.not_valid);
		}
		mapDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent fileDialog = null;

				// The system tree picker is used only when StoragePaths.useInternalStorage is set
				// on Android Q or later; otherwise the in-app DirDialog is shown.
				if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					fileDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					fileDialog.addFlags(
							Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				} else {
					fileDialog = new Intent(getActivity(), DirDialog.class);

					Context otherContext = null;
					// createPackageContext throws NameNotFoundException when the chart plugin
					// package is not installed; otherContext then stays null and only the map file
					// extensions are offered.
					try {
						otherContext = SynoVia.getAppContext().createPackageContext("org.example.navigator.plugin.s57",
								Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
					} catch (PackageManager.NameNotFoundException e) {
					}

					// Extension lists are space-separated strings, so concatenating them and
					// splitting on spaces yields one array with both sets of extensions.
					String[] chartExtensions = (StoragePaths.mapFileExtensions
							+ (otherContext != null ? StoragePaths.chartFileExtensions : "")).split(" ");
					fileDialog.putExtra("FORMAT_FILTER", chartExtensions);

					fileDialog.putExtra("START_PATH", mapDir.toString());
					fileDialog.putExtra("CAN_SELECT_DIR", true);
				}

				startActivityForResult(fileDialog, REQUEST_MAP_DIR_PATH);

				return true;
			}
		});

		mapThemeDir = loadMapThemeDir(SynoVia.getAppContext());
		Preference mapThemePref = findPreference("themedir");

		if (mapThemePref != null) {
			if (mapThemeDir != null) {
				mapThemePref.setSummary(Uri.decode(mapThemeDir.toString()));
			} else {
				mapThemePref.setSummary(R.string.not_valid);
			}
			mapThemePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					Intent fileDialog = null;

					if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						fileDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						// This extra asks the system picker to show advanced storage locations; it
						// is the only picker here started without the persistable and write grant
						// flags.
						fileDialog.putExtra("android.content.extra.SHOW_ADVANCED", true);

					} else {
						fileDialog = new Intent(getActivity(), DirDialog.class);

						Context otherContext = null;
						try {
							otherContext = SynoVia.getAppContext().createPackageContext("org.example.navigator.plugin.s57",
									Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
						} catch (PackageManager.NameNotFoundException e) {
						}

						String[] chartExtensions = (StoragePaths.mapFileExtensions
								+ (otherContext != null ? StoragePaths.chartFileExtensions : "")).split(" ");
						fileDialog.putExtra("FORMAT_FILTER", chartExtensions);

						// DirDialog for the theme folder opens at the current map folder.
						fileDialog.putExtra("START_PATH", mapDir.toString());
						fileDialog.putExtra("CAN_SELECT_DIR", true);
					}
					startActivityForResult(fileDialog, REQUEST_MAP_THEME_DIR_PATH);

					return true;
				}
			});
		}

		exportDir = loadExportDir(SynoVia.getAppContext());
		Preference exportDirPref = findPreference("exportdir");

		if (exportDirPref != null) {
			if (exportDir != null) {
				exportDirPref.setSummary(Uri.decode(exportDir.toString()));
			} else {
				exportDirPref.setSummary(R.string.not_valid);
			}

			exportDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					Intent fileDialog = null;

					if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						fileDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						fileDialog.addFlags(
								Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					} else {
						fileDialog = new Intent(getActivity(), DirDialog.class);

						Context otherContext = null;
						try {
							otherContext = SynoVia.getAppContext().createPackageContext("org.example.navigator.plugin.s57",
									Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
						} catch (PackageManager.NameNotFoundException e) {
						}

						String[] chartExtensions = (StoragePaths.mapFileExtensions
								+ (otherContext != null ? StoragePaths.chartFileExtensions : "")).split(" ");
						fileDialog.putExtra("FORMAT_FILTER", chartExtensions);

						fileDialog.putExtra("START_PATH", mapDir.toString());
						fileDialog.putExtra("CAN_SELECT_DIR", true);
					}

					startActivityForResult(fileDialog, REQUEST_EXPORT_DIR_PATH);
					return true;
				}
			});
		}

		// The scan folder is read from two keys: "scandir" holds the path string and
		// "scan_directory" the URI; a parsable URI replaces the path string.
		scanDirPath = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
				.getString("scandir", StoragePaths.mapsDir);
		scanDir = parseUri(
				android.preference.PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
						.getString("scan_directory", StoragePaths.mapsDir));

		if (scanDir != null) {
			scanDirPath = scanDir.toString();
		}

		Preference scanDirPref = findPreference("scandir");

		scanDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// For a file path that does not exist yet, the folder and its .nomedia marker are
				// created before the picker opens, so DirDialog has somewhere to start.
				File dir = new File(scanDirPath);
				if (!dir.exists()) {
					dir.mkdirs();
					File noMedia = new File(scanDirPath, ".nomedia");
					try {
						FileOutputStream fo = new FileOutputStream(noMedia);

						fo.write(0);
						fo.close();
					} catch (IOException e) {
					}
				}

				Intent fileDialog = null;

				if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					fileDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					fileDialog.addFlags(
							Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				} else {
					fileDialog = new Intent(getActivity(), DirDialog.class);

					Context otherContext = null;
					try {
						otherContext = SynoVia.getAppContext().createPackageContext("org.example.navigator.plugin.s57",
								Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
					} catch (PackageManager.NameNotFoundException e) {
					}

					String[] chartExtensions = (StoragePaths.mapFileExtensions
							+ (otherContext != null ? StoragePaths.chartFileExtensions : "")).split(" ");
					fileDialog.putExtra("FORMAT_FILTER", chartExtensions);

					fileDialog.putExtra("START_PATH", scanDirPath);
					fileDialog.putExtra("CAN_SELECT_DIR", true);
				}

				// This request is started through the activity rather than the fragment, unlike
				// the other directory pickers.
				getActivity().startActivityForResult(fileDialog, REQUEST_SCAN_DIR_PATH);
				return true;
			}

		});

		scanDirPref.setSummary(scanDirPath);
		if (scanDir != null) {
			scanDirPref.setSummary(Uri.decode(scanDir.toString()));
		} else {
			scanDirPref.setSummary(R.string.not_valid);
		}

		Preference scandir = findPreference("scandirnow");
		scandir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Runs a rescan of the current scan folder in the background with a progress
				// dialog.
				new ScanTask(getActivity().getBaseContext()).execute();
				return true;
			}

		});

		Preference cleardir = findPreference("clearcachedir");
		cleardir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Offers three fixed choices followed by the names of the online cache subfolders;
				// the chosen row is handled by FragmentImportChoiceListener, which receives the
				// adapter.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(getResources().getText(R.string.mapset_clear));
				final ArrayAdapter<String> importFilesAdapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1);

				importFilesAdapter.add("All");
				importFilesAdapter.add("Offline Cache");
				importFilesAdapter.add("Online Cache");
				String res = CacheDirectories.getSubdir(SynoVia.getAppContext(), "online");
				ArrayList<String> onlineSubentries = new ArrayList<>();
				// Any failure while listing, including listFiles returning null, is swallowed and
				// leaves the online subfolder list empty or partial.
				try {
					File subDir = new File(res);
					if (subDir.exists() && subDir.isDirectory()) {
						for (File subEntry: subDir.listFiles()) {
							if (subEntry.isDirectory()) {
								onlineSubentries.add(subEntry.getName());
							}
						}
					}
				} catch (Exception err) {

				}
				// Subfolder names are sorted and added after the three fixed rows, so the fixed
				// rows keep positions 0 to 2.
				Collections.sort(onlineSubentries, new StringComparator(MapPrefsFragment.this));

				builder.setNegativeButton("cancel", new DismissClickListener(MapPrefsFragment.this));

				for (String subentry: onlineSubentries) {
					importFilesAdapter.add(subentry);
				}

				builder.setAdapter(importFilesAdapter,
						new FragmentImportChoiceListener(MapPrefsFragment.this, importFilesAdapter));

				builder.show();

				return true;
			}

		});

		ListPreference fallbackMapPref = (ListPreference) findPreference("fallbackmap");
		fillFallbackEntries(fallbackMapPref);
		// The list is rebuilt on each click so maps found after the screen opened appear;
		// returning false lets the ListPreference still open its own dialog.
		fallbackMapPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				fillFallbackEntries((ListPreference) preference);
				return false;
			}

		});

		final ListPreference selectTheme = (ListPreference) findPreference("selecttheme");
		if (selectTheme != null) {

			// Three fixed choices with values "0", "1" and "2"; the change listener below maps
			// these values to theme actions.
			CharSequence[] entries = new CharSequence[3];
			String[] values = new String[3];

			entries[0] = getResources().getText(R.string.menu_layout_default);
			values[0] = Integer.toString(0);

			entries[1] = "Osmarender";
			values[1] = Integer.toString(1);

			entries[2] = getResources().getText(R.string.menu_layout_load);
			values[2] = Integer.toString(2);

			selectTheme.setEntries(entries);
			selectTheme.setEntryValues(values);
		}

		selectTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Value "2" opens a file picker for an XML or zip theme, and the result is applied
				// in onActivityResult under LAYOUT_REQUEST_DIR_IMPORT; returning true stores "2"
				// even before a file is chosen.
				if (newValue.toString().equals("2")) {

					Intent fileDialog = null;

					if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						String[] mimeTypes = { "text/xml", "application/zip" };
						Uri startDir = loadMapThemeDir(SynoVia.getAppContext());

						fileDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						fileDialog.addCategory(Intent.CATEGORY_OPENABLE);
						fileDialog.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						fileDialog.setType("*/*");
						fileDialog.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
						fileDialog.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startDir);

					} else {
						fileDialog = new Intent(getActivity(), DirDialog.class);

						String[] format_filter = { "xml", "zip" };
						fileDialog.putExtra("FORMAT_FILTER", format_filter);

						// DirDialog starts in the last folder a theme was imported from, or
						// StoragePaths.rootDir before the first import.
						SharedPreferences sharedPref = android.preference.PreferenceManager
								.getDefaultSharedPreferences(SynoVia.getAppContext());

						String dstDir = sharedPref.getString("layoutimportdir", StoragePaths.rootDir);

						fileDialog.putExtra("START_PATH", dstDir);
						fileDialog.putExtra("CAN_SELECT_DIR", false);
						fileDialog.putExtra("CAN_SELECT_FILE", true);
					}

					startActivityForResult(fileDialog, LAYOUT_REQUEST_DIR_IMPORT);
				} else {
					// Value "0" selects "default"; any other value here (only "1" reaches this
					// branch) selects the second built-in theme.
					String s = "default";
					if (!newValue.toString().equals("0")) {
						s = "osmarender";
					}

					AppSettings.setLayoutTheme(SynoVia.getAppContext(), s);
					Intent result = new Intent();
					result.putExtra("layoutchange", true);
					getActivity().setResult(Activity.RESULT_OK, result);
				}

				return true;
			}

		});

		final ListPreference text_scale = (ListPreference) findPreference("text_scale");
		text_scale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The value is set by hand before the map view is refreshed, so getScreenCoords
				// already sees the new scale.
				text_scale.setValue(newValue.toString());

				if (SynoVia.mapFragment.mapView != null) {

					SynoVia.mapFragment.mapView.getScreenCoords();
				}

				return true;
			}

		});

		final ListPreference icon_scale = (ListPreference) findPreference("icon_scale");
		icon_scale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				icon_scale.setValue(newValue.toString());

				// drop the rendered svg icons kept in the private files
				for (String fileName: PixelConfig.instance.context.fileList()) {
					if (fileName.startsWith("svg-") && fileName.endsWith(".png")) {
						PixelConfig.instance.context.deleteFile(fileName);
					}
				}

				if (SynoVia.mapFragment.mapView != null) {

					SynoVia.mapFragment.mapView.getScreenCoords();
				}

				Intent result = new Intent();
				result.putExtra("mapreload", true);
				getActivity().setResult(Activity.RESULT_OK, result);

				return true;
			}

		});

		ListPreference slTileSize = (ListPreference) findPreference("mapsforgetilesize");

		// Summary is the XML summary plus the current entry, e.g. "Tile size" and "512" give "Tile
		// size: 512".
		String rsum = slTileSize.getSummary() + ": " + slTileSize.getEntry().toString();
		slTileSize.setSummary(rsum);
		slTileSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The value is set first so getEntry below returns the newly chosen entry.
				slTileSize.setValue(newValue.toString());

				Intent result = new Intent();
				result.putExtra("mapreload", true);
				getActivity().setResult(Activity.RESULT_OK, result);

				// The summary is rebuilt from the string resource, not the current summary, so ":
				// entry" is not appended again on each change.
				preference.setSummary(SynoVia.getAppContext().getText(R.string.mapsforgetilesize_summary)
						+ ": "
						+ slTileSize.getEntry().toString());

				return true;
			}

		});

		CheckBoxPreference cpRoadNames = (CheckBoxPreference) findPreference("drawmaplabelextra");
		cpRoadNames.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				Intent result = new Intent();
				result.putExtra("mapreload", true);
				getActivity().setResult(Activity.RESULT_OK, result);

				return true;
			}

		});

		CheckBoxPreference cpHill = (CheckBoxPreference) findPreference("hillshading");
		cpHill.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				Intent result = new Intent();
				result.putExtra("mapreload", true);
				getActivity().setResult(Activity.RESULT_OK, result);

				return true;
			}

		});

		Preference layoutPref = findPreference("layout_select");
		// The layout dialog is only offered when MapManager.mapSettings exists; otherwise its
		// preference is removed from the mapsforge_prefs category.
		if (MapManager.mapSettings != null) {
			layoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					AlertDialog alertDialog = MapLayoutDialog.createLayoutDialog(getActivity(),
							new MapLayoutDialog.LayoutResultCallback() {

								@Override
								public void onResult(int what) {

									// Only result code 1 from the layout dialog refreshes the map
									// view and reports "stylechange" to the caller.
									if (what == 1) {

										if (SynoVia.mapFragment.mapView != null) {

											SynoVia.mapFragment.mapView.getScreenCoords();
										}

										Intent result = new Intent();
										result.putExtra("stylechange", true);
										getActivity().setResult(Activity.RESULT_OK, result);
									}
								}
							});

					alertDialog.show();

					return true;
				}

			});
		} else {
			PreferenceCategory mapsforgePrefs = (PreferenceCategory) findPreference("mapsforge_prefs");
			mapsforgePrefs.removePreference(layoutPref);
		}

		PreferenceCategory mapsforgePrefs = (PreferenceCategory) findPreference("mapsforge_prefs");

		Preference nvChart = findPreference("nvchart");
		nvChart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean isPermissionOK = true;

				// On Android M and later the chart dialog needs READ_PHONE_STATE at run time; if
				// it is missing, an explanation with an OK button is shown instead and the chart
				// dialog is not opened this time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					final List<String> permissionsList = new ArrayList<String>();

					int phonePermission = getActivity().checkSelfPermission(
							Manifest.permission.READ_PHONE_STATE);
					if (phonePermission != PackageManager.PERMISSION_GRANTED) {
						permissionsList.add(Manifest.permission.READ_PHONE_STATE);
					}

					if (permissionsList.size() != 0) {

						String[] permissions = new String[permissionsList.size()];
						permissions = permissionsList.toArray(permissions);
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.permission_id)
								.setPositiveButton(R.string.ok, new FragmentProblemIdListener(MapPrefsFragment.this))
								.setNegativeButton(R.string.no, null)
								.show();

						isPermissionOK = false;
					}
				}
				if (isPermissionOK) {

					AlertDialog alertDialog = NvChartDialog.createNvChartDialog(getActivity());

					alertDialog.show();
				}
				return true;
			}

		});

		PreferenceCategory nvChartPrefs = (PreferenceCategory) findPreference("nvchart_prefs");

		final ListPreference worldMapId = (ListPreference) findPreference("worldmapid");
		if (worldMapId != null) {

			// Only maps with index 0 are offered; the first loop counts them so the arrays can
			// hold them plus the leading placeholder entry with value -1. With three maps of which
			// two have index 0, both arrays get three slots.
			ArrayList<RouteArea> mapList = MapManager.getSortedMaps(1);

			int anz = 0;
			for (RouteArea mapProperties: mapList) {
				if (mapProperties.index == 0) {
					++anz;
				}
			}

			int entryNum = anz + 1;

			String[] charts = new String[entryNum];
			String[] chartIds = new String[entryNum];
			int chartPos = 0;

			charts[chartPos] = (String) getResources().getText(R.string.entries_list_encryption_0);
			chartIds[chartPos] = Integer.toString(-1);

			for (RouteArea mapProperties: mapList) {
				if (mapProperties.index == 0) {
					++chartPos;
					charts[chartPos] = mapProperties.name;
					chartIds[chartPos] = Long.toString(mapProperties.routeId);
				}
			}
			worldMapId.setEntries(charts);
			worldMapId.setEntryValues(chartIds);
		}

		worldMapId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The value is set before the summary is built so getEntry returns the new choice.
				ListPreference id = (ListPreference) preference;
				id.setValue(newValue.toString());

				String label = getResources().getText(R.string.worldmap_summary)
						+ " " + id.getEntry();
				preference.setSummary(label);
				return true;
			}
		});

		// This gets the "display" string for the saved value.
		String entry = (String) worldMapId.getEntry();
		// Initial summary joins the resource text and the entry of the stored value with a space.
		CharSequence summary = getResources().getText(R.string.worldmap_summary) + " " + entry;
		worldMapId.setSummary(summary);

		// Re-reads "scandir", so after setup scanDirPath holds the stored path string, which
		// ScanTask later uses, while the summary shows the "scan_directory" URI.
		scanDirPath = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
				.getString("scandir", StoragePaths.mapsDir);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.layout_menu, menu);
	}

	/**
	 * Returns the stored export folder, or StoragePaths.exportDir when none is stored; null when
	 * the stored text cannot be parsed.
	 */
	public static Uri loadExportDir(Context context) {
		Uri dir = parseUri(
				android.preference.PreferenceManager.getDefaultSharedPreferences(context)
						.getString("export_directory", StoragePaths.exportDir));
		return dir;
	}

	/**
	 * Returns the stored map folder, defaulting to StoragePaths.mapsRootDir.
	 */
	public static Uri loadMapDir(Context context) {
		Uri dir = parseUri(
				android.preference.PreferenceManager.getDefaultSharedPreferences(context)
						.getString("map_directory", StoragePaths.mapsRootDir));
		return dir;
	}

	/**
	 * Returns the stored theme folder from the "map_theme_dirrectory" key, defaulting to
	 * StoragePaths.mapsLayoutDir.
	 */
	public static Uri loadMapThemeDir(Context context) {
		Uri dir = parseUri(
				android.preference.PreferenceManager.getDefaultSharedPreferences(context)
						.getString("map_theme_dirrectory", StoragePaths.mapsLayoutDir));
		return dir;
	}

	/**
	 * Wraps Uri.parse so any exception, such as a null string, is logged and turned into a null
	 * result instead of propagating.
	 */
	public static Uri parseUri(final String uriValue) {
		Uri ret = null;
		try {
			ret = Uri.parse(uriValue);
		} catch (Exception err) {
			Logger2.logError("MapPrefs", "can't read Uri string " + uriValue);
		}
		return ret;
	}

	/**
	 * Stores the URI as its string form; SharedPreferences treats putString with null as a
	 * removal, so a null value makes the load methods fall back to their defaults. apply() updates
	 * memory at once and writes to disk in the background.
	 */
	public static void saveUriPref(Context context, String name, Uri value) {
		final SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();

		if (value != null) {
			editor.putString(name, value.toString());
		} else {
			editor.putString(name, null);
		}
		editor.apply();
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public final void takePersistableUri(Uri uri, Intent intent) {
		// Keeps only the read and write grant bits the picker put on the result intent, e.g.
		// read|write|persistable becomes read|write; takePersistableUriPermission throws a
		// SecurityException when the URI has no persistable grant.
		int modeFlags =
				intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		getActivity().getContentResolver().takePersistableUriPermission(uri, modeFlags);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The action bar home button closes the hosting activity; every item is still passed on to
		// the superclass.
		if (id == android.R.id.home) {
			getActivity().finish();
		}

		return (super.onOptionsItemSelected(item));
	}
}
