/*
 * Lists the offline maps held by MapManager as a filterable, single-choice list, and imports,
 * downloads, edits, deletes and returns maps to the hosting activity. MapListAdapter draws rows
 * from the maps list, and its MapFilter narrows them by a case-insensitive name match on the text
 * typed into searchEdit. The add, folder and download controls start pickers with request codes
 * 104, 105, 115 and 108. onActivityResult only stores a RESULT_OK result, and onResume later
 * dispatches it to the importers or to the download workers (DownloadThread, FileDownloadTask,
 * MapUnzipTask). After most changes the list is rebuilt from MapManager.getSortedMaps(sortMode),
 * and the selection is reapplied from MapManager.firstMapId.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.ListFragment;

import app.track.MapManager;
import app.track.NvDataManager;
import app.track.RouteArea;
import app.geo2.TileMath;
import app.files.StoragePaths;
import app.files.Logger2;
import app.settings.AppSettings;
import app.settings.MapPrefsFragment;
import app.settings.EditorCompat;
import app.geo.FileUriUtil;
import app.map.NullSafeStrings;
import synovia.tiles.LayoutDownloadTask;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.sailtimer.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class RouteFilterFragment extends	ListFragment {

	public static final int zero = 0;
	
	/**
	 * List the adapter shows. Rebuilds reassign it to a fresh MapManager.getSortedMaps result, and
	 * onDestroyView sets it to null, so code must not keep a reference to an older instance.
	 */
	public ArrayList<RouteArea> maps;
	public ArrayAdapter<RouteArea> adapter;
	public EditText searchEdit;
	public View emptyView;
	public SearchView searchView;
	/**
	 * requestCode, resultCode and resultIntent hold the last RESULT_OK picker result from
	 * onActivityResult until onResume consumes it.
	 */
	public int requestCode;
	public int resultCode;
	public Intent resultIntent;
	/**
	 * Handler that receives the outcome of a folder import; onResume replaces it before each
	 * import it starts.
	 */
	public Handler progressHandler;
	/**
	 * selectedPosition and selectedId use -1 for "nothing selected". getView compares selectedId
	 * with each row's routeId to decide which row is highlighted and gets the button strip.
	 */
	public int selectedPosition = -1;
	public long selectedId = -1;
	public String filterText = "";
	/**
	 * Sort key passed to MapManager.getSortedMaps. onCreateView overwrites this initial 1 with the
	 * "mapsortid" preference (default 0), and the options menu sets it to 0 or 1.
	 */
	public int sortMode = 1;
	/**
	 * Set by onActivityResult and cleared at the end of onResume, so each stored result is
	 * processed at most once.
	 */
	public boolean hasPendingResult = false;

	/**
	 * Caches a row's subviews in the row's tag, so a recycled row reuses them instead of looking
	 * each one up again.
	 */
	public class ViewHolder {
 
        public CheckedTextView nameView;
        public ImageView showMapButton;
        public ImageView editButton;
        public ImageView calibrateButton;
        public ImageView infoButton;
        public ImageView deleteButton;
        public LinearLayout entryLayout;
        public LinearLayout editLayout;

    }	

	/**
	 * Keeps every map in allMaps and the rows currently shown in visibleMaps. Both start as the
	 * same list object. getCount, getItem and getView read only visibleMaps, so every position
	 * handed to the fragment's handlers is a position in the filtered list.
	 */
	public class MapListAdapter extends ArrayAdapter {
		public MapFilter filter;
		public ArrayList<RouteArea> allMaps;
		public ArrayList<RouteArea> visibleMaps;

		public MapListAdapter(Context context, int resource, ArrayList<RouteArea> maps) {
			super(context, resource, maps);
			allMaps = maps;
			visibleMaps = maps;
		}

		@Override
		public int getCount() {
			return visibleMaps.size();
		}

		@Override
		public Object getItem(int p) {
			// A position past the end of the filtered list returns null instead of throwing.
			if (p >= visibleMaps.size())
				return null;
			return visibleMaps.get(p);
		}
		
		/**
		 * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
		 * visibleMaps is only swapped on the UI thread.
		 */
		public class MapFilter extends Filter {

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
            	
            	// The filtered list replaces visibleMaps wholesale. A null or empty constraint
            	// hands back allMaps itself, which makes both fields share one list again.
            	visibleMaps = (ArrayList<RouteArea>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
            	FilterResults results = new FilterResults();
            	ArrayList<RouteArea> filteredResult = new ArrayList<RouteArea>();
                if (constraint == null || constraint.toString().length() <= 0) {
                    synchronized (allMaps) {
                    	results.values = allMaps;
                        results.count = allMaps.size();
                    }
                } else {
                	// The substring test ignores case on both sides; for example, the constraint
                	// "sea" keeps a map named "North Sea" and drops "Harbour".
                	for (int i = 0; i< allMaps.size(); i++) {
                		RouteArea p =  allMaps.get(i);
                            if (p.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            	filteredResult.add(p);
                    	}
                	}

                	results.values = filteredResult;
                    results.count = filteredResult.size();
                }
                return results;
            }
        }

		@Override
		public Filter getFilter() {
	        // Created on first use and then reused, so repeated filter calls share one MapFilter
	        // and its pending work.
	        if (filter == null) {
	        	filter = new MapFilter();
	        }
	        return filter;
		}	     		

		@Override
		public View getView(final int p, View v, ViewGroup a) {

			ViewHolder viewHolder = null;

			// A fresh row is inflated only when the list offers no recycled view; a recycled row
			// brings its ViewHolder back through getTag.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_2_map, null);

	            viewHolder = new ViewHolder();
	            viewHolder.nameView = (CheckedTextView) v.findViewById(R.id.textoben);
	            viewHolder.entryLayout = (LinearLayout) v.findViewById(R.id.entry);
	            viewHolder.editLayout = (LinearLayout) v.findViewById(R.id.editfield);
	            viewHolder.showMapButton = (ImageView) v.findViewById(R.id.showmap);
	            viewHolder.editButton = (ImageView) v.findViewById(R.id.showedit);
	            viewHolder.calibrateButton = (ImageView) v.findViewById(R.id.showcalibrate);
	            viewHolder.infoButton = (ImageView) v.findViewById(R.id.showinfo);
	            viewHolder.deleteButton = (ImageView) v.findViewById(R.id.showdelete);

	            v.setTag(viewHolder);

	        } else {

	            viewHolder = (ViewHolder) v.getTag();

	        }
			
			// Reads the filtered list, so p must be a position in visibleMaps, not in allMaps.
			RouteArea ao = visibleMaps.get(p);
			if (ao == null)
				return v;
			if (viewHolder.nameView != null) {
				// Appends markers to the name: index 1 adds " (o)" and a disabled map adds "
				// (nc)". For example, "Bay" with index 1 and enabled false shows as "Bay (o)
				// (nc)".
				viewHolder.nameView.setText(ao.name + (ao.index == 1 ? " (o)" : "") +  (!ao.enabled ? " (nc)" : ""));
				if (ao.routeId == selectedId)
					viewHolder.nameView.setChecked(true);
				else
					viewHolder.nameView.setChecked(false);
				// The selected row is checked, gets the lighter background and shows its edit
				// strip; every other row is unchecked, darker and has the strip hidden.
				viewHolder.entryLayout.setBackgroundResource(ao.routeId == selectedId ? R.color.darkgray : R.color.darkergray);
				if (viewHolder.editLayout != null) {
					if (ao.routeId == selectedId)
						viewHolder.editLayout.setVisibility(View.VISIBLE);
					else
						viewHolder.editLayout.setVisibility(View.GONE);
				}
				// The calibrate button appears only on the selected row, only when lastUpdate is
				// 0, and only for an image source. The extension runs from the last dot;
				// "Chart.PNG" gives ".png" and shows the button.
				if (viewHolder.calibrateButton != null && ao.routeId == selectedId && ao.lastUpdate == 0) {
					String typ = "none";
					// A source without a dot makes substring(-1) throw. typ then stays "none",
					// which is not in the image list, so the button is hidden.
					try {
						typ = ao.source.substring(ao.source.lastIndexOf(".")).toLowerCase();
					} catch (Exception e) {}
					
					if (".png .jpg .bmp .tif .tiff".contains(typ))
						viewHolder.calibrateButton.setVisibility(View.VISIBLE);
					else
						viewHolder.calibrateButton.setVisibility(View.GONE);
				}
				else
					viewHolder.calibrateButton.setVisibility(View.GONE);
			}
			
			// Click handlers are attached only to the selected row, because only that row's edit
			// strip is visible. Each handler captures the filtered position p.
			if (ao.routeId == selectedId) {
				if (viewHolder.showMapButton != null) {
					viewHolder.showMapButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							showMap(p);
						}
					});
				}
				if (viewHolder.editButton != null) {
					viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							showEditDialog(adapter.getItem(p).routeId);
						}
					});
				}
				if (viewHolder.infoButton != null) {
					viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Finds the MapManager index for the route id and builds a small HTML
							// page with the map's name, storage path and timestamp, which the
							// WebView below displays.
							long id = adapter.getItem(p).routeId;
							int i = MapManager.indexOfMapId(id);

							String host = "Name: " + MapManager.getMapName(i) + "\n<br/>";
							host += "Storage: " + MapManager.getMapPath(i) + "\n<br/>";
							host += "Date: " + new Date(MapManager.getMapAt(i).timeMillis) + "\n<br/>";

							getActivity().getApplicationContext();
					        final Dialog dialog = new Dialog(getActivity());
					        final View myView;
					        // If the dialog layout cannot be set up, the error is logged and no
					        // dialog is shown.
					        try {
					        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					        	myView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_html, null);
					        	myView.setMinimumWidth(300);
							} catch (Exception e) {
								Logger2.logErrorWithException("OfflineMapListFragment", "Exception.", e);
								return;
							}								

				        	dialog.setContentView(myView);

							TextView textOsm = (TextView) myView.findViewById(R.id.osmname);
							textOsm.setText("Map Info");

							WebView wv = (WebView) myView.findViewById(R.id.text);
							wv.setWebViewClient(new ExternalLinkClient(RouteFilterFragment.this, dialog));
							wv.loadData(host, "text/html; charset=utf-8", "utf-8");
							
							ImageView view = (ImageView)myView.findViewById(R.id.close);
							view.setOnClickListener(new ViewDismissListener(RouteFilterFragment.this, dialog));
							// Touches outside the info dialog do not close it; the close icon
							// dismisses it through ViewDismissListener.
							dialog.setCanceledOnTouchOutside(false);
							
							dialog.show();
						}
					});
				}
				if (viewHolder.calibrateButton != null) {
					viewHolder.calibrateButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							returnCalibrate(p);
						}
					});
				}
				if (viewHolder.deleteButton != null) {
					viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							confirmDelete(p);
						}
					});
				}			
			}
			
			return v;
		}
	}

	/**
	 * Extracts the .map and .poi entries of the zip at fileName into storageDirectory, creating
	 * parent folders as needed. It returns storageDirectory plus the path of the last .map entry
	 * written, and on an IOException it prints the trace and returns null. Entries of any other
	 * type are never read and are passed over by getNextEntry.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String unzipMapFile(final RouteFilterFragment parent, String storageDirectory, String fileName) {
	    if (!storageDirectory.endsWith("/")) {
	    	// make sure it ends with a  "/"
	    	storageDirectory = storageDirectory + "/";
	    }

	    try  {
	    	FileInputStream fin = new FileInputStream(fileName);
	        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
	        byte[] buffer = new byte[8192];
	        String returnName = null;
	        // The canonical root is computed once and compared, with a separator appended, against
	        // each entry's canonical path. The separator keeps a sibling folder such as
	        // "/data/maps2" from matching the root "/data/maps".
	        String targetRoot = new File(storageDirectory).getCanonicalPath();

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // For example, with the root /data/maps, the entry "sub/a.map" resolves to
                // /data/maps/sub/a.map and is kept, while "../a.map" resolves to /data/a.map and
                // is skipped.
                String path = ze.getName();

                // skip entries that would end up outside the target directory
                if (!new File(storageDirectory + path).getCanonicalPath().startsWith(targetRoot + File.separator))
                	continue;

                // Directory entries only create folders. A .map or .poi entry creates its parent
                // folders, as a folder need not have a directory entry of its own.
                if (ze.isDirectory()) {
                    File unzipFile = new File(storageDirectory + path);
                    boolean ret = unzipFile.mkdirs();
                    continue;
                }

            	// .map and .poi entries are copied the same way, through the shared 8 KB buffer,
            	// until the entry's stream is exhausted.
            	if (path.endsWith(".map")) {
	                new File(storageDirectory + path).getParentFile().mkdirs();
	                FileOutputStream out = new FileOutputStream(storageDirectory + path);
	                
	    	        int len = 0;
	    	        while ((len = zin.read(buffer)) != -1)
	    	          out.write(buffer, 0, len);
	    	        
	                out.close();
	                zin.closeEntry();
	                
	            	// Overwritten by each .map entry, so an archive with several maps reports only
	            	// the last one.
	            	returnName = path;
	            }
	            if (path.endsWith(".poi")) {
	                new File(storageDirectory + path).getParentFile().mkdirs();
	                FileOutputStream out = new FileOutputStream(storageDirectory + path);
	                
	    	        int len = 0;
	    	        while ((len = zin.read(buffer)) != -1)
	    	          out.write(buffer, 0, len);

	                out.close();
	                zin.closeEntry();
	            }
             } // while

            zin.close();
            return storageDirectory + returnName;
	    } catch (IOException e) {
	          e.printStackTrace();
	    }
	    
	    return null;
    }

	/**
	 * Adds every file that MapFileFilter accepts in the directory and that MapManager has not
	 * loaded yet, using parent id 0. On API 23 and later, a .eap file needs READ_PHONE_STATE. If
	 * that permission is missing, it is requested with code 101 and the loop stops, so files after
	 * that point are not added in this call. When at least one file was listed, the current map is
	 * cleared and the scan flags are set.
	 */
	public static void addMapFiles(RouteFilterFragment parentActivity, File directory) {

		final ArrayList<File> files = new ArrayList<File>();
		files.addAll(Arrays.asList(directory.listFiles(new MapFileFilter(parentActivity))));
		if (files.size() != 0) {
			boolean firstEap = true;
			for (File fn : files) {
				final String filename = fn.getPath();
				// Only .eap files go through the permission check; every other file goes straight
				// to the loaded check below.
				if (filename.toLowerCase().endsWith(".eap") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (parentActivity.getActivity().checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
						parentActivity.getActivity().requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 101);
						break;
					}
					// Only the folder of the first .eap file has its chart database and install data
					// imported; later .eap files in the same call skip this step.
					if (firstEap) {
						File parentFile = fn.getParentFile();
						NvDataManager.importNvdbFiles(parentFile);
						NvDataManager.importInstallData(parentFile);
					}
					firstEap = false;
				}
				// Files already known to MapManager are skipped, so running this again over the
				// same folder adds no duplicates.
				if (!MapManager.isMapLoaded(filename))
					MapManager.addMapFile(filename, null, 0);
			}
			// tell we have the data loaded
			MapManager.currentMap = null;
			MapManager.firstMapId = -1;
			MapManager.scanned = true;
			SynoVia.dialogShown = true;
		}
	}

	/**
	 * Scans one document folder for files whose lowercase extension exactly matches a supported
	 * map extension. Chart extensions count only when the plugin package context can be created.
	 * Each file not yet loaded is either offered in a copy, move or cancel dialog, when
	 * FileUriUtil.isSailtimerUri is false and MapManager.isSupportedType accepts the name, or
	 * added directly as a document with parent id 0.
	 */
	public static void importDocumentFiles(RouteFilterFragment parentActivity, DocumentFile src) {

		Context chartplugin = null;
		try {
			// createPackageContext throws NameNotFoundException when the package is not installed;
			// chartplugin then stays null and chart extensions are left out.
			chartplugin = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {}
		String ending = StoragePaths.imageMapExtensions + (chartplugin != null ? StoragePaths.chartFileExtensions : "");
		final List<DocumentFile> files = new ArrayList<DocumentFile>();
		String[] maps = ending.split(" ");
		
		DocumentFile[] docs = src.listFiles();
		for (DocumentFile fn : docs) { 

			if (fn.isFile()) {
				String name = fn.getName();

				boolean isMap = false;
		        // A name whose only dot is its first character, or that has no dot at all, is
		        // never treated as a map. For example, "Chart.TIF" yields ".tif", while ".tif"
		        // alone is ignored.
		        if (name.lastIndexOf(".") > 0) {
		            String final_ = name.toLowerCase().substring(name.lastIndexOf("."));
		            for (String end : maps) {
		            	if (final_.equals(end)) {
		            		isMap = true;
		            		break;
		            	}
		            }
		        }
		        if (isMap)
		        	files.add(fn);
			}
		}

		if (files.size() != 0) {

			for (DocumentFile fn : files) {

	    		final Uri uri = fn.getUri();
	    		if (uri != null) {
	    			final String id = uri.toString();
	    		}
	    		final String name = fn.getName();
	    		boolean canRead = fn.canRead();
	    		String mtyp = fn.getType();
	    		
	    		// Already loaded documents are recognised by their URI string and skipped.
	    		if (MapManager.isMapLoaded(fn.getUri().toString()))
	        		continue;

	    		if (!FileUriUtil.isSailtimerUri(fn.getUri()) && MapManager.isSupportedType(fn.getName()))	{
	    			fn.getName();
	    			fn.getUri();
	        		final String filename = fn.getName();
	    			new AlertDialog.Builder(parentActivity.getActivity())
	    			.setTitle(filename)
	    			.setMessage(R.string.move_to_internal)
	    			.setPositiveButton(R.string.copy, new CopyDocumentClickListener(parentActivity, fn, filename, src))
	    			.setNeutralButton(R.string.cancel, new DialogDismissListener2(parentActivity))
	    			.setNegativeButton(R.string.move, new MoveDocumentClickListener(parentActivity, fn, filename, src))
	    			.create()
	    			.show();
					// The file is not added here. The dialog's listeners act later, and a folder
					// with several such files opens one dialog per file.
					continue;
	    		}

	    		try {
    				MapManager.addMapFile(fn.getName(), fn, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
		}
	}

	/**
	 * Returns the map's id and source, with map="calibrate", to the caller, then finishes the
	 * activity. The result goes to the parent activity when there is one, otherwise to the
	 * fragment's own activity. The position is one in the filtered list.
	 */
	public final void returnCalibrate(int position) {

	    Intent data = new Intent();
	    data.putExtra("id", adapter.getItem(position).routeId);
	    data.putExtra("filename", adapter.getItem(position).source);
	    data.putExtra("map", "calibrate");
	    (getActivity() == null || getActivity().getParent() == null ? getActivity() : getActivity().getParent()).
			setResult(Activity.RESULT_OK, data);
	    getActivity().finish();
	}

	/**
	 * Opens an editor for one map's name and label. The index i is looked up once from the route
	 * id and used by every later step. OK writes both fields into MapManager.maps, persists the
	 * entry through mapDatabase.updateMap, posts message 105 to MapManager.handler when one is
	 * set, and installs a freshly built adapter. Cancel leaves everything unchanged.
	 */
	public final void showEditDialog(long id) {

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		final View dialogView = layoutInflater.inflate(R.layout.dialog_map_entry, null);
		
		final int i = MapManager.indexOfMapId(id);
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle("Edit");
		builder.setView(dialogView);
		android.app.AlertDialog alertDialog = builder.create();

		final EditText editName = (EditText) dialogView.findViewById(R.id.name_edit);
		final EditText editCredit = (EditText) dialogView.findViewById(R.id.credit_edit);
		final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_credit);
		editName.setText(MapManager.getMapName(i));
		editCredit.setText(MapManager.maps != null && MapManager.maps.get(i) != null ? MapManager.maps.get(i).label : "");

		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, 
				new String[]{"---", "OpenStreetMap contributors", "Google", "Microsoft, NAVTEQ"}); 

		spinner.setAdapter(spinnerArrayAdapter);
		// Picking a preset copies its text into the label field; the "---" entry leaves the typed
		// text alone.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				if (!spinnerArrayAdapter.getItem(position).contains("---"))
					editCredit.setText(spinnerArrayAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});		
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String editNameString = EditTextUtil.getText(editName);
				if (MapManager.maps != null && MapManager.maps.get(i) != null)
					MapManager.maps.get(i).name = editNameString;

				String editCreditString = EditTextUtil.getText(editCredit);
				if (MapManager.maps != null && MapManager.maps.get(i) != null)
					MapManager.maps.get(i).label = editCreditString;
				
				// Persisting and notifying happen only when the entry exists, so a missing map
				// leaves the database untouched.
				if (MapManager.maps != null && MapManager.maps.get(i) != null) {
					RouteArea c = MapManager.maps.get(i);
					MapManager.mapDatabase.updateMap(c);
					Handler handler = MapManager.handler;
					if (handler != null)
						Message.obtain(handler, 105).sendToTarget();
				}				
				
				// A new MapListAdapter replaces the old one, so any filter text typed before is
				// not reapplied to it. Its layout argument is not read by getView, which always
				// inflates list_row_2_map.
				maps = MapManager.getSortedMaps(sortMode);
				adapter = new MapListAdapter(getActivity(), R.layout.list_row_2, maps);
				setListAdapter(adapter);		
				
				if (selectedPosition != -1) {
					getListView().setSelection(selectedPosition);
					getListView().setItemChecked(selectedPosition, true);
				}
				
				adapter.notifyDataSetChanged();
				getListView().invalidate();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		builder.show();
	}

	/**
	 * Imports a picked document tree and returns 1 only when MapManager.addMapPath accepts the
	 * path it builds. The checks run in this order: every matching file is .map, then a .031 file
	 * exists, then a .000 file exists. Each case registers one synthetic path (".multimap",
	 * "CATALOG.031" or "tmp.031"). Otherwise the folder becomes a mapset RouteArea filled by
	 * importDocuments, either directly or after a copy or move dialog. The mapset path returns 0,
	 * because importDocuments' count is not passed back.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public final int importTreeUri(Uri source) {

		final DocumentFile src = DocumentFile.fromTreeUri(SynoVia.getAppContext(), source);

		Context chartplugin = null;
		try {
			chartplugin = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {}
		String ending = StoragePaths.imageMapExtensions + (chartplugin != null ? StoragePaths.chartFileExtensions : "");

		final List<DocumentFile> files2 = new ArrayList<DocumentFile>();
		String[] maps = ending.split(" ");

		// num counts only matching files, so startCatalog is an index into files2 rather than into
		// the raw listing.
		int startCatalog = -1;
		DocumentFile[] files = src.listFiles();
		int mapCount = 0;
		int chartCount = 0;
		int num = 0;
		for (DocumentFile file : files) {
			if (file.isFile()) {
				String name = file.getName();
				boolean isMap = false;
		        if (name.lastIndexOf(".") > 0) {
		            String final_ = name.toLowerCase().substring(name.lastIndexOf("."));
		            for (String end : maps) {
		            	if (final_.equals(end)) {
		            		isMap = true;
		            		break;
		            	}
		            }
		        }
		        if (isMap) {
		        	files2.add(file);
		        	// The .map and .031 tests lowercase the name, but the .000 test is
		        	// case-sensitive.
		        	if (file.getName().toLowerCase().endsWith(".map"))
		        		mapCount++;
					if (file.getName().toLowerCase().endsWith(".031"))
						startCatalog = num;
					if (file.getName().endsWith(".000"))
						chartCount++;
					num++;
		        }
			}
		}
		// For example, a folder holding a.map and b.map gives files2 size 2 and mapCount 2, so it
		// is registered as one multimap. A folder holding a.map and b.png falls through to the
		// other checks.
		if (files2.size() == mapCount && files2.size() > 0) {
			if (MapManager.addMapPath(source.toString() + ".multimap"))
				return 1;
			return 0;
		}
		else if (startCatalog >= 0 && startCatalog < files2.size()) {
			if (MapManager.addMapPath(source.toString() + "/" + "CATALOG.031"))
				return 1;
			return 0;
		}
		else if (chartCount > 0) {
			if (MapManager.addMapPath(source.toString() + "/" + "tmp.031"))
				return 1;
			return 0;
		}
		if (files2.size() == 0) {
			return 0;
		}
		final RouteArea rout = new RouteArea();
		rout.source = src.getName() + ".mapset";
		rout.name = src.getName();
		rout.minZoom = 1;
		rout.maxZoom = 1;
		rout.index = 0;
		rout.lastUpdate = -1;
		// The bounds start inverted, so the first merged map's max and min values replace them
		// outright.
		rout.maxLat = -90000000;
		rout.minLat = 90000000;
		rout.maxLon = -180000000;
		rout.minLon = 180000000;
		
		MapManager.registerMap(rout);
		// A routeId still at -1 after registerMap is treated as a failed registration and nothing
		// is imported.
		if (rout.routeId == -1)
			return 0;

		// Only the first matching document decides whether the dialog appears; Copy or Move then
		// applies to every file in files2.
		final DocumentFile doc = files2.get(0);
		if (!FileUriUtil.isSailtimerUri(doc.getUri()) && MapManager.isSupportedType(doc.getName())) {
			doc.getName();
			doc.getUri();
			final String folderName = src.getName();
			new android.app.AlertDialog.Builder(getActivity())
			.setTitle(folderName)
			.setMessage(R.string.dir_move_to_internal)
			.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					Uri uri_alt = Uri.parse(Uri.parse(StoragePaths.mapsRootDir).toString() + folderName);
					// Copying happens only on API 24 and later. On older versions the Copy button
					// just dismisses the dialog and nothing is imported.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						final List<DocumentFile> aftrackfiles_alt = new ArrayList<DocumentFile>();
						for(DocumentFile fn : files2)
						{
							String filename = fn.getName();

							// copy the companion file first, skip the map if it is missing
							String fileEnd = MapManager.getCompanionTypes(fn.getName());
							if (fileEnd != null) {

								String mainId = DocumentsContract.getDocumentId(fn.getUri());
								// The companion's name replaces everything after the last dot; for
								// example, "a.tif" with the companion type "xyz" gives "a.xyz".
								DocumentFile childDoc = src.findFile(filename.substring(0, filename.lastIndexOf(".") + 1) + fileEnd);
								if (childDoc == null)
									continue;
								String name = childDoc.getName();
								boolean canRead = childDoc.canRead();
								boolean canWrite = childDoc.canWrite();
								if (!childDoc.exists() || !childDoc.canRead())
									continue;
								FileUriUtil.copyDocumentToFolder(SynoVia.getAppContext(), childDoc, uri_alt);
							}

							boolean success = FileUriUtil.copyDocumentToFolder(SynoVia.getAppContext(), fn, uri_alt);
							if (success)
							{
								File target_new = new File(uri_alt.toString(), filename);
								String name = target_new.getAbsolutePath();
								boolean canRead = target_new.canRead();
								boolean canWrite = target_new.canWrite();
								DocumentFile df =  DocumentFile.fromFile(target_new);
								name = NullSafeStrings.toStringIfPresent(df.getUri());
								canRead = df.canRead();
								canWrite = df.canWrite();
								if (df.canRead())
									aftrackfiles_alt.add(df);
							}
						}
						// The copies replace the original documents only when at least one copy is
						// readable; otherwise the originals are imported.
						if (aftrackfiles_alt.size() > 0) {
							files2.clear();
							files2.addAll(aftrackfiles_alt);
						}
						importDocuments(files2, rout);
					}

					dialog.dismiss();
				}
			})
			.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.move, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					Uri uri_alt = Uri.parse(StoragePaths.mapsRootDir).buildUpon()
								.appendPath(src.getName()).build();
					
					// Like Copy, Move only acts on API 24 and later, and it builds the target
					// folder with appendPath.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						final List<DocumentFile> aftrackfiles_alt = new ArrayList<DocumentFile>();
						for(DocumentFile fn : files2)
						{
							String filename = fn.getName();

							// move the companion file first, skip the map if it is missing
							String fileEnd = MapManager.getCompanionTypes(fn.getName());
							if (fileEnd != null) {

								String mainId = DocumentsContract.getDocumentId(fn.getUri());
								DocumentFile childDoc = src.findFile(filename.substring(0, filename.lastIndexOf(".") + 1) + fileEnd);
								if (childDoc == null)
									continue;
								String name = childDoc.getName();
								boolean canRead = childDoc.canRead();
								boolean canWrite = childDoc.canWrite();
								if (!childDoc.exists() || !childDoc.canRead())
									continue;
								FileUriUtil.moveDocumentToFile(SynoVia.getAppContext(), childDoc, uri_alt);
							}

							boolean success = FileUriUtil.moveDocumentToFile(SynoVia.getAppContext(), fn, uri_alt);
							if (success)
							{
								File target_new = new File(uri_alt.toString(), filename);
								String name = target_new.getAbsolutePath();
								boolean canRead = target_new.canRead();
								boolean canWrite = target_new.canWrite();
								DocumentFile df =  DocumentFile.fromFile(target_new);
								name = NullSafeStrings.toStringIfPresent(df.getUri());
								canRead = df.canRead();
								canWrite = df.canWrite();
								if (df.canRead())
									aftrackfiles_alt.add(df);
							}
						}
						if (aftrackfiles_alt.size() > 0) {
							files2.clear();
							files2.addAll(aftrackfiles_alt);
						}
						importDocuments(files2, rout);
					}
					dialog.dismiss();
				}
			})
			.create()
			.show();
		}
		else
			importDocuments(files2, rout);			

		return 0;
	}

	/**
	 * Imports a plain folder. The file filter accepts visible, non-directory files whose lowercase
	 * name ends with a supported extension, and it repeats the plugin check for each file. A .map
	 * file returns 1 or 0 from a ".multimap" path. A CATALOG.031 or .000 file returns 1 whatever
	 * addMapPath reports. Otherwise a mapset RouteArea is built, every not-yet-loaded file is
	 * added under its routeId, and the number of files added is returned. Any exception returns 0.
	 */
	public final int importDirectory(final File source) {

		try {

			final List<File> files = new ArrayList<File>();
	    	files.addAll(Arrays.asList(source.listFiles(new FileFilter() {
				public String[] maps = StoragePaths.imageMapExtensions.split(" ");

				@Override
	    		public boolean accept(File f) {
	    			if (f.isDirectory())
	    				return false;
	    			if (f.isHidden())
	    				return false;
					Context chartplugin = null;
					try {
						chartplugin = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
					} catch (PackageManager.NameNotFoundException e) {}
					String ending = StoragePaths.imageMapExtensions + (chartplugin != null ? StoragePaths.chartFileExtensions : "");
					maps = ending.split(" ");
    				String fn = f.getName().toLowerCase();
        			for (String s : maps) {
      					if (fn.endsWith(s))
       						return true;
       				}
    				return false;
	    		}
    		})));

			int catalog = -1;
			boolean hasMap = false;
			int num = 0;
			int chart = 0;
			// The scan stops at CATALOG.031 (matched ignoring case), so .000 and .map files listed
			// after it are not counted.
			for (File fn : files) {
				if (fn.getName().equalsIgnoreCase("CATALOG.031")) {
					catalog = num;
					break;
				}
				else {
					if (fn.getName().endsWith(".000"))
						chart++;
					if (fn.getName().endsWith(".map"))
						hasMap = true;
				}
				num++;
			}

			// Unlike importTreeUri, a single .map among other files is enough to register the
			// whole folder as a multimap.
			if (hasMap && files.size() > 0) {
				if (MapManager.addMapPath(source.getAbsolutePath() + ".multimap"))
					return 1;
				return 0;
			}
			else if (catalog >= 0) {
				final String mapName = source.getName();
				MapManager.addMapPath(files.get(catalog).getAbsolutePath());
					return 1;
			}
			else if (chart > 0) {
				final String mapName = source.getName();
				MapManager.addMapPath(source.getAbsolutePath() + "/" + "tmp.031");
					return 1;
			}
			if (files.size() == 0)
				return 0;
			
			final RouteArea rout = new RouteArea();
			rout.source = source.getAbsolutePath() + ".mapset";
			rout.name = source.getName();
			rout.minZoom = 1;
			rout.maxZoom = 1;
			rout.index = 0;
			rout.lastUpdate = -1;
			rout.maxLat = -90000000;
			rout.minLat = 90000000;
			rout.maxLon = -180000000;
			rout.minLon = 180000000;
			
    		MapManager.registerMap(rout);
    		if (rout.routeId == -1)
				return 0;

			int addFile = 0;
			for (File fn : files) {

        		final String filename = fn.getPath();
				if (!MapManager.isMapLoaded(filename)) {
					if (MapManager.addMapFile(filename, null, rout.routeId)) {
						addFile++;
						// Relies on MapManager.currentMap being the map that addMapFile has just
						// added; its bounds widen the mapset's box.
						final RouteArea am = MapManager.currentMap;
						rout.maxLat = Math.max(am.maxLat, rout.maxLat);
						rout.minLat = Math.min(am.minLat, rout.minLat);
						rout.maxLon = Math.max(am.maxLon, rout.maxLon);
						rout.minLon = Math.min(am.minLon, rout.minLon);
						// count and visibleCount get the midpoints of the merged latitude and
						// longitude ranges. For example, maps covering 10–20 and 15–30 merge to
						// 10–30, and count = 30 − (30 − 10)/2 = 20.
						rout.count = rout.maxLat - (rout.maxLat - rout.minLat) / 2;
						rout.visibleCount = rout.minLon + (rout.maxLon - rout.minLon) / 2;
						rout.label = am.label;
						rout.minZoom = am.minZoom;
						rout.maxZoom = am.maxZoom;
						rout.index = am.index;
						rout.scale = am.scale;
						rout.enabled = true;
					}
				}	    			
			}
			MapManager.mapDatabase.updateMap(rout);
			
			// An index of 1 marks an overlay, which is also where getView's " (o)" marker comes
			// from. An overlay joins MapManager.overlays, while any other mapset becomes the
			// current and first map.
			if (rout.index != 1) {
				MapManager.currentMap = rout;
				MapManager.firstMapId = rout.routeId;
			}
			else
				MapManager.overlays.add(rout);
			
			// tell we have the data loaded
			MapManager.scanned = true;
			SynoVia.dialogShown = true;

			// Appends to the list shown now; onResume rebuilds the list from MapManager
			// afterwards.
			maps.add(rout);
			return addFile;
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Adds each document under rout's routeId, by file path when FileUriUtil.isSailtimerUri is
	 * true and as a DocumentFile otherwise, and merges each added map's bounds, label, zoom, index
	 * and scale into rout. Persisting, the current-map or overlay assignment and maps.add all run
	 * inside the loop, once per document, whether or not that document was added. Each failure is
	 * caught per document, so one bad file does not stop the rest. It returns the number of
	 * documents added.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public int importDocuments(List<DocumentFile> fileList, RouteArea rout) {

		int addFile = 0;

		for (DocumentFile file : fileList) {

			final Uri uri = file.getUri();
			if (uri != null) {
				final String id = uri.toString();
			}
			final String name = file.getName();
			boolean canRead = file.canRead();
			String mtyp = file.getType();

			try {
	    		boolean added = false;
				if (FileUriUtil.isSailtimerUri(file.getUri()))
					added = MapManager.addMapFile(FileUriUtil.getPath(SynoVia.getAppContext(), file.getUri()), null, rout.routeId);
				else
					added = MapManager.addMapFile(file.getName(), file, rout.routeId);
	    		if (added) {
	    			final RouteArea am = MapManager.currentMap;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						addFile++;
						rout.maxLat = Math.max(am.maxLat, rout.maxLat);
						rout.minLat = Math.min(am.minLat, rout.minLat);
						rout.maxLon = Math.max(am.maxLon, rout.maxLon);
						rout.minLon = Math.min(am.minLon, rout.minLon);
						// Same midpoint rule as in importDirectory: count takes the latitude
						// midpoint and visibleCount the longitude midpoint of the merged box.
						rout.count = rout.maxLat - (rout.maxLat - rout.minLat) / 2;
						rout.visibleCount = rout.minLon + (rout.maxLon - rout.minLon) / 2;
						rout.label = am.label;
						rout.minZoom = am.minZoom;
						rout.maxZoom = am.maxZoom;
						rout.index = am.index;
						rout.scale = am.scale;
						rout.enabled = true;
					}
				}
				MapManager.mapDatabase.updateMap(rout);

				if (rout.index != 1) {
					MapManager.currentMap = rout;
					MapManager.firstMapId = rout.routeId;
				}
				else
					MapManager.overlays.add(rout);
				
				// tell we have the data loaded
				MapManager.scanned = true;
				SynoVia.dialogShown = true;

				maps.add(rout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return addFile;
	}

	/**
	 * Adds one picked map, either as a document with parent id 0 when src is null or as a file
	 * path, and returns false when that fails. On success it rebuilds the list, selects the row
	 * whose id equals MapManager.firstMapId, and then resets the current map and first id while
	 * marking the data as scanned.
	 */
	public boolean reloadAfterImport(File src, DocumentFile doc) {

		if (src == null) {
			if (!MapManager.addMapFile(doc.getName(), doc, 0))
				return false;
		}
		else if (!MapManager.addMapPath(src.getAbsolutePath()))
			return false;

    	maps.clear();
    	maps = MapManager.getSortedMaps(sortMode);
    	// This local shadows the field, so the selectedId field keeps its old value. When no row
    	// matches, selectedPosition also keeps its previous value.
    	long selectedId = MapManager.firstMapId;

    	adapter.clear();
		int pos = -1;
		for (RouteArea c : maps) {
    		adapter.add(c);
    		pos++;
    		if (selectedId == c.routeId)
    			selectedPosition = pos;
    	}
		getListView().setSelection(selectedPosition);
		getListView().setItemChecked(selectedPosition, true);
		adapter.notifyDataSetChanged();
		
		// tell we have the data loaded
		MapManager.currentMap = null;
		MapManager.firstMapId = -1;
		MapManager.scanned = true;
		SynoVia.dialogShown = true;
		return true;
	}
	
	/**
	 * Builds the adapter, then sets the list to single choice with text filtering. It registers a
	 * context menu whose item ids 1 to 4 match onContextItemSelected, and a row click that moves
	 * the selection. A Back key release returns the selected map to the caller.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		maps = MapManager.getSortedMaps(sortMode);
		adapter = new MapListAdapter(getActivity(), R.layout.list_row_2_map, maps);
		setListAdapter(adapter);
		getListView();
		if (emptyView != null)
			getListView().setEmptyView(emptyView);
		getListView().setTextFilterEnabled(true);
		getListView().setItemsCanFocus(false);
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setSmoothScrollbarEnabled(true);

		getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int position = info.position;				

				menu.setHeaderTitle(adapter.getItem(position).name);
				menu.add(0, 2, 0, R.string.menu_edit);
		    	menu.add(0, 3, 0, R.string.menu_showmap);
		    	menu.add(0, 1, 0, R.string.menu_delete);

				// The Calibrate item depends only on the source extension; unlike the row button,
				// it does not require lastUpdate to be 0.
				String[] mapEndings = ".png .jpg .bmp .tif .tiff".split(" ");
				String fn = adapter.getItem(position).source.toLowerCase();
				for (String end : mapEndings) {
					if (fn.endsWith(end)) {
				    	menu.add(0, 4, 0, R.string.menu_calibrate);
				    	break;
				    }
				}   	
			}
		});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View vw, int position, long id) {
				
				selectedPosition = position;
				selectedId = RouteFilterFragment.this.adapter.getItem(position).routeId;
				// selectedPosition is first set to the clicked position and then overwritten with
				// MapManager's index for that id, which may differ from the position in the sorted
				// or filtered list.
				selectedPosition = MapManager.indexOfMapId(selectedId);				
				RouteFilterFragment.this.adapter.notifyDataSetChanged();
			}
		});
		
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key release is consumed. The Back press itself returns false and passes
				// on, and the release sets the current map and returns map="new",
				// maptype="offline" and the id before finishing.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
		    			MapManager.setCurrentMapId(selectedId);
				        Intent data = new Intent();
				        data.putExtra("map", "new");
				        data.putExtra("maptype", "offline");
				        data.putExtra("id", selectedId);
				        (getActivity() == null || getActivity().getParent() == null ? getActivity() : getActivity().getParent()).setResult(Activity.RESULT_OK, data);
				        getActivity().finish();
					}
					return true;
				}
				return false;
			}
		});

		// Reapplies the selection derived from MapManager.firstMapId in onCreateView.
		if (selectedPosition != -1) {
			getListView().setSelection(selectedPosition);
			getListView().setItemChecked(selectedPosition, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.list_offlinemap, container, false);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Reads the same "mapsortid" key that onOptionsItemSelected writes, so the last chosen
		// sort survives a restart.
		sortMode = preferences.getInt("mapsortid", 0);
		selectedId = MapManager.firstMapId;
		selectedPosition = MapManager.indexOfMapId(selectedId);
		emptyView = view.findViewById(R.id.empty);

		final ImageView clearText = (ImageView) view.findViewById(R.id.clear);
		clearText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new android.app.AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_all_dialog)
				.setPositiveButton(R.string.yes,
						new ClearFilterClickListener(RouteFilterFragment.this))
				.setNegativeButton(R.string.no,null)
				.show();
		    }
		});

		final ImageView addButton = (ImageView) view.findViewById(androidx.appcompat.R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				Intent intent;
				// On Android 10 and later with internal storage, the system document picker opens
				// at the import directory and is limited to the listed MIME types. Otherwise
				// DirDialog picks a single file filtered by map extensions. Both return under
				// request code 104.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && StoragePaths.useInternalStorage) {
					String mimes[] = {"text/plain", "text/xml", "image/tiff", "image/png", "application/zip", "application/octet-stream", "application/x-comsol"};
					Uri uri_alt = Uri.fromFile(new File(AppSettings.getMapImportDir(SynoVia.getAppContext())));
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		            intent.addCategory(Intent.CATEGORY_OPENABLE);
		            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		            intent.setType("*/*");
		            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
		            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri_alt);
				} else {
					intent = new Intent(getActivity(), DirDialog.class);
					String ending = StoragePaths.mapFileExtensions;
					Context chartplugin = null;
					try {
						chartplugin = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
					} catch (PackageManager.NameNotFoundException e) {}
					if (chartplugin != null)
						ending += StoragePaths.chartFileExtensions;
					intent.putExtra("FORMAT_FILTER", ending.split(" "));
		        	String sdCard = AppSettings.getMapImportDir(SynoVia.getAppContext());
					intent.putExtra("START_PATH", sdCard);
					intent.putExtra("CAN_SELECT_DIR", false);
					intent.putExtra("CAN_SELECT_FILE", true);
				}
				startActivityForResult(intent, 104);
			} 
		});	

		final ImageView addDirButton = (ImageView) view.findViewById(R.id.loaddir);
		addDirButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(R.string.mapset_title);
				alertDialog.setMessage(getActivity().getResources().getString(R.string.mapset_summary));
				// "Mapset" picks a folder for the mapset import under code 115, and "Folder" picks
				// one for the background load under code 105. On older versions or without
				// internal storage, both open DirDialog in file mode, and onResume imports the
				// chosen file's folder.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getActivity().getResources().getString(R.string.mapset_mapset),
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

								Intent intent;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && StoragePaths.useInternalStorage) {
									Uri uri_alt = Uri.fromFile(new File(AppSettings.getMapImportDir(SynoVia.getAppContext())));
									intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								} else {
									intent = new Intent(getActivity(), DirDialog.class);
									String ending = StoragePaths.imageMapExtensions;
									Context chartplugin = null;
									try {
										chartplugin = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
									} catch (PackageManager.NameNotFoundException e) {}
									if (chartplugin != null)
										ending += StoragePaths.chartFileExtensions;
									intent.putExtra("FORMAT_FILTER", ending.split(" "));
						        	String sdCard = AppSettings.getMapImportDir(SynoVia.getAppContext());
									intent.putExtra("START_PATH", sdCard);
									intent.putExtra("CAN_SELECT_DIR", false);
									intent.putExtra("CAN_SELECT_FILE", true);
								}
								startActivityForResult(intent, 115);
    							dialog.dismiss();
                            }
                        });
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						getActivity().getResources().getString(R.string.mapset_folder),
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
								
								Intent intent;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && StoragePaths.useInternalStorage) {
						        	String sdCard = AppSettings.getMapImportDir(SynoVia.getAppContext());
									Uri uri_alt = Uri.fromFile(new File(sdCard));
									intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri_alt);
								} else {
									intent = new Intent(getActivity(), DirDialog.class);
									String ending = StoragePaths.mapFileExtensions;
									Context chartplugin = null;
									try {
										chartplugin = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
									} catch (PackageManager.NameNotFoundException e) {}
									if (chartplugin != null)
										ending += StoragePaths.chartFileExtensions;
									intent.putExtra("FORMAT_FILTER", ending.split(" "));
						        	String sdCard = AppSettings.getMapImportDir(SynoVia.getAppContext());
									intent.putExtra("START_PATH", sdCard);
									intent.putExtra("CAN_SELECT_DIR", false);
									intent.putExtra("CAN_SELECT_FILE", true);
								}
								startActivityForResult(intent, 105);
    							dialog.dismiss();
                            }
                        });
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getActivity().getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	dialog.dismiss();
                            }
                        });
				alertDialog.show();
			} 
		});

		final ImageView download = (ImageView) view.findViewById(R.id.download);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				List<ResolveInfo> info = null;
				info = TileMath.findPluginActivities(getActivity(), "synovia.intent.category.MAP_PLUGIN");
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				CharSequence items[];
				builder.setTitle("Download");
				// The list has a tenth entry only when SynoVia.getMapPlugin finds a map plugin.
				// MapDownloadClickListener receives the chosen index together with the plugin
				// activities found.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || info.size() == 0)
					items = new CharSequence[SynoVia.getMapPlugin(SynoVia.getAppContext()) != null ? 10 : 9];
				else
					items = new CharSequence[SynoVia.getMapPlugin(SynoVia.getAppContext()) != null ? 10 : 9];
				items[0] = "Mapsforge Map Server";
				items[1] = "OpenAndroMaps Server";
				items[2] = "AndroidMaps Server";
				items[3] = "Freizeitkarte Server";
				items[4] = "OpenMaps";			
				items[5] = "OpenSeaMap";
				items[6] = "NOAA nautical charts (Mapbox)";
				items[7] = "Online Downloader";
				items[8] = "OpenFlightMaps (Mapbox)";
				if (items.length == 10)
					items[9] = "O-Charts";
				builder.setItems(items, new MapDownloadClickListener(RouteFilterFragment.this, info));
				
				android.app.AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} 
		});
		
		final RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.search_field);
		// The search row starts hidden. Every change to searchEdit runs filter with the full
		// current text.
		layout.setVisibility(View.GONE);

		searchEdit = (EditText)view.findViewById(R.id.search_text); 
		searchEdit.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {

		    	filter(null, s.toString());
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    
			}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    
		    }
		});

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both sort items store the new mode, empty the old list, and refill the adapter's own
		// list from a freshly sorted copy. Any other item returns true with no change.
		switch (item.getItemId()) {
		case R.id.menu_sortbyid_id:
			sortMode = 0;
			AppSettings.setInt(SynoVia.getAppContext(), "mapsortid", sortMode);
			maps.clear();
			maps = MapManager.getSortedMaps(sortMode);
			adapter.clear();
			for (RouteArea c : maps) {
				adapter.add(c);
			}
			break;
		case R.id.menu_sortbyname_id:
			sortMode = 1;
			AppSettings.setInt(SynoVia.getAppContext(), "mapsortid", sortMode);
			maps.clear();
			maps = MapManager.getSortedMaps(sortMode);
			adapter.clear();
			for (RouteArea c : maps) {
				adapter.add(c);
			}
			break;
		default:
			return true;
		}
		// The selection is re-derived from MapManager.firstMapId after sorting, because the row
		// positions have changed.
		selectedPosition = MapManager.indexOfMapId(MapManager.firstMapId);
		getListView().setSelection(selectedPosition);
		getListView().setItemChecked(selectedPosition, true);
		adapter.notifyDataSetChanged();
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Handles at most one stored result per resume. The code after this block always rebuilds
		// the list, whether or not a result was pending.
		if (hasPendingResult) {
			
			int requestCode = this.requestCode;
			int resultCode = this.resultCode;
			Intent returnIntent = resultIntent;
			// Request 104: a single map file. RESULT_PATH comes from DirDialog; the file's folder
			// is saved as "mapimportdir" and the path goes to addMapPath. A "doenload_file" extra
			// is only logged. Any other result is a document URI, handled only on Android 10 and
			// later.
			if (requestCode == 104 && resultCode == Activity.RESULT_OK) {

				if (returnIntent.hasExtra("RESULT_PATH")) {
		        	String filename = returnIntent.getExtras().getString( "RESULT_PATH" );

		        	new File(filename).getParentFile().getPath();
					Context ctx = SynoVia.getAppContext();
		        	String sdCard = new File(filename).getParentFile().getPath();
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("mapimportdir", sdCard);
					EditorCompat.applyEditor(edit);	

					boolean check = MapManager.addMapPath(filename);
					if (check) {
				    	maps.clear();
				    	maps = MapManager.getSortedMaps(sortMode);
				    	long selectedId = MapManager.firstMapId;
				    	adapter.clear();
						int pos = -1;
						for (RouteArea c : maps) {

							adapter.add(c);
				    		pos++;
				    		if (selectedId == c.routeId)
				    			selectedPosition = pos;
						}
						getListView().setSelection(selectedPosition);
						getListView().setItemChecked(selectedPosition, true);
						adapter.notifyDataSetChanged();
						
						// tell we have the data loaded
						MapManager.currentMap = null;
						MapManager.firstMapId = -1;
						MapManager.scanned = true;
						SynoVia.dialogShown = true;
					}
				}	
				else
				if (returnIntent.hasExtra("doenload_file")) {
		        	String filename = returnIntent.getExtras().getString( "doenload_file" );
		        	Logger2.logError("downlaod", "found " + filename);
				}	
				else {
					Uri uri = returnIntent.getData();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    		String id = NullSafeStrings.toStringIfPresent(uri.normalizeScheme());
						String path = uri.getPath();
						String lastPathSegment = uri.getLastPathSegment();
					}
					DocumentFile aftrackfile = DocumentFile.fromSingleUri(getActivity(), uri);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// Only the read grant from the returned intent is made persistable, so
							// the URI stays readable after a restart.
							int takeFlags = returnIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
							SynoVia.getAppContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
						}
			    		
						boolean relativeUri = FileUriUtil.isSailtimerUri(uri);
			    		
						// A supported file outside app storage gets the copy, move or cancel
						// dialog instead of being added right away.
						if (!relativeUri && MapManager.isSupportedType(aftrackfile.getName())) {
							aftrackfile.getName();
				    		final String name2 = aftrackfile.getName();
							new android.app.AlertDialog.Builder(getActivity())
							.setTitle(name2)
							.setMessage(R.string.move_to_internal)
							.setPositiveButton(R.string.copy, new SaveFileListener(this, aftrackfile, returnIntent, name2))
							.setNeutralButton(R.string.cancel, new DialogDismissListener2(this))
							.setNegativeButton(R.string.move, new DocumentFileCopyListener(this, aftrackfile, name2))
							.create()
							.show();
						}
						else {
							File synoviaFile = null;
							String fn = FileUriUtil.getFilePath(getActivity(), aftrackfile.getUri());
			    			if (!relativeUri && fn != null) {
			    				File file2 = new File(fn);
			    				String name = file2.getAbsolutePath();
			    				boolean canRead = file2.canRead();
			    				boolean canWrite = file2.canWrite();

								String ending = MapManager.getCompanionTypes(aftrackfile.getName());
			    				if (ending != null) {
			    					String mapFilename = fn.substring(0, fn.lastIndexOf(".") + 1) + ending;
			    					final File f = new File(mapFilename);
			    					name = f.getAbsolutePath();
			    					canRead = f.canRead();
			    					canWrite = f.canWrite();
			    				}
			    				// The plain file is used when it can be read, or when the document
			    				// cannot be read either. Otherwise synoviaFile stays null and
			    				// reloadAfterImport adds the document.
			    				if (file2.canRead() || !aftrackfile.canRead())
			    					synoviaFile = file2;
							}
			    			else if (fn != null) {
			    				File file2 = new File(fn);
			    				String name = file2.getAbsolutePath();
			    				boolean canRead = file2.canRead();
			    				boolean canWrite = file2.canWrite();
			    				// prefer the plain file if it is readable
			    				if (file2.canRead())
			    					aftrackfile = null;
			    				synoviaFile = file2;
			    			}
			    			reloadAfterImport(synoviaFile, aftrackfile);
						}
					}
				}
			}
	      else if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
	    		final OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(getActivity());
	    		dialog.setMessage(getResources().getText(R.string.waiting_while_loading));
	    		dialog.setIndeterminate(true);
	    		dialog.setCancelable(false);
	    		dialog.setCanceledOnTouchOutside(false);
	    		dialog.show();
	    		
	    		progressHandler = new ListReloadHandler2(this, dialog);
	    		MapFileLoadThread mapFileLoadThread = new MapFileLoadThread(this, "OfflineMap-Thread", returnIntent);
	    		mapFileLoadThread.start();
			}
	      else if (requestCode == 115 && resultCode == Activity.RESULT_OK) {
	    	  int imported;
	    		final OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(getActivity());
	    		dialog.setMessage(getResources().getText(R.string.waiting_while_loading));
	    		dialog.setIndeterminate(true);
	    		dialog.setCancelable(false);
	    		dialog.setCanceledOnTouchOutside(false);
	    		dialog.show();
	    		
	    		progressHandler = new ListUpdateHandler(this, dialog);

	    		if (returnIntent.hasExtra("RESULT_PATH")) {
	        		try {
	        			MapManager.forceScan = true;
	        			// The parent folder of the picked file is imported, not the file itself.
	        			File src = new File(returnIntent.getExtras().getString( "RESULT_PATH" )).getParentFile();
		    			imported = importDirectory(src);
		            } catch (Exception e) {
		            	Logger2.logError("SynoVia", "Map load " + e);
		            	imported = 0;
			    	}
				}
				else {
					final Uri uri = returnIntent.getData();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    		final String id = NullSafeStrings.toStringIfPresent(uri.normalizeScheme());
						final String path = uri.getPath();
						final String lastPathSegment = uri.getLastPathSegment();
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Read and write grants are both persisted, since the mapset import may
						// copy or move files out of this tree.
						int takeFlags = returnIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
					}
					DocumentFile src = DocumentFile.fromTreeUri(getActivity(), uri);

		    		boolean isDirectory = src.isDirectory();
		    		final DocumentFile parent = src.getParentFile();
		    		String name2 = NullSafeStrings.toStringIfPresent(parent);
		    		name2 = src.getName();
		    		String id = NullSafeStrings.toStringIfPresent(src.getUri());
		    		name2 = src.getName();
		    		boolean canRead = src.canRead();
		    		boolean canWrite = src.canWrite();

		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (FileUriUtil.isSailtimerUri(uri)) {
							String name = FileUriUtil.getFilePath(SynoVia.getAppContext(), src.getUri());
							File synoviaFile = null;
			    			if (name != null) {
			    				synoviaFile = new File(name);
			    				String fn = synoviaFile.getAbsolutePath();
			    				name = synoviaFile.getName();
			    				canRead = synoviaFile.canRead();
			    				canWrite = synoviaFile.canWrite();
			    			}
			    			// use the plain directory, if it is accessible
			    			if (synoviaFile != null && synoviaFile.canRead() && synoviaFile.canWrite())
			    				imported = importDirectory(synoviaFile);
			    			else
			    				imported = importTreeUri(uri);
						}
						else {
							imported = importTreeUri(uri);
						}
					}
		    		else
		    			imported = 0;
				}
				progressHandler.sendEmptyMessage(imported);			
			}			
			else if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
				if (returnIntent.hasExtra("RESULT_PATH")) {
		        	String url = returnIntent.getExtras().getString( "RESULT_PATH" );
		        	if (url.endsWith(".zip")) {
		        		getListView().setKeepScreenOn(true);
		    			if (url.startsWith("mf-theme") || url.startsWith("orux-mf-theme") || url.startsWith("locus-actions") || 
		    					url.startsWith("bikecomputer-mf-theme") || url.startsWith("backcountrynav-action") || url.contains("Elevate.zip"))
		    			{
		    		    	LayoutDownloadTask ldt = new LayoutDownloadTask(SynoVia.getAppContext());
		    		    	ldt.execute(url);
		    			}
		    			else
		    			{
		    				File aftrackdir = null;
			    			if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		    					aftrackdir = new File(StoragePaths.mapsRootDir);
			    			else
			        			aftrackdir = new File(AppSettings.getMapImportDir(SynoVia.getAppContext()));

							String filename = url.substring(url.lastIndexOf("/") + 1);
							try {
								// The name is URL-decoded and then reduced to its last path part;
								// for example, "a%2Fb.zip" decodes to "a/b.zip" and ends up as
								// "b.zip".
								filename = URLDecoder.decode(filename, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							filename = new File(filename).getName();
							String location = aftrackdir + filename;
					        Handler resultHandler = new DownloadHandler(this, filename, aftrackdir, location);
							new FileDownloadTask(getActivity(), url, aftrackdir.getAbsolutePath(), resultHandler).execute(new Context[0]);
						}
					}
					else {
		        		getListView().setKeepScreenOn(true);

	       				File aftrackdir = null;
	        			if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    					aftrackdir = new File(StoragePaths.mapsRootDir);
	        			else
	        				aftrackdir = new File(AppSettings.getMapImportDir(SynoVia.getAppContext()));

						String filename = url.substring(url.lastIndexOf("/") + 1);
						final File file = new File(aftrackdir.toString() + "/" + filename);
						Handler resultHandler = new DownloadResultHandler(this, filename, file);
						try {
							// Entries whose source equals the download target are removed first,
							// so the finished file is registered again rather than listed twice.
							for (RouteArea c : maps) {
								if (c.source.equalsIgnoreCase(file.getAbsolutePath()))
		    						MapManager.removeMap(c.routeId);
							}
		    	        } catch (Exception e) {}

						new FileDownloadTask(getActivity(), url, aftrackdir.getAbsolutePath(), resultHandler).execute(new Context[0]);
					}
				}
				else if (returnIntent.hasExtra("doenload_url")) {
		        	String url = returnIntent.getExtras().getString( "doenload_url" );
		        	Logger2.logError("downlaod", "url " + returnIntent.getExtras().getString( "doenload_url" ));
					if (url.endsWith(".zip")) {
		        		getListView().setKeepScreenOn(true);

		    			if (url.startsWith("mf-theme") || url.startsWith("orux-mf-theme") || url.startsWith("locus-actions") || 
		    					url.startsWith("bikecomputer-mf-theme") || url.startsWith("backcountrynav-action") || url.contains("Elevate.zip"))
		    			{
		    		    	LayoutDownloadTask ldt = new LayoutDownloadTask(SynoVia.getAppContext());
		    		    	ldt.execute(url);
		    			}
		    			else
		    			{
		    				File aftrackdir = null;
		    				if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		    					aftrackdir = SynoVia.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		    				else
		    					aftrackdir = new File(AppSettings.getMapImportDir(SynoVia.getAppContext()));
		    				String filename = url.substring(url.lastIndexOf("/") + 1);
		    				File tmpFile = new File(aftrackdir.toString(), filename);
							tmpFile.getAbsolutePath();
							// A leftover file of the same name is deleted before DownloadThread
							// opens the destination.
							tmpFile.delete();
		    				DownloadThread thread =  new DownloadThread(this, Uri.parse(url), Uri.fromFile(tmpFile));
		    				thread.start();
		    			}
		        	}
		        	else
		        		downloadMap(url);
				}
			}		
		  else if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            Bundle data = returnIntent.getExtras();
            if (data != null && data.containsKey("usePlugin")) {
	            boolean result = data.getBoolean("usePlugin");
	            int type = data.getInt("pluginType");
	    		if (type == 100) {
					progressHandler = new ListReloadHandler(this);
					ChartLoaderThread locationProviderThread = new ChartLoaderThread(this, "OfflineSet-Thread");
					locationProviderThread.run();
				} 
            }
		  }
		}

		hasPendingResult = false;
		// This rebuild counts positions from 0 and defaults to row 0, so the first row is selected
		// when firstMapId matches no row.
		selectedPosition = 0;
		long selectedId = MapManager.firstMapId;
		maps.clear();
		maps = MapManager.getSortedMaps(sortMode);
		adapter.clear();
		int pos = 0;
		for (RouteArea c : maps) {
			adapter.add(c);
    		if (selectedId == c.routeId)
    			selectedPosition = pos;
    		pos++;
		}
		getListView().setSelection(selectedPosition);
		getListView().setItemChecked(selectedPosition, true);
		adapter.notifyDataSetChanged();
	}	

	/**
	 * Asks for confirmation, then removes the map shown at filtered position p. After refilling
	 * the list, the first row becomes both the selection and MapManager's current map; an empty
	 * list leaves selectedPosition at -1.
	 */
	public void confirmDelete(final int p) {
		
		new android.app.AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_menu_delete)
		.setTitle(R.string.delete_dialog)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						MapManager.removeMap(adapter.getItem(p).routeId);
						maps.clear();
						maps = MapManager.getSortedMaps(sortMode);
						adapter.clear();
						for (RouteArea c : maps) {
							adapter.add(c);
						}
						if (maps.size() > 0) {
			    			selectedPosition = 0;
			    			getListView().setSelection(selectedPosition);
			    			getListView().setItemChecked(selectedPosition, true);
			    			MapManager.setCurrentMapId(adapter.getItem(0).routeId);
			    		}
			    		else
			    			selectedPosition = -1;				
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.no, null)
		.show();
	}	

	/**
	 * Chooses where a download is written, then starts DownloadThread. On Android 10 and later
	 * with internal storage, the map directory URI string is tried as a plain path first. If that
	 * path is not writable, the document tree is used: an unwritable tree shows a dialog and
	 * stops, an existing file of the same name is deleted before retrying, and otherwise a new
	 * document is created and downloaded into. In every other case the file goes into the import
	 * directory, and any old copy is deleted first.
	 */
	public final void downloadMap(final String string) {
		
		getListView().setKeepScreenOn(true);
		
        File aftrackdir = null;
		if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					    	        			
			Uri uri =  MapPrefsFragment.loadMapDir(SynoVia.getAppContext());
			aftrackdir = new File(uri.toString());
			if (!aftrackdir.canWrite())
			{
				DocumentFile rootDir = FileUriUtil.getTreeDocumentFile(SynoVia.getAppContext(), uri);
				String name2 = NullSafeStrings.toStringIfPresent(rootDir.getUri());
				boolean canRead = rootDir.canRead();
				boolean canWrite = rootDir.canWrite();
				if (!rootDir.canWrite())
				{
		    		new AlertDialog.Builder(getActivity())
		    		.setIcon(R.drawable.icon)
		    		.setTitle(com.brinotor.android.nms.R.string.app_name)
		    		.setMessage(getString(R.string.no_map_directory))
		    		.setPositiveButton(R.string.ok, new NoMapDirectoryClickListener(this))
		    		.setNegativeButton(R.string.cancel, null)
		    		.create()
		    		.show();	
					return;
				}
				DocumentFile df =  rootDir.findFile(Uri.parse(string).getLastPathSegment());
				if (df != null)
				{
					String name = NullSafeStrings.toStringIfPresent(df.getUri());
					canRead = df.canRead();
					canWrite = df.canWrite();
					boolean deleted = df.delete();
					// After the existing document is deleted, this second call normally finds no
					// file and reaches the create step.
					downloadMap(string);
					return;
				}
		        String filename2 = Uri.parse(string).getLastPathSegment();
		        if (filename2 != null)
		        {
	        		Uri uri2 =  Uri.withAppendedPath(MapPrefsFragment.loadMapDir(SynoVia.getAppContext()), filename2);
	        		File file = new File(uri2.toString());
	        		if (!file.canWrite())
	        			file = new File(StoragePaths.mapsRootDir, filename2);
	        		String path = file.getAbsolutePath();
		    		canRead = file.canRead();
		    		canWrite = file.canWrite();
					DocumentFile df2 =  DocumentFile.fromSingleUri(SynoVia.getAppContext(), uri2);
					path = NullSafeStrings.toStringIfPresent(df2.getUri());
		    		canRead = df2.canRead();
		    		canWrite = df2.canWrite();
		    		
			        // The new document takes the URL's last segment as its name, and
			        // DownloadThread writes to that document's URI.
			        DocumentFile tmpFile2 = rootDir.createFile("application/binary", Uri.parse(string).getLastPathSegment());
					DownloadThread thread =  new DownloadThread(this, Uri.parse(string), tmpFile2.getUri());
					thread.start();
					return;
		        }
	        	// A URL with no last path segment gives no file name, so nothing is downloaded.
	        	Logger2.logError("OfflineMapListFragment", "can't find name " + string);
				return;
			}
		}
		else
			aftrackdir = new File(AppSettings.getMapImportDir(SynoVia.getAppContext()));
		
		final String filename = string.substring(string.lastIndexOf("/") + 1);
		
		File tmpFile = new File(aftrackdir.toString(), filename);
		String path = tmpFile.toString();
		boolean f = tmpFile.canWrite();
		path = NullSafeStrings.toStringIfPresent(Uri.fromFile(tmpFile));
		boolean deleted = tmpFile.delete();
		
		DownloadThread thread =  new DownloadThread(this, Uri.parse(string), Uri.fromFile(tmpFile));
		thread.start();
	}

	/**
	 * Stores the text and search view, then starts the adapter's asynchronous filter. The
	 * immediate notifyDataSetChanged redraws with the current rows, and publishResults redraws
	 * again once the filtering ends.
	 */
	@SuppressLint("NewApi")
	public void filter(SearchView searchView, String text) {

		filterText = text;
		this.searchView = searchView;
		adapter.getFilter().filter(text);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Makes the map at filtered position p the current map, returns it with map="show" and
	 * maptype="offline", and finishes the activity.
	 */
	public final void showMap(int position) {
		final RouteArea item = adapter.getItem(position);
		MapManager.setCurrentMapId(item.routeId);
        Intent data = new Intent();
        data.putExtra("map", "show");
        data.putExtra("maptype", "offline");
        data.putExtra("id", item.routeId);
        (getActivity() == null || getActivity().getParent() == null ? getActivity() : getActivity().getParent()).setResult(Activity.RESULT_OK, data);
        getActivity().finish();
	}

    /**
     * Unzips zipFileName into storageDirectory on MapUnzipTask and keeps the screen on meanwhile.
     * A result of 1 rebuilds the list and selects MapManager.firstMapId. Any result turns
     * keep-screen-on off and shows a toast reading "Download " or "Error download " followed by
     * message.
     */
    public void downloadFromServer(final String storageDirectory, final String zipFileName, final String message) {
        
		getListView().setKeepScreenOn(true);

        // The no-argument Handler binds to the looper of the thread calling this method, so
        // downloadFromServer must run on a looper thread such as the UI thread.
        Handler resultHandler = new Handler() {

			@Override
        	public void handleMessage(android.os.Message msg) {
        		switch (msg.what) {
        		case 1:
	            	maps.clear();
	            	maps = MapManager.getSortedMaps(sortMode);
	            	long selectedId = MapManager.firstMapId;
	            	adapter.clear();
        			int pos = -1;
	            	for (RouteArea c : maps) {
	            		adapter.add(c);
	            		pos++;
	            		if (selectedId == c.routeId)
	            			selectedPosition = pos;
	            	}
		        	adapter.notifyDataSetChanged();
	            	try {
		            	getListView().setSelection(selectedPosition);
		            	getListView().setItemChecked(selectedPosition, true);
	            	} catch (IllegalStateException e) {
						// already attached can be ignored here
					}
	            	
	            	break;
        		}
	            try {
		            getListView().setKeepScreenOn(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
		           
        		Toast.makeText(SynoVia.getAppContext(), (msg.what == 1 ? "Download " : "Error download ") + message, Toast.LENGTH_LONG).show();
        	}
        };
			
        new MapUnzipTask(getActivity(), storageDirectory, zipFileName, resultHandler).execute(new Context[0]);
    }
	
	/**
	 * Only RESULT_OK results are kept, and a newer one overwrites an older one not yet processed.
	 * The work is left to onResume, which the platform calls after delivering the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

		if (resultCode == Activity.RESULT_OK) {
			hasPendingResult = true;
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			resultIntent = returnIntent;
		}
	}	

	/**
	 * The item ids match those added in onCreateContextMenu, and info.position is the long-pressed
	 * row's position in the filtered list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			confirmDelete(info.position);
			return true;
		case 2:
			showEditDialog(adapter.getItem(info.position).routeId);
			return true;
		case 3:
			showMap(info.position);
			return true;
		case 4:
			returnCalibrate(info.position);
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without this, the fragment would not receive the sort items in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();

		emptyView = null;
		searchEdit = null;
		searchView = null;
		// Clearing the adapter also empties the list it was built on. adapter and maps stay null
		// until onActivityCreated creates them again.
		adapter.clear();
		maps.clear();
		adapter = null;
		maps = null;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
    /**
     * Streams sourceUri over HTTP into destUri through the ContentResolver, then hands the result
     * to handleDownloadedFile. The constructor builds and shows a cancelable progress dialog, so
     * the thread must be created on the UI thread. The fragment is held weakly, and
     * handleDownloadedFile returns early once the fragment is gone.
     */
    public class DownloadThread extends Thread
    {
		/**
		 * Stays -1 until the response arrives; it also stays -1 when the server sends no
		 * Content-Length.
		 */
		public int contentLength = -1;
		/**
		 * completed becomes true only when the stream reached its end without a cancel; cancelled
		 * is set by the dialog's Cancel button and read by both the read loop and
		 * handleDownloadedFile.
		 */
		public boolean completed = false;
		public boolean cancelled = false;
    	public final WeakReference<RouteFilterFragment> fragmentRef;
    	public final Uri sourceUri;
    	public final Uri destUri;
		public OrientationLockProgressDialog progressDialog;
		public final String message;

		public DownloadThread(RouteFilterFragment dlf, Uri urisrc, Uri uridest)
    	{
    		this.fragmentRef = new WeakReference<RouteFilterFragment>(dlf);
    		this.sourceUri = urisrc;
    		this.destUri = uridest;
    		progressDialog = new OrientationLockProgressDialog(dlf.getActivity());
    		progressDialog.setMessage(dlf.getResources().getText(R.string.waiting_while_loading));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(true);
    		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, dlf.getResources().getString(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					cancelled = true;
					dialog.dismiss();
                }
    		});    		
    		progressDialog.show();
    		message = dlf.getResources().getString(R.string.waiting_while_loading);
    	}

    	/**
    	 * A .zip is unzipped into the map directory (unless the download was cancelled) and then
    	 * deleted; any other file is registered by its destination URI. When something was
    	 * produced and the download completed, the UI thread removes older entries for the same
    	 * file, adds it, and rebuilds the list. A cancelled download on Android 10 and later has
    	 * its document deleted. In every case the progress dialog is dismissed.
    	 */
    	public void handleDownloadedFile() {
    		
			final RouteFilterFragment parentActivity = fragmentRef.get();
    		if (parentActivity == null)
    			return;
    		
    		String name = null;
    		File tmpFile = new File(destUri.getPath());
			if (tmpFile.getName().endsWith(".zip")) {
	            String aftrackdir = StoragePaths.mapsRootDir;
				Uri uri =  MapPrefsFragment.loadMapDir(SynoVia.getAppContext());
	    		// mapsRootDir stays the target when the saved map directory belongs to the
	    		// platform's external storage documents provider; any other provider's URI string
	    		// is used as the target instead.
	    		if (!"com.android.externalstorage.documents".equals(uri.getAuthority()))
		            aftrackdir = uri.toString();
				
				tmpFile.getAbsolutePath();
				if (!cancelled)
					name = RouteFilterFragment.unzipMapFile(parentActivity, aftrackdir, tmpFile.getAbsolutePath());
	            boolean deleted = tmpFile.delete(); // remove the old zip file
			}
			else {
				name = destUri.toString(); // register the content uri
			}
    		if (name != null) {
	    		final String path = name;
				parentActivity.getActivity().runOnUiThread(new Runnable() {

	        		@Override
	        		public void run() {
	        			if (completed) {
		        			File mapFile;
		        			if (path.startsWith("file:")) {
		        				mapFile = new File(Uri.parse(path).getPath());
		        			}
		        			else if (path.startsWith("content:")) {
		        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        					final DocumentFile baseDirectory = FileUriUtil.getTreeDocumentFile(SynoVia.getAppContext(), MapPrefsFragment.loadMapDir(SynoVia.getAppContext()));

		        					// the file name of the content uri within the map directory
		        					DocumentFile mapDocument = baseDirectory.findFile(path.substring(path.lastIndexOf("%2F") > 0 ? path.lastIndexOf("%2F") + 3 : path.lastIndexOf("/") + 1));
		        					boolean canRead = mapDocument.exists();
		        					canRead = mapDocument.canRead();
		        					boolean canWrite = mapDocument.canWrite();
		        					// Cancel may be pressed after the stream has already ended, so
		        					// a completed download can still be cancelled here and its
		        					// document deleted.
		        					if (cancelled) {
					            		boolean deleted = mapDocument.delete();
					            		return;
					            	}

		        					//remove the old entries
		            				try {
		    							for (RouteArea c : parentActivity.maps) {
		    								if (c.name.equalsIgnoreCase(mapDocument.getName())) {
		        	    					MapManager.removeMap(c.routeId);
		    								}
		    							}
							        } catch (Exception e) {} 

		        					boolean isAdded = MapManager.addMapFile(mapDocument.getName(), mapDocument, 0);
		        					if (isAdded)
		        					{
		        						parentActivity.maps.clear();
		        						parentActivity.maps = MapManager.getSortedMaps(parentActivity.sortMode);
		        						long selectedId = MapManager.firstMapId;
		        						parentActivity.adapter.clear();
	        							int pos = -1;
		        						for (RouteArea c : parentActivity.maps) {
		        							parentActivity.adapter.add(c);
	        								pos++;
	        								if (selectedId == c.routeId)
	        									parentActivity.selectedPosition = pos;
	        							}
	        							parentActivity.adapter.notifyDataSetChanged();
	        							try {
	        								parentActivity.getListView().setSelection(parentActivity.selectedPosition);
	        								parentActivity.getListView().setItemChecked(parentActivity.selectedPosition, true);
	        							} catch (IllegalStateException e) {
	        								// already attached can be ignored here
	        							}
		        					}
		        					return;
		        				}
		        				else
		        					mapFile = null;
		        			}
		        			else {
		        				mapFile = new File(path);
		        			}

			        		boolean exists = mapFile.exists();
			        		boolean canRead = mapFile.canRead();
			        		boolean canWrite = mapFile.canWrite();
			        		long len = mapFile.length();

			        		final String filename = mapFile.getAbsolutePath();
								
			        		try {
			    		        // Entries whose source matches the new file are removed first, so
			    		        // a downloaded replacement does not leave a stale duplicate.
			    		        for (RouteArea c : parentActivity.maps) {
			    		        	if (c.source.equalsIgnoreCase(filename))
			    		        		MapManager.removeMap(c.routeId);
			    		        }
						    } catch (Exception e) {} 

		        			if (MapManager.addMapFile(filename, null, 0)) {

		        				parentActivity.maps.clear();
		        				parentActivity.maps = MapManager.getSortedMaps(parentActivity.sortMode);
		        				long selectedId = MapManager.firstMapId;
		        				parentActivity.adapter.clear();
		        				int pos = -1;
		        				for (RouteArea c : parentActivity.maps) {
		        					parentActivity.adapter.add(c);
		        					pos++;
		        					if (selectedId == c.routeId)
		        						parentActivity.selectedPosition = pos;
		        				}
	        					parentActivity.adapter.notifyDataSetChanged();
	        					try {
	        						parentActivity.getListView().setSelection(parentActivity.selectedPosition);
	        						parentActivity.getListView().setItemChecked(parentActivity.selectedPosition, true);
	        					} catch (IllegalStateException e) {
	        						// already attached can be ignored here
	        					}
		        			}
	        			}	
	        			
	        			// On Android 10 and later, a cancelled download's partial document is
	        			// deleted through the tree URI built from the path.
	        			if (cancelled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        				DocumentFile tmpDocument = FileUriUtil.getTreeDocumentFile(parentActivity.getActivity(), Uri.parse(path));
	        				if (tmpDocument != null) {
	        					tmpDocument.getName();
	        					boolean deleted = tmpDocument.delete();
	        				}
		            	}

			            parentActivity.getListView().setKeepScreenOn(false);
	        		}
	        	});
    		}
        	progressDialog.dismiss();
    	}
    	
    	/**
    	 * Sends a GET request with a 25-second read timeout. On a 301 or 302 it follows the
    	 * Location header once, adding a User-Agent. On HTTP 200 it copies the body in 4 KB
    	 * chunks. A cancel closes both streams and calls handleDownloadedFile at once. The finally
    	 * block logs the byte counts and releases everything, and the last line calls
    	 * handleDownloadedFile when no cancel has done so.
    	 */
    	@Override
    	public void run()
    	{

    		java.net.HttpURLConnection connection = null;
    		
    		int count;
    		int totalRead = 0;
    		boolean handled = false;
    		OutputStream output = null;
            InputStream input = null;
            try {
				URL Url = new URL(sourceUri.toString());
    			connection = (java.net.HttpURLConnection) Url.openConnection();
    			connection.setReadTimeout(25000);
    			connection.setRequestMethod("GET");
    			connection.connect();
    			
    			int rescode = connection.getResponseCode();

                if(rescode == 301 || rescode == 302) {
                    // follow the redirect
                    try {
            			// A failure while following the redirect is swallowed; the response code
            			// checked below is then the one from the original response.
            			Url = new URL(connection.getHeaderField("Location"));
    	    			connection = (java.net.HttpURLConnection) Url.openConnection();
                        input = null;
    	    			connection.setRequestProperty("User-Agent", "SynoVia");
    	                connection.connect();
                        rescode = connection.getResponseCode();
                    } catch (Exception e) {
					}
                }
                contentLength = connection.getContentLength();

                if (rescode == HttpURLConnection.HTTP_OK) {
                	input = connection.getInputStream();
                	
                	output = fragmentRef.get().getActivity().getContentResolver().openOutputStream(destUri);
                    
                    byte data[] = new byte[4096];
                    int loop = 0;
                    
                    while ((count = input.read(data)) != -1) {
                    	
                    	if (cancelled) {
                            input.close();
                            output.close();
                            
                    		handleDownloadedFile();
                    		handled = true;
                            break;
                    	}

                    	output.write(data, 0, count);
                    	totalRead += count;
                        // For example, 40960 of 409600 bytes gives 10.0; the value is cast to int
                        // for ProgressUpdater.
                        final double percentage = totalRead * 100.0 / contentLength;
                    	// Reports progress on every tenth chunk, that is about every 40 KB with
                    	// the 4 KB buffer, so the UI thread is not flooded.
                    	if (loop % 10 == 0)
                        	fragmentRef.get().getActivity().runOnUiThread(new ProgressUpdater(this, (int) percentage));
                        loop++;
                    }
                    if (!handled)
                    	completed = true;
                }

        	} catch (Exception e) {
                Logger2.logErrorWithException("OfflineMapListFragment", "Download failed", e);
            } finally {
            	Logger2.logError("OfflineMapListFragment", "Download " + totalRead + " " + contentLength);

                try {
                    if (output != null)
                    	output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                	
                }
                if (connection != null)
                	connection.disconnect();
            }
            if (!handled)
            	handleDownloadedFile();
    	}
    } 

	/**
	 * Unzips a downloaded archive off the UI thread. doInBackground returns 1 when a map was
	 * extracted and added, else 0, and onPostExecute passes that number to the handler as the
	 * message's what value, which is the case 1 that downloadFromServer checks.
	 */
	public class MapUnzipTask extends AsyncTask<Context, Integer, Object> {

    	public OrientationLockProgressDialog progressDialog;
		public WeakReference<Activity> activityRef;
        public Handler handler;
    	public String storageDirectory;
    	public String zipFileName;
        
        public MapUnzipTask(Activity parent, String storageDirectory, String zipFileName, Handler handler) {

    		activityRef = new WeakReference<Activity>(parent);
            this.handler = handler;
            this.storageDirectory = storageDirectory;
            this.zipFileName = zipFileName;
        }

        @Override
        public void onCancelled() {
			super.onCancelled();
		}

		@Override
        public void onPreExecute() {
    		
			super.onPreExecute();

			// When the activity is gone or finishing, no progress dialog is created.
			if (activityRef.get() == null || activityRef.get().isFinishing())
    			return;

    		progressDialog = new OrientationLockProgressDialog(getActivity());
    		String message = getResources().getString(R.string.waiting_while_loading);
    		progressDialog.setMessage(message);
    		progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(false);
    		progressDialog.setCanceledOnTouchOutside(false);
    		progressDialog.show();
        }
    	
    	@Override
        public Object doInBackground(Context... params) {

            // On success the zip is deleted and entries whose source equals the extracted path are
            // removed, so re-adding the same map does not list it twice.
            String unzippedFile = unzipMapFile(RouteFilterFragment.this, storageDirectory, zipFileName);
            if (unzippedFile != null) {
	            File zippedFile = new File(zipFileName);
	            boolean deleted = zippedFile.delete(); // remove the old zip file

				//remove the old entries
	        	try {
		            for (RouteArea c : maps) {
		            	if (c.source.equalsIgnoreCase(unzippedFile))
		            		MapManager.removeMap(c.routeId);
		            }
		        } catch (Exception e) {} 

            }
        	boolean isAdd = unzippedFile != null && MapManager.addMapFile(unzippedFile, null, 0);
            
            return isAdd ? 1 : 0;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            
    		progressDialog.dismiss();
    		handler.sendEmptyMessage((Integer) result);
         }        
    }    	
	
    /**
     * Downloads a URL into a plain file. The constructor falls back to StoragePaths.rootDir when
     * the requested folder is missing or not writable, and marks that with changed. The handler
     * receives the status as the message's what value: 0 for a non-200 response, 1 for too little
     * free space, 2 when done, 4 when done in the fallback folder, and 3 for a cancel or error, in
     * which case the file has been deleted.
     */
    public class FileDownloadTask extends AsyncTask<Context, Integer, Object> {

    	public OrientationLockProgressDialog progressDialog;
        public String message;
        public long total;
        public long progress;
        public long reportedProgress;
		public boolean cancelled = false;
		public boolean changed = false;
		public final WeakReference<Activity> activityRef;
    	public URL url;
        public Handler handler;
        public File directory;
        public String fileName;
        public File targetFile;
        
        public FileDownloadTask(Activity parent, String link, final String folder, Handler handler) {

    		activityRef = new WeakReference<Activity>(parent);
    		try {
    		    url = new URL(link);
    		} catch (MalformedURLException e) {
    		    e.printStackTrace();
    		}
            this.handler = handler;
            directory = new File(folder);
            if (!directory.exists() || !directory.canWrite()) {
            	Logger2.logError("downlaod", "switch " + directory + " " + directory.exists() + " " + directory.canWrite());
            	changed = true;
            	directory = new File(StoragePaths.rootDir);
            }
        	directory.mkdirs();
            fileName = link.substring(link.lastIndexOf("/") + 1);
            targetFile = new File(directory.toString() + "/" + fileName);
        }
		
        @Override
        public void onCancelled() {
			super.onCancelled();
		}

		@Override
        public void onPreExecute() {
    		
			super.onPreExecute();

    		if (activityRef.get() == null || activityRef.get().isFinishing())
    			return;
    		
    		progressDialog = new OrientationLockProgressDialog(getActivity());
    		message = getResources().getString(R.string.waiting_while_loading);
    		progressDialog.setMessage(message);
    		progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(true);
    		progressDialog.setCanceledOnTouchOutside(false);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelled = true;
				}
			});
    		progressDialog.show();
        }
    	
    	@SuppressLint("WrongThread")
		@Override
        public Object doInBackground(Context... params) {

            int status = 0;

    		java.net.HttpURLConnection connection = null;
    		
            try {
	    		InputStream inputStream = null;
				if (url.toString().startsWith("https"))
					connection = (javax.net.ssl.HttpsURLConnection) url.openConnection();
				else
					connection = (java.net.HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", "SynoVia");
				connection.setInstanceFollowRedirects(false);
				connection.setDoInput(true);

				// Reading the Location header sends the request. When there is no redirect, new
				// URL(null) throws, the exception is swallowed, and the original connection is
				// kept.
				try {
		            // follow the redirect, if there is one
		            connection = (java.net.HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
					connection.setRequestProperty("User-Agent", "SynoVia");
				} catch (Exception e) {}

				int responseCode = connection.getResponseCode();
				connection.getContentType();
	        	total = connection.getContentLength();
	            progress = 0;
				
				if (responseCode == HttpURLConnection.HTTP_OK) {
					
					if (!SynoVia.hasFreeSpace(directory, total)) {
						status = 1; // not enough space
					}
					else {
						inputStream = connection.getInputStream();
						
						// create Directory if not exists
						if (directory.isDirectory() && !directory.exists()) {
							directory.mkdirs();
						}
						// delete the existing stuff
						if (targetFile.exists())
							targetFile.delete();
		
						FileOutputStream outStream = new FileOutputStream(targetFile);
		
						byte[] buffer = new byte[8196];
						int bytesRead = -1;
						try {
							// The loop ends at end of stream or as soon as the progress dialog is
							// cancelled; a read error also counts as a cancel.
							while ((!cancelled) && ((bytesRead = inputStream.read(buffer)) != -1)) {
								outStream.write(buffer, 0, bytesRead);
								onProgressUpdate(bytesRead);
							}
						} catch (IOException e) {
							Logger2.logErrorWithException("IOException", "Error: " + e.getMessage(), e);
							cancelled = true;
						}
						
						outStream.close();
						inputStream.close();
		
						status = 2; 
						if (changed)
							status = 4; // downloaded but at other position
							
						// When Content-Length is known, a written size that differs from it counts
						// as a failure, and finally deletes the file.
						if (total >= 0 && targetFile.length() != total)
							cancelled = true;
					}
				} // if (responseCode == 200)
            } catch (IOException e) {
				Logger2.logErrorWithException("IOException", "Error: " + e.getMessage(), e);
				cancelled = true;
            } catch (Exception e) {
				Logger2.logErrorWithException("Exception", "Error: " + e.getMessage(), e);
				cancelled = true;
            } finally {
                if (connection != null) {
		           	connection.disconnect();
                }
	           	if (cancelled) {
                   	targetFile.delete();
	           	}
	        }

            // Any cancel, error or size mismatch overrides the status with 3, after the finally
            // block has deleted the partial file.
            return cancelled ? 3 : status;
        } // doInBackground

        /**
         * Called from doInBackground with each chunk's byte count. It adds the count to progress
         * and posts a percentage message to the UI thread; for example, 500000 of 2000000 bytes
         * appends "25%".
         */
        @Override
        public void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            progress += values[0]; // Accumulate the value

            if (progress != reportedProgress) {
            	
            	getActivity().runOnUiThread(new Runnable() {
				
            		@Override
            		public void run() {
            			progressDialog.setMessage(message + (int) ((progress * 100) / total) +"%");
            			}
            		});	
            	reportedProgress = progress;
            }
        }      
        
        /**
         * Closes the progress dialog and forwards the status code (0 to 4) to the handler.
         */
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            
            NullSafeStrings.toStringIfPresent((Integer) result);
            
    		progressDialog.dismiss();
    		handler.sendEmptyMessage((Integer) result);
        }        
    }    	
}
