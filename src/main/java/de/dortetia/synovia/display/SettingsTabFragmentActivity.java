/*
 * Hosts one preference fragment at a time in the settings container and lets the user switch among
 * seven of them. The switch is a side list on tablets whose default orientation is landscape, and
 * an action-bar dropdown otherwise. Both lists are filled from the same string array, and a
 * position in it goes straight to showFragment, so the entry order must match the switch there.
 * onCreate and onOptionsItemSelected turn the same external ids into tab positions. Results from
 * launched activities go to currentFragment, cast to the fragment type that belongs to each
 * request code. ensurePermissions uses an InfoToast whose action button asks for the missing
 * runtime permissions.
 */
package de.dortetia.synovia.display;

import android.annotation.TargetApi;
import android.content.Context;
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
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.LocaleContextFactory;

import java.util.ArrayList;

import app.settings.MapPrefsFragment;
import settings.GeneralPrefsFragment;
import app.settings.GpsSettingsFragment;
import app.settings.HttpPrefsFragment;
import settings.KmlParser2;
import app.settings.SmsPrefsFragment;
import settings.SqlHelper;

public class SettingsTabFragmentActivity extends AppCompatActivity
{
	public static final int defaultTab = 0;
	/**
	 * Overwritten by showFragment during onCreate, so the initial 3 is replaced before the
	 * dropdown reads it.
	 */
	public int currentTab = 3;
	public PreferenceFragmentCompat currentFragment;

	public ListView settingsList = null;
	public InfoToast toast;

