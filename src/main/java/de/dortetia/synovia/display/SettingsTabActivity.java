/*
 * Shows preference screens as tabs of a TabHost whose tab strip is hidden, so tabs change only
 * through a side list on landscape tablets or through action bar list navigation elsewhere. The
 * "set" intent extra selects the starting tab, and menu item ids use the same mapping. Choosing
 * navigation position 5 first checks the SMS and contacts permissions and can prompt for them
 * through an InfoToast. Results from started activities are handed to the current tab's activity
 * by request code.
 */
package de.dortetia.synovia.display;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.DisplayPrefs;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.HTTPPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.prefs.ShortPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

public class SettingsTabActivity extends TabActivity {
	/**
	 * Index of the tab to show; onCreate replaces it from the "set" extra, and
	 * onOptionsItemSelected falls back to it for unknown items.
	 */
	public int selectedTab = 3;
	public TabHost tabHost;
	public ListView settingsList = null;
	public InfoToast permissionHelper;

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int orientation = SynoVia.getDefaultOrientation(getWindowManager().getDefaultDisplay());
		// The side list is used only on tablets whose default orientation is landscape, where a
		// click switches tabs directly; other devices use action bar list navigation.
		boolean isTablets = SynoVia.isTabletLayout(getApplicationContext());
		// The side list is used only on tablets whose default orientation is landscape; its clicks switch
		// tabs directly. Other devices use action bar list navigation.
		if (isTablets && orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.settings_tablets);
			settingsList = ((ListView) findViewById(R.id.list_settings));
			settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
					tabHost.setCurrentTab(position);
					invalidateOptionsMenu();
				}
			});
		}else setContentView(R.layout.settings);

		// "set" maps 8 to 1, 9 to 2, 12 to 3, 11 to 4, 10 to 5 and 13 to 6; any other value,
		// including 0 from a missing key, and a missing bundle both select tab 0.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			switch (b.getInt("set")) {
			case 8:
				selectedTab = 1;
				break;
			case 9:
				selectedTab = 2;
				break;
			case 10:
				selectedTab = 5;
				break;
			case 11:
				selectedTab = 4;
				break;
			case 12:
				selectedTab = 3;
				break;
			case 13:
				selectedTab = 6;
				break;
			default:
				selectedTab = 0;
				break;
			}
		} else selectedTab = 0;
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.clearAllTabs();
		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("simple").setContent(new Intent(this, ShortPrefs.class)));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("gps").setContent(new Intent(this, GPSPrefs.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("display").setContent(new Intent(this, DisplayPrefs.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("map").setContent(new Intent(this, MapPrefs.class)));
		// With the strip hidden, tab indicators are never shown; the list or navigation adapter
		// supplies the visible labels.
		tabHost.getTabWidget().setVisibility(View.GONE);
		tabHost.setCurrentTab(selectedTab);

		final ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		if (settingsList == null) {
			// Position 5 checks SEND_SMS and READ_CONTACTS; position 4 passes false for both
			// flags, so nothing is requested. The tab switches whatever ensurePermissions returns.
			ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					if (itemPosition == 5 || itemPosition == 4)
						ensurePermissions(itemPosition == 5, false);
					tabHost.setCurrentTab(itemPosition);
					return false;
				}
			};
			ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.settings_sailtimer, android.R.layout.simple_spinner_dropdown_item);
			ab.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
			ab.setDisplayShowTitleEnabled(false);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			ab.setSelectedNavigationItem(selectedTab);

		} else {
			// The tablet list shows the same entries, and its click handler uses the clicked
			// position as the tab index.
			ArrayAdapter<CharSequence> simpleAdapter = ArrayAdapter.createFromResource(this, R.array.settings_sailtimer, android.R.layout.simple_spinner_dropdown_item);
			settingsList.setAdapter(simpleAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids follow the same mapping as the "set" extra, with 20 giving tab 0; home finishes
		// the activity and any other id reselects selectedTab, which is not updated here.
		int pos = selectedTab;
		switch (item.getItemId()) {
		case 8:
			pos = 1;
			break;
		case 9:
			pos = 2;
			break;
		case 10:
			pos = 5;
			break;
		case 11:
			pos = 4;
			break;
		case 12:
			pos = 3;
			break;
		case 13:
			pos = 6;
			break;
		case 20:
			pos = 0;
			break;
		case android.R.id.home:
			finish();
			return true;
		}

		tabHost.setCurrentTab(pos);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Below Android M this always returns true. Otherwise SEND_SMS and READ_CONTACTS are checked
	 * when sms is set and READ_PHONE_STATE when phone is set. If any is missing, a message is
	 * shown whose action requests exactly those permissions with code 102 and hides it, and false
	 * is returned. One InfoToast is reused, but its listener is replaced on each call, so it
	 * requests the latest list.
	 */
	public boolean ensurePermissions(boolean sms, boolean phone) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int iSms = checkSelfPermission(Manifest.permission.SEND_SMS);
			int iphone = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			int ContactAccess = checkSelfPermission(Manifest.permission.READ_CONTACTS);

			ArrayList<String> missingPermissions = new ArrayList<String>();
			if (sms && iSms != PackageManager.PERMISSION_GRANTED)
				missingPermissions.add(Manifest.permission.SEND_SMS);

			if (phone && iphone != PackageManager.PERMISSION_GRANTED)
				missingPermissions.add(Manifest.permission.READ_PHONE_STATE);

			if (sms && ContactAccess != PackageManager.PERMISSION_GRANTED)
				missingPermissions.add(Manifest.permission.READ_CONTACTS);

			if (missingPermissions.size() != 0) {
				final String[] perms = missingPermissions.toArray(new String[missingPermissions.size()]);
				if (permissionHelper == null) permissionHelper = new InfoToast(this);
				permissionHelper.listener = new InfoToast.ActionCallback() {
					@Override
					public void onAction(Parcelable parcel) {
						requestPermissions(perms, 102);
						permissionHelper.clearAndHide();
					}
				};

				CharSequence permNeeded = getResources().getText(R.string.permission_get);
				CharSequence sc = sms ? getResources().getText(R.string.permission_sms) : getResources()
						.getText(R.string.permission_id);

				permissionHelper.showMessage(sc.toString(), permNeeded.toString());
				return false;
			}
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 106, 100 and 112 go to the current tab's activity, which must then be a MapPrefs,
		// HTTPPrefs or DisplayPrefs in turn; 111 closes this screen only on RESULT_OK, and all
		// other codes are ignored.
		if (requestCode == 106)
			((MapPrefs) getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		else if (requestCode == 100)
			((HTTPPrefs) getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		else if (requestCode == 112)
			((DisplayPrefs) getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		else if (requestCode == 111)
			if (resultCode == RESULT_OK) this.finish();
	}

}
