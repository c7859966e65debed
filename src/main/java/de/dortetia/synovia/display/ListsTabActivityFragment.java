/*
 * Shows one of five list fragments at a time in the realtabcontent container. onCreate picks a
 * tablet list or a phone action-bar dropdown, reads the "set" extra to choose the start tab, and
 * calls showTab, which records currentFragment and tabIndex. Menus, search, home, sort and
 * activity results all branch on tabIndex and cast currentFragment to the matching class, so the
 * two fields must stay in step. On the waypoint tab and tab 4, the AppSettings tab selections also
 * decide which menu group appears and where search text goes.
 */
package de.dortetia.synovia.display;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.LocaleContextFactory;
import app.settings.AppSettings;
import app.ui.AreaListFragment;
import app.ui.RouteFilterFragment;
import app.ui.RouteListFragment;
import app.ui.RouteListFragment2;
import app.ui.TrackListFragment;
import app.ui.WaypointListFragment;
import app.ui.WaypointTabsFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ListsTabActivityFragment extends FragmentActivity {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras) {
		super.onActivityResult(requestCode, resultCode, extras);
		// Only request 104 is handled. Tab 1 imports the file itself, tabs 4 and 2 pass the result
		// to their fragment, and tabs 0 and 3 ignore it.
		if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
			if (tabIndex == 1) {
				// The result carries either a file path under RESULT_PATH, which is imported
				// directly, or a content URI. The URI is first copied to a real file, because
				// importFile is given a path.
				if (extras.hasExtra("RESULT_PATH")) {
					String filePath = extras.getExtras().getString("RESULT_PATH");
					((RouteListFragment2) currentFragment).importFile(filePath);
				}
				else {
					Uri uri = extras.getData();
					RouteListFragment2 fragment = (RouteListFragment2) currentFragment;
					
					try {
						DocumentFile df = DocumentFile.fromSingleUri(fragment.getActivity(), uri);
						df.getType();
						// The extension is whatever follows the last dot: "route.gpx" gives index
						// 5 and "gpx". A name without a dot gives -1, so substring(0) returns the
						// whole name.
						int ndx  = df.getName().lastIndexOf(".");
						String ext  = df.getName().substring(ndx+1);
						
						InputStream in = fragment.getActivity().getContentResolver().openInputStream(uri);
						BufferedReader b = new BufferedReader(new InputStreamReader(in));
						String rl = null;
						String nl = "";

						// The copy goes to the app's external files directory as temp.<ext>, so
						// the extension survives into the path given to importFile. An earlier
						// temp file with the same name is overwritten.
						File tempFile = new File(fragment.getActivity().getExternalFilesDir(null).getAbsolutePath(), "temp." + ext);
						FileOutputStream out = new FileOutputStream(tempFile);


						// Copying line by line turns every line ending into a single newline.
						while ((rl = b.readLine()) != null) {
							out.write((rl + "\n").getBytes());
						}
						out.close();
						in.close();
						
						// Collect the first lines of the copy to detect KML content
						BufferedReader reader = new BufferedReader(new FileReader(tempFile));
						String lines = "";
						int linesToCheck = 3;
						int lc = 0;
						while ((lines = nl + reader.readLine()) != null && lc++ < linesToCheck) {
							nl = lines + "\n";
						}
						reader.close();
						// Lowercasing lets "<KML" in any letter case match the check below.
						lines = lines.toLowerCase();
						if (lines.contains("<kml")) {
							// Any file with "<kml" in its first lines is imported as temp.kml,
							// whatever its own extension. renameTo does not update tempFile, so the
							// next line points it at the new name.
							tempFile.renameTo(new File(fragment.getActivity().getExternalFilesDir(null).getAbsolutePath(), "temp.kml"));
							tempFile = new File(fragment.getActivity().getExternalFilesDir(null).getAbsolutePath(), "temp.kml");
						}
						fragment.importFile(tempFile.getAbsolutePath());
						// The copy is kept for the import and is only removed when the VM exits.
						tempFile.deleteOnExit();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				if (tabIndex == 4) {
					((RouteListFragment) currentFragment).onActivityResult(requestCode, resultCode, extras);
				}
				else if (tabIndex == 2)
					((WaypointTabsFragment) currentFragment).onActivityResult(requestCode, resultCode, extras);
			}
		}
	}
	
	/**
	 * Saved by onCreateOptionsMenu so that onPrepareOptionsMenu can toggle group 0; it is null
	 * until the menu is first created.
	 */
	public Menu menu;
	// Tablet list of the lists, null in the phone layout
	public ListView listView = null;
	/**
	 * Index of the shown list, 0 to 4 as mapped in showTab. The initial 3 is always replaced in
	 * onCreate before use.
	 */
	public int tabIndex = 3;
	public Fragment currentFragment;

	@Override
	public void attachBaseContext(Context base) {
		// When the app's chosen language differs from the system configuration's, the base context
		// is swapped for a localized one before attaching, so resources resolve in that language.
		String userLanguage = SynoVia_App.getLanguage();

		if (!userLanguage.equals(base.getResources().getConfiguration().locale.getLanguage())) {
			base = LocaleContextFactory.createLocalizedContext(userLanguage, base);
		}

		super.attachBaseContext(base);

	}

	/**
	 * Each call builds a new fragment instance, so switching tabs, even to the current one, starts
	 * that list afresh.
	 */
	public void showTab(int tabIndex) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		switch (tabIndex) {
			case 0:
				currentFragment = new TrackListFragment();
				break;

			case 1:
				currentFragment = new RouteListFragment2();
				break;

			case 2:
				currentFragment = new WaypointTabsFragment();
				break;

			case 3:
				currentFragment = new AreaListFragment();
				break;

			case 4:
				currentFragment = new RouteListFragment();
				break;
		}

		transaction.replace(R.id.realtabcontent, currentFragment);
		transaction.commit();
		// commit only schedules the replacement, so both fields are set before the new fragment is
		// actually attached.
		this.tabIndex = tabIndex;
	}

	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getParent();
		// The tablet layout is used only in rotation 0. Other rotations and phones get the
		// single-pane layout with the action-bar dropdown.
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		int dtype = Surface.ROTATION_0;

		if (SynoVia.isTabletLayout(getApplicationContext()) && (rotation == dtype)) {
			setContentView(R.layout.lists_tablets_fragment);
			
			listView = (ListView) findViewById(R.id.list_lists);
			// The clicked list position is used as the tab index. The menu is invalidated because
			// its items depend on the tab.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					tabIndex = position;
					showTab(tabIndex);
					invalidateOptionsMenu();
				}
			});
		}

		else {
			
			setContentView(R.layout.settings_fragment);
		}

		Bundle b = getIntent().getExtras();

		if (b != null) {
			// getInt yields 0 when "set" is missing, which leads to tab 0. For example, set 6
			// opens tab 3 and set 5 opens tab 4, matching the menu item ids in
			// onOptionsItemSelected.
			int setNumber = b.getInt("set");
			
			if (setNumber == 1)
				tabIndex = 0;

			else if (setNumber == 2)
				tabIndex = 1;

			else if (setNumber == 3)
				tabIndex = 2;

			else if (setNumber == 5)
				tabIndex = 4;

			else if (setNumber == 6)
				tabIndex = 3;

			else
				tabIndex = 0;
		}
		
		else {
			tabIndex = 0;
		}

		showTab(tabIndex);
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		if (listView == null) {
			// Dropdown positions from R.array.lists are passed straight to showTab, so the array
			// order must follow showTab's switch.
			ArrayAdapter mList = ArrayAdapter.createFromResource(this, R.array.lists, android.R.layout.simple_spinner_dropdown_item);
			
			actionBar.setListNavigationCallbacks(mList, new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(int pos, long id) {
						tabIndex = pos;
						showTab(pos);
						invalidateOptionsMenu();
						return false;
					}
				}
			);
			
			actionBar.setDisplayShowTitleEnabled(false);
			// Mode 1 is the action bar's list navigation mode, which shows the dropdown. Selecting
			// tabIndex makes the dropdown match the tab already shown.
			actionBar.setNavigationMode(1);
			actionBar.setSelectedNavigationItem(tabIndex);
		}
	}

	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
		this.menu = menu;
		
		try	{
			
			// Group 0 is shown only on the waypoint tab or tab 4, and only when the matching
			// AppSettings tab selection is 1.
			if ((tabIndex == 2 && AppSettings.getWptTabSelection(this) == 1) || (tabIndex == 4 && AppSettings.getMapTabSelection(this) == 1)) {
				this.menu.setGroupVisible(0, true);
				
				if ((tabIndex == 2 && AppSettings.getWptTabSelection(this) == 1)) {
					// Items 111 and 112 are added in code only in the waypoint case.
					// onPrepareOptionsMenu later looks up 111 again to refresh its check mark.
					MenuItem mi = this.menu.add(0, 111, 0, R.string.wptgrpvisible_title);
					mi.setCheckable(true);
					mi.setChecked(AppSettings.isWptGrpVisible(this));
					menu.add(0, 112, 0, R.string.favexport_title);
				}
			}
			
			else {
				this.menu.setGroupVisible(0, false);
			}
			
		}
		
		catch (Exception e) {
			// A failure here is only logged, so the search view below is still set up.
			e.printStackTrace();
		}
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search_id);
		final SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting is consumed with no action; filtering happens on each text change
				// instead.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				// Search text reaches only the list fragment shown inside the nested tab host of
				// the waypoint tab or tab 4. Every other tab or child fragment ignores it.
				if ((tabIndex == 2 && AppSettings.getWptTabSelection(ListsTabActivityFragment.this) == 1) &&
					currentFragment instanceof WaypointTabsFragment) {
					WaypointTabsFragment wptFragment = (WaypointTabsFragment) currentFragment;
					
					if (wptFragment.tabHost != null) {
						Fragment child = wptFragment.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
						
						if (child instanceof WaypointListFragment)
							((WaypointListFragment) child).filter(searchView, newText);
					}
				}
				
				else if ((tabIndex == 4 && AppSettings.getMapTabSelection(ListsTabActivityFragment.this) == 1) && (currentFragment instanceof RouteListFragment)) {
					RouteListFragment routeFragment = (RouteListFragment) currentFragment;
					
					if (routeFragment.tabHost != null) {
						Fragment child = routeFragment.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
						
						if (child instanceof RouteFilterFragment)
							((RouteFilterFragment) child).filter(searchView, newText);
					}
				}
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starting from the current tab means any unmatched item reaches showTab with the same
		// index, which rebuilds the current list.
		int newTab = tabIndex;

		// Item ids 1 to 6 switch between the lists
		switch (item.getItemId()) {
			// Ids 1, 2, 3, 6 and 5 map to tabs 0, 1, 2, 3 and 4, the same numbering as the "set"
			// extra.
			case 1:
				newTab = 0;
				break;

			case 2:
				newTab = 1;
				break;

			case 3:
				newTab = 2;
				break;

			case 6:
				newTab = 3;
				break;
				
			case 5:
				newTab = 4;
				break;

			// Home goes to the fragment of tab 0, tab 1, or tab 4 with map tab selection 0, and
			// that fragment's answer is returned. Otherwise the activity closes.
			case android.R.id.home:
				if (tabIndex == 0) {
					return ((TrackListFragment) currentFragment).onOptionsItemSelected(item);
				}
				
				else if (tabIndex == 1) {
					return ((RouteListFragment2) currentFragment).onOptionsItemSelected(item);
				}
				
				else if (tabIndex == 4 && AppSettings.getMapTabSelection(SynoVia.getAppContext()) == 0) {
					return ((RouteListFragment) currentFragment).onOptionsItemSelected(item);
				}
				
				else {
					this.finish();
					return true;
				}
				
			// Sort items are delegated only in the same cases that make group 0 visible. Otherwise
			// the break leads to showTab with the current tab.
			case R.id.menu_sortbydist_id:
			case R.id.menu_sortbyid_id:
			case R.id.menu_sortbyname_id:
				
				if ((tabIndex == 2 && AppSettings.getWptTabSelection(SynoVia.getAppContext()) == 1)) {
					return ((WaypointTabsFragment) currentFragment).onOptionsItemSelected(item);
				}
				
				else if ((tabIndex == 4 && AppSettings.getMapTabSelection(SynoVia.getAppContext()) == 1)) {
					return ((RouteListFragment) currentFragment).onOptionsItemSelected(item);
				}
				
				break;
		}

		showTab(newTab);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Repeats the visibility rule of onCreateOptionsMenu, so the menu follows the current tab
		// and settings each time it is prepared.
		if ((tabIndex == 2 && AppSettings.getWptTabSelection(this) == 1) || (tabIndex == 4 && AppSettings.getMapTabSelection(this) == 1)) {
			if (this.menu != null) {
				this.menu.setGroupVisible(0, true);
				
				if ((tabIndex == 2 && AppSettings.getWptTabSelection(this) == 1)) {
					// Item 111 exists only when onCreateOptionsMenu ran under the same waypoint
					// condition.
					MenuItem item = menu.findItem(111);
					item.setCheckable(true);
					item.setChecked(AppSettings.isWptGrpVisible(this));
				}
				
				if ((tabIndex == 4 && AppSettings.getMapTabSelection(this) == 1)) {
					// On tab 4, sort by distance is hidden while the rest of group 0 stays
					// visible.
					menu.findItem(R.id.menu_sortbydist_id).setVisible(false);
				}
			}
		}
		
		else {
			if (this.menu != null)
				this.menu.setGroupVisible(0, false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
			// A toast is shown for each denied READ_PHONE_STATE entry; other permissions and
			// request codes are ignored.
			case 101:
				for (int i = 0; i < grantResults.length; i++) {
					String permission = permissions[i];

					if (permission.equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] != PackageManager.PERMISSION_GRANTED)
						Toast.makeText(ListsTabActivityFragment.this, R.string.permission_id, Toast.LENGTH_LONG).show();
				}

				break;

			default:
				break;
		}
	}
}