	/**
	 * Get runtime permissions, if required by current Android version.
	 * @return true ... if all permissions granted; false ... if a request for more permissions has been offered
	 */
	public boolean ensurePermissions(boolean forSms, boolean forPhoneId)
	{
		// Below API level M, permissions are granted at install time, so the method returns true
		// at once.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int sendSms = this.checkSelfPermission("android.permission.SEND_SMS");
			int getId = this.checkSelfPermission("android.permission.READ_PHONE_STATE");
			int getContacts = this.checkSelfPermission("android.permission.READ_CONTACTS");

			final ArrayList<String> permsNeeded = new ArrayList<String>();

			// SEND_SMS and READ_CONTACTS are needed only with forSms, and READ_PHONE_STATE only
			// with forPhoneId. Example: forSms true, forPhoneId false, SMS granted and contacts
			// denied gives the list [READ_CONTACTS], so the toast is shown and false returned.
			if (forSms && sendSms != PackageManager.PERMISSION_GRANTED) {
				permsNeeded.add("android.permission.SEND_SMS");
			}
			if (forPhoneId && getId != PackageManager.PERMISSION_GRANTED) {
				permsNeeded.add("android.permission.READ_PHONE_STATE");
			}
			if (forSms && getContacts != PackageManager.PERMISSION_GRANTED) {
				permsNeeded.add("android.permission.READ_CONTACTS");
			}

			if (permsNeeded.size() == 0) { // granted already
				return true;
			}

			final String[] permissions = permsNeeded.toArray(new String[permsNeeded.size()]);
			// The toast is created on first need and reused; its listener is replaced on each
			// call, so the button requests this call's permission list with request code 102.
			if (this.toast == null) {
				this.toast = new InfoToast(this);
			}

			InfoToast.ActionCallback cb = new InfoToast.ActionCallback()
			{
				@Override
				public void onAction(Parcelable data)
				{
					SettingsTabFragmentActivity.this.requestPermissions(permissions, 102);
					// Emptying the toast queue keeps any other waiting message from following the
					// request.
					SettingsTabFragmentActivity.this.toast.clearAndHide();
				}
			};
			this.toast.listener = cb;

			// The SMS explanation is the message when forSms is set.
			CharSequence actionLabel = this.getResources().getText(R.string.permission_get);
			CharSequence message = null;
			if (forSms) {
				message = this.getResources().getText(R.string.permission_sms);
			} else {
				message = this.getResources().getText(R.string.permission_id);
			}

			// If the toast is already showing, this message waits in its queue; the method returns
			// false without waiting for the user's answer.
			this.toast.showMessage(message.toString(), actionLabel.toString());
			return false;
		}
		return true;
	}

	/**
	 * Propagate return from subordinate activity to current fragment
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled: 106, 100 and 112 go to the MapPrefsFragment,
		// HttpPrefsFragment or GeneralPrefsFragment being shown, 111 closes settings, and 113
		// releases bindings.
		if (requestCode == 106 && resultCode == RESULT_OK) {
			((MapPrefsFragment) this.currentFragment).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 100 && resultCode == RESULT_OK) {
			((HttpPrefsFragment) this.currentFragment).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 112 && resultCode == RESULT_OK) {
			((GeneralPrefsFragment) this.currentFragment).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 111 && resultCode == RESULT_OK) {
			this.finish();
		} else if (requestCode == 113 && resultCode == RESULT_OK) {
			Bundle extra = data.getExtras();
			// Bindings are released only when the returned extras carry useOverlay; overlayType
			// then selects which, read as 0 if absent.
			if (extra != null && extra.containsKey("useOverlay")) {
				boolean useOverlay = extra.getBoolean("useOverlay");
				int type = extra.getInt("overlayType");
				SynoVia.releaseBindingsFor(type);
			}
		}
	}

	@Override
	public void attachBaseContext(Context base)
	{
		String appLanguage = SynoVia_App.getLanguage();
		String baseLanguage = base.getResources().getConfiguration().locale.getLanguage();
		// Wraps the base context in one localized to the app's chosen language only when it
		// differs from the device configuration's language, e.g. app "de" on an "en" device.
		if (!appLanguage.equals(baseLanguage)) {
			super.attachBaseContext(LocaleContextFactory.createLocalizedContext(appLanguage, base));
		} else {
			super.attachBaseContext(base);
		}
	}

	/**
	 * Each call builds a new fragment instance, replaces whatever is in the container, and sets
	 * currentTab to idx. An idx outside 0 to 6 leaves currentFragment as it was and puts that same
	 * instance in again.
	 */
	public final void showFragment(int idx)
	{
		FragmentTransaction frag = this.getSupportFragmentManager().beginTransaction();
		switch (idx) {
			case 0:
				this.currentFragment = new KmlParser2();
				break;
			case 1:
				this.currentFragment = new GpsSettingsFragment();
				break;
			case 2:
				this.currentFragment = new GeneralPrefsFragment();
				break;
			case 3:
				this.currentFragment = new MapPrefsFragment();
				break;
			case 4:
				this.currentFragment = new HttpPrefsFragment();
				break;
			case 5:
				this.currentFragment = new SmsPrefsFragment();
				break;
			case 6:
				this.currentFragment = new SqlHelper();
				break;
		}

		frag.replace(R.id.settings_frag, this.currentFragment);
		frag.commit();
		this.currentTab = idx;
	}

	/**
	 * Inflate settings layout
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The side list is used only on tablets in default orientation landscape. Otherwise settingsList
		// stays null, and that selects dropdown navigation further down.
		int defaultOrientation = SynoVia.getDefaultOrientation(this.getWindowManager().getDefaultDisplay());
		if (!SynoVia.isTabletLayout(this.getApplicationContext()) || defaultOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.setContentView(R.layout.activity_settings);
		} else {
			this.setContentView(R.layout.activity_settings_tablet);
			this.settingsList = (ListView) this.findViewById(R.id.list_settings);
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
			{
				@TargetApi(11)
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Invalidating the options menu lets it be rebuilt for the newly chosen
					// fragment.
					SettingsTabFragmentActivity.this.showFragment(position);
					SettingsTabFragmentActivity.this.invalidateOptionsMenu();
				}
			};
			this.settingsList.setOnItemClickListener(listener);
		}

		// The "set" extra is an external id mapped to a tab: 8 to 1, 9 to 2, 10 to 5, 11 to 4, 12
		// to 3, 13 to 6, and 20 or anything else to 0. A missing key reads as 0, and no extras at
		// all also gives tab 0.
		Bundle extras = this.getIntent().getExtras();
		int selectedFragment = 0;
		int preferenceId;
		if (extras != null) {
			preferenceId = extras.getInt("set");

			switch (preferenceId) {
				case 8:
					selectedFragment = 1;
					break;
				case 9:
					selectedFragment = 2;
					break;
				case 10:
					selectedFragment = 5;
					break;
				case 11:
					selectedFragment = 4;
					break;
				case 12:
					selectedFragment = 3;
					break;
				case 13:
					selectedFragment = 6;
					break;
				case 20:
				default:
					selectedFragment = 0;
					break;
			}
		}
		this.showFragment(selectedFragment);

		final ActionBar actionBar = this.getSupportActionBar();
		// With home-as-up enabled, the home button delivers android.R.id.home, which
		// onOptionsItemSelected answers by finishing.
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (this.settingsList == null) {
			ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener()
			{
				@TargetApi(11)
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId)
				{
					// Dropdown positions 5 and 4 check permissions first, asking for SMS
					// permissions only at 5; the fragment is shown either way, so the check does
					// not block switching.
					if (itemPosition == 5 || itemPosition == 4) {
						SettingsTabFragmentActivity.this.ensurePermissions(itemPosition == 5, false);
					}
					SettingsTabFragmentActivity.this.currentTab = itemPosition;
					SettingsTabFragmentActivity.this.showFragment(itemPosition);

					return false;
				}
			};

			SpinnerAdapter dropdownAdapter = ArrayAdapter.createFromResource(this, R.array.settings_sailtimer, android.R.layout.simple_spinner_dropdown_item);
			actionBar.setListNavigationCallbacks(dropdownAdapter, navigationListener);
			actionBar.setDisplayShowTitleEnabled(false);
			// Mode 1 is the action bar's list navigation, which shows the dropdown; selecting
			// currentTab keeps it in step with the fragment onCreate already showed.
			actionBar.setNavigationMode(1);
			actionBar.setSelectedNavigationItem(this.currentTab);
		} else {
			ArrayAdapter<CharSequence> listArrayAdapter = ArrayAdapter.createFromResource(this, R.array.settings_sailtimer, android.R.layout.simple_spinner_dropdown_item);
			this.settingsList.setAdapter(listArrayAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
		// Returns true with no items added, so this activity contributes no menu entries of its
		// own.
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		// Item ids use the same mapping as the "set" extra in onCreate. An unknown id leaves tab
		// at currentTab, so the current fragment is rebuilt before the event goes on to the
		// superclass.
		int tab = this.currentTab;
		int i = paramMenuItem.getItemId();
		switch (i) {
			case android.R.id.home:
				this.finish();
				return true;
			case 20:
				tab = 0;
				break;
			case 8:
				tab = 1;
				break;
			case 9:
				tab = 2;
				break;
			case 12:
				tab = 3;
				break;
			case 11:
				tab = 4;
				break;
			case 10:
				tab = 5;
				break;
			case 13:
				tab = 6;
				break;
			default:
				break;
		}
		this.showFragment(tab);
		return super.onOptionsItemSelected(paramMenuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
}
