/*
 * Runs the map settings screen and offers static accessors for the map preferences that other code
 * reads. onResume rebuilds the screen from the map_prefs XML each time and attaches listeners.
 * These listeners open a directory or file picker, show dialogs, or start a background map scan.
 * Picker results come back through onActivityResult by request code: 106 sets the scan folder, 107
 * sets the cache folder and 104 sets the layout theme file. Each result is written to the default
 * shared preferences. The static scanDir is shared state: onResume loads it, a 106 result
 * overwrites it, and MapScanTask reads it. The static getters and setters use the same preferences
 * with fixed keys and defaults.
 */
package de.dortetia.synovia.prefs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import synovia.services.PreferenceUtils;

import app.chart.ChartDbReader;
import app.files.Logger2;
import app.files.StoragePaths;
import app.map5.MultiMapLayer;
import app.settings.AppSettings;
import app.settings.DismissClickListener2;
import app.settings.EditorCompat;
import app.settings.ImportChoiceListener;
import app.settings.ProblemIdClickListener;
import app.settings.StringComparator2;
import tiles.CacheClearTask;
import app.tiles.store.CacheDirectories;
import app.track.MapManager;
import app.track.NvDataManager;
import app.track.RouteArea;
import app.ui.MapLayoutDialog;
import app.ui.NvChartDialog;
import app.ui.StringPrefSaver;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPrefs extends PreferenceActivity 
{
	/**
	 * Current map scan folder, shared by the folder picker result, the "scandir" click handler and
	 * MapScanTask; it stays null until the first onResume loads it from preferences.
	 */
	static public String scanDir = null;
	/** Folder of the GRIB wind files. */
	static public String gribDir = StoragePaths.rootDir + "grib/";
	/**
	 * Recomputed on every resume from whether the current map's source ends with "multimap"; it
	 * decides whether a picked layout file becomes the extra layout theme or the main one.
	 */
	public boolean multimapMode = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }    
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.layout_menu, menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Home finishes the activity, but the item is still passed on to the superclass below.
		switch(item.getItemId()) 
		{
            case android.R.id.home:
                this.finish();
            	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);		
		// Request 106 is the scan folder picker; the path is kept in the static field and in
		// preferences, so a later getScanDir returns it too.
		if(requestCode == 106 && resultCode == Activity.RESULT_OK)
		{
			File file = null;
			// A RESULT_OK result is expected to carry the chosen path in the RESULT_PATH extra.
			Bundle extra = data.getExtras();
			file = new File(extra.getString("RESULT_PATH"));			
			scanDir = file.getPath();
			
			StringPrefSaver.saveString(SynoVia.getAppContext(), "scandir", MapPrefs.scanDir);
		} 
		else if(requestCode == 107 && resultCode == Activity.RESULT_OK)
		{
			Bundle extra = data.getExtras();
			String dirName = extra.getString("RESULT_PATH");
			
			(new CacheClearTask(null)).execute(new String[] { dirName });
			
			String state = Environment.getExternalStorageState();
 
			// The folder is only created and marked when external storage is mounted, but
			// "cachedir" is stored below in either case.
			if (!Environment.MEDIA_MOUNTED.equals(state)) 
			{
			}
			else
			{
				File ddir = new File(dirName);
			    if(!ddir.exists()) 
			    {
			    	// A new folder gets a .nomedia marker so the Android media scanner skips its
			    	// tiles; only the file's presence matters, so a single zero byte is written.
			    	ddir.mkdirs();
		
			    	File noMediaFile = new File(dirName, ".nomedia");   
			    	FileOutputStream fos;
					try 
					{
						fos = new FileOutputStream(noMediaFile);
						int b=0;
						fos.write(b);
						fos.close();
					} 
					catch (IOException e) 
					{
					}
			   }
			   else
			   {
		    	   // An existing folder is marked as well, and any existing .nomedia file is
		    	   // overwritten; write failures are ignored in both branches.
		    	   File noMediaFile = new File(dirName, ".nomedia");   
		    	   FileOutputStream fos;
				   try 
				   {
					   fos = new FileOutputStream(noMediaFile);
					   int b=0;
					   fos.write(b);
					   fos.close();
				   } 
				   catch (IOException e) 
				   {
					}
			   }
			}
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
			final SharedPreferences.Editor ed = prefs.edit();
			ed.putString("cachedir", dirName);
			EditorCompat.applyEditor(ed);
		}		
		else if(requestCode == 104 && resultCode == Activity.RESULT_OK)
		{
			Bundle extra = data.getExtras();
			String filename = extra.getString("RESULT_PATH");
			
			// The picked file's folder is remembered as "layoutimportdir", which is where the next
			// layout file picker starts.
			String lastImportDirName = new File(filename).getParentFile().getPath();
			StringPrefSaver.saveString(SynoVia.getAppContext(), "layoutimportdir", lastImportDirName);
			
			// Picking the file that is already active returns early in both modes, so neither the
			// theme nor "r4menu" is touched.
			if(multimapMode)
			{
				final String overlayTheme = AppSettings.getExtraLayoutTheme(SynoVia.getAppContext());
				if(!filename.equals(overlayTheme))
				{
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
					final SharedPreferences.Editor ed = prefs.edit();
					ed.putString("extralayouttheme", filename);
					EditorCompat.applyEditor(ed);	
				}
				else
					return;				
			}
			else
			{
				final String oldTheme = AppSettings.getLayoutTheme(SynoVia.getAppContext());
				
				if(!filename.equals(oldTheme))
				{	
					AppSettings.setLayoutTheme(SynoVia.getAppContext(), filename);
				}
				else
					return;
			}
	
			// This is reached only when a theme actually changed, because both unchanged branches
			// returned above.
			PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit().remove("r4menu").apply();
		}		
		else if(requestCode == 104 && resultCode == Activity.RESULT_CANCELED && multimapMode)
		{				
			// Cancelling the picker in multimap mode drops the extra layout theme; putString with
			// null acts as remove in SharedPreferences.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
			final SharedPreferences.Editor ed = prefs.edit();
			ed.putString("extralayouttheme", null);
			EditorCompat.applyEditor(ed);	
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// The screen is cleared before inflating because addPreferencesFromResource adds to an
		// existing root screen; without this, every resume would duplicate all items and
		// listeners.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.map_prefs);		

		findPreference("scandir").setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				{
					File mapdir = new File(scanDir);
					// A missing scan folder is created and given a .nomedia marker before the
					// picker opens, so the picker can start inside it.
					if(!mapdir.exists()) 
					{
						mapdir.mkdirs();				
				    	File noMediaFile = new File(scanDir, ".nomedia");   
				    	FileOutputStream fos;
						try 
						{
							fos = new FileOutputStream(noMediaFile);
							int b=0;
							fos.write(b);
							fos.close();
						} 
						catch (IOException e) 
						{
						}
					}

					final MapPrefs parentPrefActivity = MapPrefs.this;
					Intent target = new Intent(parentPrefActivity, DirDialog.class);
					Context pluginContext = null;
					try
					{
						// createPackageContext throws NameNotFoundException when the plugin
						// package is not installed, which leaves pluginContext null.
						pluginContext = SynoVia.getAppContext().createPackageContext("de.dortetia.synovia.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
					}
					catch (PackageManager.NameNotFoundException e) 
					{
					}
					
					// chart formats of the S57 plugin are only offered when the plugin is installed
					String extraChartFormats = (pluginContext != null ? StoragePaths.chartFileExtensions : "");
					// The extension lists are joined and split on single spaces into the array
					// that DirDialog filters by.
					target.putExtra("FORMAT_FILTER", new String(StoragePaths.mapFileExtensions + extraChartFormats).split(" "));

					target.putExtra("START_PATH", scanDir);
					target.putExtra("CAN_SELECT_DIR", true);
					// Request code 106 is the code onActivityResult treats as a new scan folder;
					// the picker is started through the parent activity.
					parentPrefActivity.getParent().startActivityForResult(target, 106);
				}
		    	return true;
			}
		});
		
		findPreference("scandirnow").setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				(new MapScanTask(MapPrefs.this.getBaseContext())).execute();
				SynoVia.dialogShown = true;
				
		    	return true;
			}
		});
		
		findPreference("clearcachedir").setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
		        final MapPrefs parentPrefActivity = MapPrefs.this; 	
		        AlertDialog.Builder b = new AlertDialog.Builder(parentPrefActivity);
		        b.setTitle(parentPrefActivity.getResources().getText(R.string.mapset_clear));
		        
		        // The first three rows are fixed (positions 0 to 2). The online cache subfolders
		        // follow from position 3, sorted by StringComparator2; the listener gets the
		        // adapter so it can read the chosen row.
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentPrefActivity, android.R.layout.simple_list_item_1);
		        adapter.add("All");
		        adapter.add("Online Cache");
		        adapter.add("Offline Cache");
		        
		        String onlineCacheDir = CacheDirectories.getSubdir(SynoVia.getAppContext(), "online");
		        ArrayList<String> dirList = new ArrayList<String>();
		        try
		        {	        
			        File tmpDir = new File(onlineCacheDir);
			        if(tmpDir.exists() && tmpDir.isDirectory())
			        {
			        	
			        	// Any failure while listing, including listFiles returning null, is
			        	// swallowed by the catch, and only the three fixed rows remain.
			        	for(File fname: tmpDir.listFiles())
			            {
			        		if(fname.isDirectory())
			            		dirList.add(fname.getName());			
			            }		        	
			        }
		        }
		        catch(Exception e)
		        {
		        }
		        Collections.sort(dirList, new StringComparator2(parentPrefActivity));
		           
		        b.setNegativeButton("cancel", new DismissClickListener2(parentPrefActivity));
		                
		        for(String elem: dirList)
		        	adapter.add(elem);
		        		        
		        b.setAdapter(adapter, new ImportChoiceListener(parentPrefActivity, adapter));
		        b.show();
		        
		        return true;
			}
		});
		
        ListPreference preference = (ListPreference) findPreference("fallbackmap");
        MapPrefs.this.getParent();
		// Entries are filled now and again on each click, so maps found by a scan while the screen
		// is open appear in the list.
		fillFallbackEntries(preference);
        preference.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {
                fillFallbackEntries((ListPreference)preference);
                return false;
            }
        });
        
        final ListPreference themePreference = (ListPreference) findPreference("selecttheme");
        if(themePreference != null)
        {
        	if(MapManager.currentMap != null && MapManager.currentMap.source.endsWith("multimap"))
        		multimapMode = true;
        	else
        		multimapMode = false;
        	
	        // The theme list has two entries: value "0" for the default layout and "1" for loading
	        // a layout file.
	        final CharSequence[] msg = new CharSequence[2];
	        final String[] msgValues = new String[2];

	        msg[0] = getResources().getText(R.string.menu_layout_default);
	        msgValues[0] = Integer.toString(0);
	        msg[1] = getResources().getText(R.string.menu_layout_load);
	        msgValues[1] = Integer.toString(1);

	        themePreference.setEntries(msg);
	        themePreference.setEntryValues(msgValues);
        }
        
        themePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
                final String newval = newValue.toString();
                // Value "1" opens an xml file picker with request 104 and leaves the change to
                // onActivityResult. Any other value resets the theme to "default". Returning true
                // lets the list store the new value.
                if(newval.equals("1"))
                {
            		final MapPrefs parentPrefActivity = MapPrefs.this;
            		
                	{
						Intent target = new Intent(parentPrefActivity, DirDialog.class);					
						target.putExtra("FORMAT_FILTER", new String("xml").split(" "));
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
						// The picker starts in the last folder a layout was imported from, or in
						// the root directory the first time.
						String startdir = prefs.getString("layoutimportdir", StoragePaths.rootDir);
						target.putExtra("START_PATH", startdir);
						target.putExtra("CAN_SELECT_DIR", false);
						target.putExtra("CAN_SELECT_FILE", true);
						parentPrefActivity.startActivityForResult(target, 104);
                	}
                }
                else
                	AppSettings.setLayoutTheme(SynoVia.getAppContext(), "default");		    		    	
                
                return true;
            }
        });    
        
        final ListPreference textScalePreference = (ListPreference) findPreference("text_scale");			             

        final ListPreference sizePreference = (ListPreference) findPreference("mapsforgetilesize");
        // The summary comes fresh from XML on every resume, so appending the current entry here
        // does not accumulate.
        sizePreference.setSummary(sizePreference.getSummary() + ": " + sizePreference.getEntry().toString());
        sizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {                
            	String sizeString = newValue.toString();
                sizePreference.setValue(sizeString);
            	
				Toast toast = Toast.makeText(MapPrefs.this.getParent(), SynoVia.getAppContext().getText(R.string.need_restart), Toast.LENGTH_LONG);
				toast.show();

				// The summary is rebuilt from the string resource rather than the current summary,
				// so repeated changes do not append the entry again.
				preference.setSummary(SynoVia.getAppContext().getText(R.string.mapsforgetilesize_summary) + ": " + sizePreference.getEntry().toString());
				
            	return true;
            }
        });
        
		
		final Preference layoutPreference = findPreference("layout_select");
		// The layout dialog is only offered when map settings exist; otherwise the item is removed
		// from the mapsforge_prefs category.
		if(MapManager.mapSettings != null)
		{
			layoutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					AlertDialog alertDialog = MapLayoutDialog.createLayoutDialog(MapPrefs.this.getParent(), new MapLayoutDialog.LayoutResultCallback()
					{
						@Override
						public void onResult(int v) 
						{
							if(v == 1)
							{
								if(SynoVia.mapFragment.mapView != null)
								{
									SynoVia.mapFragment.mapView.getScreenCoords();
								}
							}
						}
					});
					alertDialog.show();

			    	return true;
				}

			});
		}
		else
		{
	        PreferenceCategory mapPrefCategory = (PreferenceCategory)findPreference("mapsforge_prefs");
	        mapPrefCategory.removePreference(layoutPreference);
		}

        PreferenceCategory mapPrefCategory = (PreferenceCategory)findPreference("mapsforge_prefs");		
		Preference prefNvCharts = (Preference)findPreference("nvchart");
		prefNvCharts.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				boolean allowed = false;
				
	            // From Android 6 on, READ_PHONE_STATE is a runtime permission. If it is missing,
	            // an explanation dialog appears, its OK button goes to ProblemIdClickListener, and
	            // the chart dialog is not shown this time.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
	            {
	            	final MapPrefs parentPrefActivity = MapPrefs.this;
	            	
	                List<String> permissionsNeeded = new ArrayList<String>();
	                int id = parentPrefActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
	                if (id != PackageManager.PERMISSION_GRANTED)
	                    permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
	                
	                if(permissionsNeeded.size() != 0)            
	                {
	                    String[] items = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
	                    new AlertDialog.Builder(parentPrefActivity)
	                    .setMessage(R.string.permission_id)
	                    .setPositiveButton(R.string.ok, new ProblemIdClickListener(parentPrefActivity))
	                    .setNegativeButton(R.string.no, null)
	                    .show();
	                }	                
	                else
	                	allowed = true;
	            }
	            else
	            	allowed = true;
	            
	            if(allowed)
	            {
		            AlertDialog nvChartDialog = NvChartDialog.createNvChartDialog(MapPrefs.this);
		    		nvChartDialog.show();		    
	            }
	            
				return true;
			}
		});	
		
        PreferenceCategory nvChartPrefCategory =(PreferenceCategory)findPreference("nvchart_prefs");	
        // Refreshes the shared scan folder from preferences at the end of every resume, defaulting
        // to StoragePaths.mapsDir.
        scanDir = getScanDir(this);
	}
	
    /**
     * Puts "None" with value "-1" first, then each map path at position i+1 with value i. For
     * paths [a, b] the entries are [None, a, b] and the values [-1, 0, 1]. It returns early only
     * when the existing value array has exactly as many items as there are map paths.
     */
    public void fillFallbackEntries(ListPreference preference)
    {
        final ArrayList<String> mapNames = MapManager.mapFilePaths;
        if(preference.getEntryValues() != null && preference.getEntryValues().length == mapNames.size())
            return;

        String[] fallbackEntries = new String[mapNames.size() + 1];
        String[] fallbackEntryValues = new String[mapNames.size() + 1];

        int count = 0;
        for(final String name: mapNames)
        {
            fallbackEntries[count + 1] = name;
            fallbackEntryValues[count + 1] = Integer.toString(count);
            count += 1;
        }

        fallbackEntries[0] = "None";
        fallbackEntryValues[0] = Integer.toString(-1);

        preference.setEntries(fallbackEntries);
        preference.setEntryValues(fallbackEntryValues);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
			case 102:
				// Request 102 opens the chart dialog only when its single permission was granted;
				// otherwise it shows the permission_id text as a toast.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
		            AlertDialog nvChartDialog = NvChartDialog.createNvChartDialog(MapPrefs.this);
		    		nvChartDialog.show();
				}
				else 
				{
					Toast.makeText(this, R.string.permission_id, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs the map scan on a background thread behind a modal, non-cancelable, indeterminate
	 * progress dialog. MapManager.scanning is true from onPreExecute until onPostExecute or
	 * onCancelled.
	 */
	public class MapScanTask extends AsyncTask<Void, Void, Void>
	{
		public ProgressDialog progressDialog = null;
		public Context context;
		
		public MapScanTask(Context context)
		{
			this.context = context;
  
			// The dialog is owned by the parent activity when there is one, otherwise by this
			// activity.
			if(MapPrefs.this.getParent() != null)
				progressDialog = new ProgressDialog(MapPrefs.this.getParent());
			else
				progressDialog = new ProgressDialog(MapPrefs.this);
			
            progressDialog.setProgressStyle(-3);
            progressDialog.setCancelable(false);
            progressDialog.getContext();
		}
		
		@Override
	    public void onPreExecute() 
	    {
			MapManager.scanning = true;
			progressDialog.setTitle("");
			progressDialog.setMessage(SynoVia.getAppContext().getResources().getText(R.string.waiting));
			progressDialog.setIndeterminate(true);
	        progressDialog.show();
		}
		
		@Override
		public void onCancelled()
		{
			MapManager.scanning = false;
		    try 
		    {
		        if(progressDialog != null && progressDialog.isShowing()) 
	            {
		            progressDialog.dismiss();
		        }
		    } 
		    catch (Exception e)
		    {
		        e.printStackTrace();
		    }

		    super.onCancelled();
		}
		
		@Override
		public Void doInBackground(Void... v)
		{
	    	Thread.currentThread().setName("Map Scanner");
			
	    	// Stale maps are first collected and then removed in a second loop, so MapManager.maps
	    	// is not changed during the for-each over it.
	    	ArrayList<Long> badIds =new ArrayList<Long>();
			for(RouteArea area: MapManager.maps)
			{
				File f = new File(area.source);
				if(!f.exists())
					badIds.add(area.routeId);		
			}
			for(Long routeId: badIds)
				MapManager.removeMap(routeId);

			// Order of the scan: nvdb files and install data, then the folder scan, then the
			// optional marker import, then removal of maps whose files are missing.
			File scanDirectory = new File(MapPrefs.scanDir);
			NvDataManager.importNvdbFiles(scanDirectory);
			NvDataManager.importInstallData(scanDirectory);
			
			MapManager.scanFolder(scanDirectory);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
			// With "nvdatascan" on (the default), all data is cleared and the mrk files are
			// imported again before the reload.
			if(prefs.getBoolean("nvdatascan", true))
			{
				NvDataManager.clearAll();
				NvDataManager.importMrkFiles(scanDirectory);
				NvDataManager.reload();
			}

			MapManager.removeMissingMaps(context);

			Context nvchartContext = null;
			try
			{
				// The chart app is optional: NameNotFoundException leaves nvchartContext null, and
				// the whole chart import is then skipped.
				nvchartContext = SynoVia.getAppContext().createPackageContext("com.plongo.nvcharts", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			}
			catch (PackageManager.NameNotFoundException e) 
			{
			}
			
			if(nvchartContext != null)
			{
				// navipack.trip is looked for first in the app's internal files folder, then in
				// its external files folder.
				File navipackFile = new File(nvchartContext.getFilesDir(), "navipack.trip");
				if(!navipackFile.exists())			
					navipackFile = new File(nvchartContext.getExternalFilesDir(null), "navipack.trip");
				
				boolean hasNvCharts = false;
				if(navipackFile.exists())
					hasNvCharts = true;
				
	        	if(hasNvCharts)
	        	{	
	        		final ChartDbReader reader = new ChartDbReader(navipackFile.getAbsolutePath(), null);
	        		reader.open(true);
	        		if(reader.isOpen())
	        		{
	        			boolean processError = true;
	        			String extra = reader.getMetadata();
	        			// Empty metadata means the maps are imported via importNvMaps after the
	        			// reader is closed; otherwise the metadata is parsed as JSON.
	        			if(extra.length() == 0)
	        			{
	        				reader.close();
	        				MapManager.importNvMaps(nvchartContext);
	        			}
	        			else
	        			{
		        			try 
		        			{
		        				JSONObject json = new JSONObject(extra);
		        				// The metadata holds a "chartKitList2" object whose keys are chart
		        				// ids, each mapping to an object with a "name"; the ids are sorted
		        				// as strings.
		        				JSONObject chartList = json.getJSONObject("chartKitList2");
		        				HashMap<String, String> chartListIds = new HashMap<String, String>();
		        				
		        				Iterator<String> iter = chartList.keys();
		        				ArrayList<String> chartIds = new ArrayList<String>();
		        				while(iter.hasNext()) 
		        					chartIds.add(iter.next());
		        				
		        				Collections.sort(chartIds);
		        				for(String id: chartIds)
		        				{
		        					JSONObject chart = (JSONObject)chartList.get(id);
		        					String cname = chart.getString("name");
		        					chartListIds.put(id, cname);      					
		        				}	        				
		        				
		        				// The reader is closed right after parsing and processError is
		        				// cleared, so the close after the catch only runs when a
		        				// JSONException occurred.
		        				reader.close();
		        				processError = false;	      				
		        				
		        				ArrayList<Long> removeIds = new ArrayList<Long>();
		        				for(String chartId: chartIds)
		        				{
		        					// The id is zero-padded to six digits, so id "42" gives
		        					// A000042.navipack; every map whose source contains that name
		        					// is removed, so each chart is re-added only with its current
		        					// path.
		        					final String fname = String.format("A%06d.navipack", Integer.valueOf(chartId));
		        					
		        					for(RouteArea tmptrip: MapManager.maps)
		        					{
		        						if(tmptrip.source.contains(fname))
		        						{
		        							removeIds.add(tmptrip.routeId);
		        						}
		        					}
		        				}
		        				
		        				for(Long rid: removeIds)
		        					MapManager.removeMap(rid);
		        				
		        				for(String chartId: chartIds)
		        				{
		        					// Ids of a single character are removed above but not re-added
		        					// here; id "7" leaves no map behind.
		        					if(chartId.length() > 1)
		        					{
		        						String mappath = String.format("%s/A%06d.navipack", navipackFile.getParent(), Integer.valueOf(chartId));
		        						MapManager.addMapPath(mappath);		        						
		        					}
		        				}
		        			} 
		        			catch (JSONException e) 
		        			{
								Logger2.logErrorWithException("MapManager", "Exception.", e);
							}
		        		
		        			if(processError)
		        				reader.close();
	        			}
	        		}
	        		else
	        		{
	        			reader.close();
	        		}
	        	}
				else
					MapManager.importNvMaps(nvchartContext);
			}
		
			MultiMapLayer.replaceNautilusMaps();
			// After the scan, the current map and first map id are reset so the map selection
			// starts over.
			MapManager.currentMap = null;
			MapManager.firstMapId = -1;
			
			return null;
		}
		
	    @Override
	    public void onPostExecute(Void v)
	    {
	    	// The flag is cleared before dismissing, so an exception from the dismiss, which is
	    	// only printed, cannot leave the scan marked as running.
	    	MapManager.scanning = false;

		    progressDialog.getContext();
		    try 
		    {
		        if(progressDialog.isShowing()) 
	            {
		          	progressDialog.dismiss();
		        }
		    } 
		    catch(Exception e) 
		    {
		       e.printStackTrace();
		    }
		}
	}

	/**
	 * The stored string is parsed as a float, with a default of "1" giving 1.0; a non-numeric
	 * value is not caught here.
	 */
	public static float getIconScale(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String scaleString = prefs.getString("icon_scale", "1");
		return Float.parseFloat(scaleString);
	}
	
	public static boolean isDrawMapLabelExtra(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("drawmaplabelextra", false);
	}	
	
	public static String getMapLanguage(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("maplanguage", "en");
	}

	public static float getTextScale(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String scaleString = prefs.getString("text_scale", "1");
		return Float.parseFloat(scaleString);
	}
	
	/**
	 * Only the value 1 maps to 512 pixels; "0", any other number or an unparsable string gives
	 * 256.
	 */
	public static int getMapsforgeTileSize(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String sizeString = prefs.getString("mapsforgetilesize", "0");
		
		try
		{
			int value = Integer.parseInt(sizeString);
			if(value == 1)
				return 512;
		}
		catch(NumberFormatException e)
		{
		}
		
		return 256;
	}
	
	public static boolean isWindCloudOverlayVisible(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("windcloudoverlayvisible", false);
	}
	
	public static boolean isWindVisible(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("windvisible", true);
	}		

	public static String getScanDir(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("scandir", StoragePaths.mapsDir);
	}	
	
	public static boolean isCloudUseAsAis(final Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("clouduseasais", false);
	}

	/**
	 * Maps the stored unit, ignoring case: kn to 0, mph to 1, km/h to 2, m/s to 3, Bft to 4. A
	 * null context or an unknown string returns 3, the same as m/s, while the stored default "kn"
	 * gives 0.
	 */
	public static int getWindSpeedUnit(Context context) 
	{
		if(context != null)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String unitString = prefs.getString("windspeed", "kn");
			if(unitString.equalsIgnoreCase("kn"))
				return 0;
			else if(unitString.equalsIgnoreCase("mph"))
				return 1;
			else if(unitString.equalsIgnoreCase("km/h"))
				return 2;
			else if(unitString.equalsIgnoreCase("m/s"))
				return 3;
			else if(unitString.equalsIgnoreCase("Bft"))
				return 4;
		}
		
		return 3;
	}
	
	/**
	 * Writes under the same key that isWindCloudOverlayVisible reads.
	 */
	public static void setWindCloudOverlayVisible(final Context context, boolean state) 
	{
		PreferenceUtils.saveBoolean(context, "windcloudoverlayvisible", state);
	}
	
	public static void setWindGribOverlayVisible(final Context context, boolean state) 
	{
		PreferenceUtils.saveBoolean(context, "windgriboverlayvisible", state);
	}

}
