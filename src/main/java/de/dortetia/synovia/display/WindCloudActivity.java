/*
 * Runs a settings screen for the wind-cloud overlay, whose checkboxes and spinner are bound to
 * preferences through separate listener classes, beside a live wind readout. onCreate fills the
 * views from saved preferences and checks whether either of two instrument API packages is
 * installed, which decides between an install link and a launch action; then it registers
 * windReceiver. Each broadcast updates the shared windData and redraws speed, direction and dial
 * through updateWindDisplay. onResume sets SynoVia.activityReady and onDestroy clears it, and
 * onDestroy also unregisters the receiver.
 */
package de.dortetia.synovia.display;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.LocaleContextFactory;
import app.files.Logger2;
import app.track.WindDataManager;
import app.ui.ApiLauncherListener;
import app.ui.ItemSelectListener;
import app.ui.ToggleVisibilityListener;
import app.ui.WindCloudAisListener;
import app.ui.WindCloudColorListener;
import app.ui.WindCloudSaveListener;
import app.ui.WindCloudToggleListener;
import navdata.EventItem;
import navdata.WindReading;

/**
 * Wind-cloud overlay settings plus a live wind readout fed by "de.dortetia.synovia.wind.update"
 * broadcasts.
 */
public class WindCloudActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public TextView stateText;
	public TextView speedText;
	public TextView directionText;
	public TextView typeText;
	public ProgressBar windProgress;

	/**
	 * Null until the first broadcast arrives, so the readout shows the not-connected state until
	 * then.
	 */
	public WindReading windData;

	public BroadcastReceiver windReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			// The reading object is created once and reused; each broadcast marks it valid and
			// overwrites both values, using 0 for any missing extra.
			if (WindCloudActivity.this.windData == null) {
				WindCloudActivity.this.windData = new WindReading(2);
			}
			// Intent with data from wind instrument
			WindCloudActivity.this.windData.valid = true;
			WindCloudActivity.this.windData.direction = data.getDoubleExtra("winddir", 0);
			WindCloudActivity.this.windData.speed = data.getDoubleExtra("windspeed", 0);
			WindCloudActivity.this.updateWindDisplay();
		}
	};

	protected void updateWindDisplay()
	{
		// Drawing is skipped until the views have been bound in onCreate.
		if (WindCloudActivity.this.windProgress != null && this.stateText != null) {
			if (WindCloudActivity.this.windData != null) {
				this.stateText.setText("connected");
				WindCloudActivity.this.typeText.setText(WindCloudActivity.this.windData.valid ? "TW" : "AW");
				// Example: speed 12.34 and direction 187.9 show "12.3 kts" and "187°", the cast
				// truncating, and the dial is rotated to 95.9 degrees, the direction plus the same
				// -92 offset used when idle.
				WindCloudActivity.this.speedText.setText(String.format("%3.1f kts", new Object[] { Double.valueOf(WindCloudActivity.this.windData.speed) }));
				WindCloudActivity.this.directionText.setText(String.format("%d\u00b0", new Object[] { Integer.valueOf((int) WindCloudActivity.this.windData.direction) }));
				WindCloudActivity.this.windProgress.setRotation((float) (-92.0D + WindCloudActivity.this.windData.direction));
			} else {
				this.stateText.setText("not connected");
				WindCloudActivity.this.typeText.setText("TW");
				WindCloudActivity.this.speedText.setText(String.format("%3.1f kts", new Object[] { Float.valueOf(0.0F) }));
				WindCloudActivity.this.directionText.setText(String.format("%d\u00b0", new Object[] { Integer.valueOf(0) }));
				WindCloudActivity.this.windProgress.setRotation(-92.0F);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Activity parent = this.getParent();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		this.setContentView(R.layout.fragment_winddata);
		this.setTitle("SailTimer\u2122 Cloud");

		// Wind-cloud prefs
		CheckBox toggleCloud = (CheckBox) this.findViewById(R.id.cbUseCloud);
		boolean useCloud = MapPrefs.isWindCloudOverlayVisible(this);
		toggleCloud.setChecked(useCloud);
		toggleCloud.setOnCheckedChangeListener(new WindCloudToggleListener(this));

		CheckBox useColors = (CheckBox) this.findViewById(R.id.checkColors);
		useColors.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clouduseColor", false));
		useColors.setOnCheckedChangeListener(new WindCloudColorListener(this));

		CheckBox cloudAis = (CheckBox) this.findViewById(R.id.checkAIS);
		// The colour checkbox is disabled while cloud data is used as AIS, and the AIS listener is
		// handed that checkbox.
		useColors.setEnabled(!MapPrefs.isCloudUseAsAis(this));
		cloudAis.setChecked(MapPrefs.isCloudUseAsAis(this));
		cloudAis.setOnCheckedChangeListener(new WindCloudAisListener(this, useColors));

		CheckBox saveCloudData = (CheckBox) this.findViewById(R.id.checkSave);
		saveCloudData.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cloudsavedata", false));
		saveCloudData.setOnCheckedChangeListener(new WindCloudSaveListener(this));

		Spinner cloudDataTypes = (Spinner) this.findViewById(R.id.spinnerEvent);
		// Spinner entries come from WindDataManager.dataTypes, and the first one is preselected.
		ArrayAdapter<EventItem> dataTypes = new ArrayAdapter<EventItem>(this, android.R.layout.simple_spinner_dropdown_item, WindDataManager.dataTypes);
		cloudDataTypes.setAdapter(dataTypes);
		cloudDataTypes.setSelection(0);
		cloudDataTypes.setOnItemSelectedListener(new ItemSelectListener(this));

		// The extra settings start hidden; tapping the image toggles them through
		// ToggleVisibilityListener.
		LinearLayout moreSettings = (LinearLayout) this.findViewById(R.id.moresettings);
		moreSettings.setVisibility(View.GONE);

		ImageView settingsMore = (ImageView) this.findViewById(R.id.imageMore);
		settingsMore.setOnClickListener(new ToggleVisibilityListener(this, settingsMore, moreSettings));

		Context windContext = null;
		Context sailContext = null;

		// Each package context is tried separately; a missing package is logged and leaves its
		// context null, which decides the state text below.
		try {
			windContext = this.createPackageContext("com.windinstrument.api", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.logError("SynoVia SE", "Context error: " + e);
		}
		try {
			sailContext = this.createPackageContext("com.sailtimer.api", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.logError("SynoVia SE", "Context error: " + e);
		}

		this.stateText = (TextView) this.findViewById(R.id.textState);
		// With neither package present, the state text becomes an install link, and
		// LinkMovementMethod makes its anchor respond to taps. Otherwise tapping it launches the
		// API through ApiLauncherListener, which gets both contexts, either of which may be null.
		if (windContext == null && sailContext == null) {
			this.stateText.setMovementMethod(LinkMovementMethod.getInstance());
			Spanned html = Html.fromHtml("Install <u><a href='https://play.google.com/store/apps/details?id=com.windinstrument.api'>SailTimer API\u2122</a></u>");
			this.stateText.setText(html);
		} else {
			this.stateText.setText("Open SailTimer API\u2122");
			this.stateText.setOnClickListener(new ApiLauncherListener(this, windContext, sailContext));
		}
		this.speedText = (TextView) this.findViewById(R.id.textSpeed);
		this.speedText.setText("0 kts");

		this.directionText = (TextView) this.findViewById(R.id.textDir);
		this.directionText.setText("0\u00b0");

		this.typeText = (TextView) this.findViewById(R.id.textType);
		this.typeText.setText("TW");
		this.windProgress = (ProgressBar) this.findViewById(R.id.circular_progress_bar);
		// A 4-of-360 arc on the circular bar serves as the direction marker, and -92 is its idle
		// rotation, matching the not-connected state.
		this.windProgress.setMax(360);
		this.windProgress.setProgress(4);
		this.windProgress.setRotation(-92.0F);

		// The receiver is registered last, after every view it updates has been bound.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("de.dortetia.synovia.wind.update");
		this.registerReceiver(this.windReceiver, intentFilter);
	}

	@Override
	public void attachBaseContext(Context base)
	{
		SynoVia_App.getLanguage();
		String appLanguage = SynoVia_App.getLanguage();
		String baseLanguage = base.getResources().getConfiguration().locale.getLanguage();
		// A localized context is used only when the app's language differs from the device
		// configuration's language.
		if (!appLanguage.equals(baseLanguage)) {
			super.attachBaseContext(LocaleContextFactory.createLocalizedContext(appLanguage, base));
		} else {
			super.attachBaseContext(base);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// activityReady is set in onResume and cleared here, and the receiver registered in
		// onCreate is released.
		SynoVia.activityReady = false;
		if (WindCloudActivity.this.windReceiver != null) {
			this.unregisterReceiver(WindCloudActivity.this.windReceiver);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The launching activity receives RESULT_OK, and returning
		// true stops default handling from running back a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_OK);
			this.onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SynoVia.activityReady = true;
	}
}
