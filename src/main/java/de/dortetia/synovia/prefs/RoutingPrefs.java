/*
 * Lets the user pick routing options and per-mode profile files, edit a profile's parameters, set
 * wind values and open the routing data installer. onCreate copies bundled default profiles,
 * lookups and server config into storage when they are missing, seeds unset profile preferences
 * with those paths, then binds the rows to preferences through AppSettings. Tapping a profile
 * label records the row in profileIndex and opens a picker, and onActivityResult writes the chosen
 * path or content URI, or a default on cancel, to that row's key. onSharedPreferenceChanged
 * redraws all seven labels and edit icons from the stored values; it is also called by hand after
 * setup and after each result.
 */
package de.dortetia.synovia.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import btools.routingapp.BInstallerActivity;

import app.routing.RouteHelper;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.display.AnglePicker;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.sailtimer.R;

import app.geo2.TileMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.track.RouteManager;

import app.settings.AppSettings;
import app.settings.RoutingParam;
import app.settings.TwAwToggleListener;
import app.settings.AngleDecrementListener;
import app.settings.WindAngleListener;
import app.settings.BeaufortSeekListener;
import app.settings.WindSettingsSaveListener;

import app.geo.GeoFormat;

import app.files.StoragePaths;
import app.map.NullSafeStrings;
import synovia.services.LocaleContextFactory;

/**
 * Registers itself in onCreate as the change listener on the default shared preferences, so any
 * write there refreshes the profile labels whatever key changed.
 */
public class RoutingPrefs extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * This is the row whose picker result is pending: 0 foot, 1 bike, 2 car, 3 boat, 4 canoe, 5
	 * boat internal, 6 canoe internal. It is kept in the saved instance state across recreation
	 * and is read back in onActivityResult.
	 */
	public int profileIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the index lets a picker result that arrives after the activity was recreated
		// still land on the row that opened the picker.
		if (savedInstanceState != null)
			profileIndex = savedInstanceState.getInt("profileIndex", 0);
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.dialog_routing);

		{ // copy routing profiles or create defaults...
			// Each default block follows one pattern: the bundled asset is copied only when the
			// target file is absent, so an edited file on disk is kept, and its absolute path is
			// stored only while the preference is still unset, so a user's choice is never
			// overwritten.
			File nomodFile = new File(StoragePaths.rootDir + "profiles2/waterway_nomod.brf"); // default profile
			if (!nomodFile.exists())
				TileMath.copyAsset(RoutingPrefs.this, nomodFile);
			String waterwayNoMod = AppSettings.getString(getApplicationContext(), "routing_profile_boat", null);
			if (waterwayNoMod == null) {
				waterwayNoMod = nomodFile.getAbsolutePath();
				AppSettings.setString(getApplicationContext(), "routing_profile_boat", waterwayNoMod);
			}

			nomodFile = new File(StoragePaths.rootDir + "profiles2/river_canoe_nomod.brf"); // default profile
			if (!nomodFile.exists())
				TileMath.copyAsset(RoutingPrefs.this, nomodFile);
			String riverCanoeNoMod = AppSettings.getString(getApplicationContext(), "routing_profile_canoe", null);
			if (riverCanoeNoMod == null) {
				riverCanoeNoMod = nomodFile.getAbsolutePath();
				AppSettings.setString(getApplicationContext(), "routing_profile_canoe", riverCanoeNoMod);
			}

			// The two internal rows take their file paths from StoragePaths fields rather than
			// names built on rootDir.
			File customProfile = new File(StoragePaths.waterwayProfile); // default profile
			if (!customProfile.exists())
				TileMath.copyAsset(RoutingPrefs.this, customProfile);
			String waterway = AppSettings.getString(getApplicationContext(), "routing_profile_boat_internal", null);
			if (waterway == null) {
				waterway = customProfile.getAbsolutePath();
				AppSettings.setString(getApplicationContext(), "routing_profile_boat_internal", waterway);
			}

			customProfile = new File(StoragePaths.riverCanoeProfile); // default profile
			if (!customProfile.exists())
				TileMath.copyAsset(RoutingPrefs.this, customProfile);
			String riverCanoe = AppSettings.getString(getApplicationContext(), "routing_profile_canoe_internal", null);
			if (riverCanoe == null) {
				riverCanoe = customProfile.getAbsolutePath();
				AppSettings.setString(getApplicationContext(), "routing_profile_canoe_internal", riverCanoe);
			}

			// lookups.dat is copied beside the profiles, but no preference is pointed at it here.
			File lookupsFile = new File(StoragePaths.rootDir + "profiles2/lookups.dat");
			if (!lookupsFile.exists())
				TileMath.copyAsset(RoutingPrefs.this, lookupsFile);

			(new File(StoragePaths.rootDir + "modes/")).mkdirs();
		}

		{ // copy segments data server config
			// Copied only on first need; later runs keep whatever file is on disk.
			File scFile = new File(StoragePaths.rootDir + "segments4/serverconfig.txt");
			if (!scFile.exists())
				TileMath.copyAsset(RoutingPrefs.this, scFile);
		}

		// The listener ignores the key it is given and rebuilds every label, so one registration
		// covers all seven profile preferences.
		SharedPreferences pref_values = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		pref_values.registerOnSharedPreferenceChangeListener(this);

		setTitle(R.string.routing_title);

		RadioGroup rg = (RadioGroup) this.findViewById(R.id.radioGroupMode);

		// Stored value 0 checks the short button and 1 the fast one; any other value leaves both
		// unchecked.
		int newState = AppSettings.getInt(getApplicationContext(), "routing_mode", 0);
		switch (newState) {
			case 0:
				rg.check(R.id.routingshort);
				break;
			case 1:
				rg.check(R.id.routingfast);
				break;
		}

		// The mode is written at once on each change; there is no separate save step.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Called when the radio button has been clicked
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.routingshort:
						AppSettings.setInt(getApplicationContext(), "routing_mode", 0);
						break;
					case R.id.routingfast:
						AppSettings.setInt(getApplicationContext(), "routing_mode", 1);
						break;

				}

			}
		});

		// The four site items behave as a hand-made radio group: each click checks its own item,
		// clears the other three and stores its index, 0 to 3, in routing_site.
		final CheckedTextView brouterItem = (CheckedTextView) this.findViewById(R.id.brouter);
		final CheckedTextView brouterInternalItem = (CheckedTextView) this.findViewById(R.id.brouter_internal);
		final CheckedTextView brouterOnlineItem = (CheckedTextView) this.findViewById(R.id.brouter_online);
		final CheckedTextView osrmOnlineItem = (CheckedTextView) this.findViewById(R.id.osrm_online);
		brouterItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first site can only be chosen when RouteHelper.checkRouterVersion accepts;
				// otherwise the help dialog opens, the item is unchecked and routing_site keeps
				// its previous value.
				if (RouteHelper.checkRouterVersion(RoutingPrefs.this)) {
					brouterItem.setChecked(true);
					brouterInternalItem.setChecked(false);
					brouterOnlineItem.setChecked(false);
					osrmOnlineItem.setChecked(false);
					AppSettings.setInt(getApplicationContext(), "routing_site", 0);
				} else {
					RouteManager.showHelpDialog(RoutingPrefs.this);
					brouterItem.setChecked(false);
				}
			}
		});

		brouterInternalItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brouterInternalItem.setChecked(true);
				brouterItem.setChecked(false);
				brouterOnlineItem.setChecked(false);
				osrmOnlineItem.setChecked(false);
				AppSettings.setInt(getApplicationContext(), "routing_site", 1);
			}
		});

		brouterOnlineItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brouterItem.setChecked(false);
				brouterInternalItem.setChecked(false);
				brouterOnlineItem.setChecked(true);
				osrmOnlineItem.setChecked(false);
				AppSettings.setInt(getApplicationContext(), "routing_site", 2);
			}
		});

		osrmOnlineItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brouterItem.setChecked(false);
				brouterInternalItem.setChecked(false);
				brouterOnlineItem.setChecked(false);
				osrmOnlineItem.setChecked(true);
				AppSettings.setInt(getApplicationContext(), "routing_site", 3);
			}
		});


		// Restored after the listeners are attached; setChecked does not fire click listeners, so
		// restoring writes nothing back. The default of -1 leaves all four unchecked.
		newState = AppSettings.getInt(getApplicationContext(), "routing_site", -1);
		switch (newState) {
			case 0:
				brouterItem.setChecked(true);
				break;
			case 1:
				brouterInternalItem.setChecked(true);
				break;
			case 2:
				brouterOnlineItem.setChecked(true);
				break;
			case 3:
				osrmOnlineItem.setChecked(true);
				break;
		}

		// All seven labels open the same picker and differ only in the index they put in
		// profileIndex, which onActivityResult later maps to a preference key.
		final TextView txtFOOT = (TextView) this.findViewById(R.id.txtfoot);
		final TextView txtBIKE = (TextView) this.findViewById(R.id.txtbike);
		final TextView txtCAR = (TextView) this.findViewById(R.id.txtcar);
		final TextView txtBOAT = (TextView) this.findViewById(R.id.txtboat);
		final TextView txtCANOE = (TextView) this.findViewById(R.id.txtcanoe);
		final TextView txtBOATinternal = (TextView) this.findViewById(R.id.txtboatinternal);
		final TextView txtCANOEinternal = (TextView) this.findViewById(R.id.txtcanoeinternal);
		txtFOOT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts in the folder of the last chosen file, which onActivityResult
				// stores as routing_profile_path; a null value falls back to rootDir.
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				// Must be set before the picker starts, since the result handler reads it to
				// choose the key.
				profileIndex = 0;
				openProfilePicker(RoutingPrefs.this, typePath);
			}

		});
		txtBIKE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				profileIndex = 1;
				openProfilePicker(RoutingPrefs.this, typePath);
			}

		});
		txtCAR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				profileIndex = 2;
				openProfilePicker(RoutingPrefs.this, typePath);
			}

		});
		txtBOAT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				profileIndex = 3;
				openProfilePicker(RoutingPrefs.this, typePath);
			}

		});
		txtCANOE.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				profileIndex = 4;
				openProfilePicker(RoutingPrefs.this, typePath);
			}
		});
		txtBOATinternal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				profileIndex = 5;
				openProfilePicker(RoutingPrefs.this, typePath);
			}
		});
		txtCANOEinternal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_path", StoragePaths.rootDir);
				if (typePath == null)
					typePath = StoragePaths.rootDir;
				profileIndex = 6;
				openProfilePicker(RoutingPrefs.this, typePath);
			}
		});

		// Edit icons load the row's profile and show its parameters; onSharedPreferenceChanged
		// makes them visible only for rows with a stored value.
		final ImageView imgEditFOOT = (ImageView) this.findViewById(R.id.editfoot);
		final ImageView imgEditBIKE = (ImageView) this.findViewById(R.id.editbike);
		final ImageView imgEditCAR = (ImageView) this.findViewById(R.id.editcar);
		final ImageView imgEditBOAT = (ImageView) this.findViewById(R.id.editboat);
		final ImageView imgEditCANOE = (ImageView) this.findViewById(R.id.editcanoe);
		final ImageView imgEditBOATinternal = (ImageView) this.findViewById(R.id.editboatinternal);
		final ImageView imgEditCANOEinternal = (ImageView) this.findViewById(R.id.editcanoeinternal);
		imgEditFOOT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Foot, bike and car have no fallback, so a null value makes loadProfileParams
				// fail inside its catch and show nothing.
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_foot", null);
				loadProfileParams(RoutingPrefs.this, profile);
			}

		});
		imgEditBIKE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_bike", null);
				loadProfileParams(RoutingPrefs.this, profile);
			}

		});
		imgEditCAR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_car", null);
				loadProfileParams(RoutingPrefs.this, profile);
			}

		});
		imgEditBOAT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Boat and canoe fall back to the confDir files, the same values the cancel branch
				// of onActivityResult stores.
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_boat", StoragePaths.confDir + "waterway_nomod.brf");
				loadProfileParams(RoutingPrefs.this, profile);
			}

		});
		imgEditCANOE.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_canoe", StoragePaths.confDir + "river_canoe_nomod.brf");
				loadProfileParams(RoutingPrefs.this, profile);
			}

		});
		imgEditBOATinternal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The internal rows fall back to the StoragePaths profiles, which are also what
				// cancel stores for them.
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_boat_internal", StoragePaths.waterwayProfile);
				loadProfileParams(RoutingPrefs.this, profile);
			}
		});
		imgEditCANOEinternal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String profile = AppSettings.getString(getApplicationContext(), "routing_profile_canoe_internal", StoragePaths.riverCanoeProfile);
				loadProfileParams(RoutingPrefs.this, profile);
			}
		});

		// Called by hand with null arguments to fill the labels the first time; the method uses
		// neither argument.
		onSharedPreferenceChanged(null, null);

		TextView tvSettings = (TextView) this.findViewById(R.id.tvRoutingSettings);
		tvSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 116 is shared with the installer and the parameter dialog;
				// onActivityResult has no branch for it and only refreshes the labels.
				Intent intent = new Intent(RoutingPrefs.this, RoutingSettings.class);
				RoutingPrefs.this.startActivityForResult(intent, 116);
			}
		});

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		final CheckBox c = (CheckBox) this.findViewById(R.id.cbWindRouting);

		// The initial state is read from the default shared preferences under windrouting, and
		// clicks write the new state through AppSettings under the same key.
		c.setChecked(sharedPreferences.getBoolean("windrouting", false));
		c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				c.setChecked(((CheckBox) v).isChecked());
				// A checkbox has already toggled when onClick runs, so isChecked here is the new
				// state.
				boolean isUseW = c.isChecked();
				AppSettings.setBoolean(getApplicationContext(), "windrouting", isUseW);
			}
		});

		ImageView imgWind = (ImageView) this.findViewById(R.id.wind);
		imgWind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The wind dialog is built anew on every tap; inflating with no parent leaves the
				// layout to the dialog.
				LayoutInflater inflater = LayoutInflater.from(RoutingPrefs.this);
				View viewD = inflater.inflate(R.layout.dialog_wind, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(RoutingPrefs.this);
				builder.setView(viewD);

				TextView tvName = (TextView) viewD.findViewById(R.id.nvname);

				tvName.setText(RoutingPrefs.this.getResources().getText(R.string.gps_usewind));

				final CheckBox cbUse = (CheckBox) viewD.findViewById(R.id.checkUseWind);
				cbUse.setChecked(GPSPrefs.isWindUse(RoutingPrefs.this));
				final TextView tvDir = (TextView) viewD.findViewById(R.id.textDir);
				final AnglePicker ap = (AnglePicker) viewD.findViewById(R.id.picker);
				final ImageView imgWind = (ImageView) viewD.findViewById(R.id.imageView1);
				Drawable icon = RoutingPrefs.this.getResources().getDrawable(R.drawable.boot_big);
				// LightingColorFilter multiplies each colour channel by the first colour and adds
				// the second; with black for both, a pixel (200, 120, 40) becomes (0, 0, 0) with
				// its alpha kept, giving a black silhouette.
				LightingColorFilter lcf = new LightingColorFilter(Color.BLACK, Color.BLACK);
				icon.setColorFilter(lcf);
				imgWind.setImageDrawable(icon);

				Button b = (Button) viewD.findViewById(R.id.buttonTrue);
				// Both buttons get the same image and angle picker, so they act on the state the
				// dialog shows.
				b.setOnClickListener(new TwAwToggleListener(RoutingPrefs.this, imgWind, ap));
				Button btnRel = (Button) viewD.findViewById(R.id.buttonRel);
				btnRel.setOnClickListener(new AngleDecrementListener(RoutingPrefs.this, imgWind, ap));


				float dirGrad = GPSPrefs.getTrueWindDir(RoutingPrefs.this);

				// The image starts hidden, and the text shows the stored angle truncated toward
				// zero, so 123.7 becomes 123°.
				imgWind.setVisibility(View.INVISIBLE);
				tvDir.setText((int)dirGrad + "\u00B0");

				ap.setAngle(dirGrad);
				ap.setOnAngleChangedListener(new WindAngleListener(RoutingPrefs.this, tvDir, imgWind));

				// windspeed handler
				final int windSpeedUnit = MapPrefs.getWindSpeedUnit(RoutingPrefs.this);
				final TextView ts = (TextView) viewD.findViewById(R.id.textSpeed);
				final TextView vs = (TextView) viewD.findViewById(R.id.textSpeedVar);
				final SeekBar sb = (SeekBar) viewD.findViewById(R.id.seekBarSpeed);
				// The listener is attached before setProgress so that the first progress, when it
				// differs from the bar's current value, already fills the speed texts.
				sb.setOnSeekBarChangeListener(new BeaufortSeekListener(RoutingPrefs.this, ts,
						windSpeedUnit, vs));
				// The stored true wind speed is turned into a Beaufort step and truncated to an
				// int for the bar; a step of 4.6 gives progress 4.
				sb.setProgress((int) (float) GeoFormat.windSpeedToBeaufort(GPSPrefs.getTrueWindSpeed(RoutingPrefs.this)));

				final AlertDialog ad = builder.create();

				ImageView cancel = (ImageView) viewD.findViewById(R.id.cancel);
				// The dialog is closed through the cancel image, whose listener receives the
				// checkbox, angle picker, seek bar and image together with the dialog itself.
				cancel.setOnClickListener(new WindSettingsSaveListener(RoutingPrefs.this, cbUse, ap, sb, imgWind, ad));

				// Touches outside do not close it, so leaving goes through the cancel image.
				ad.setCanceledOnTouchOutside(false);
				ad.show();

			}
		});

		ImageView imgDload = (ImageView) this.findViewById(R.id.download);
		imgDload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts BInstallerActivity under request code 116, so returning from it only
				// refreshes the labels.
				Intent intent = new Intent(RoutingPrefs.this, BInstallerActivity.class);
				RoutingPrefs.this.startActivityForResult(intent, 116);
			}
		});
	}

	/**
	 * Keeps profileIndex across recreation so onCreate can restore it before a pending picker
	 * result is delivered.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("profileIndex", profileIndex);
	}

	/**
	 * Hides all edit icons first, then for each row: a stored value shows its file name and the
	 * edit icon, a null value shows "BRouter default" and no icon. For
	 * "/x/profiles2/waterway_nomod.brf" the label becomes "waterway_nomod.brf".
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		final TextView txtFOOT = (TextView) this.findViewById(R.id.txtfoot);
		final TextView txtBIKE = (TextView) this.findViewById(R.id.txtbike);
		final TextView txtCAR = (TextView) this.findViewById(R.id.txtcar);
		final TextView txtBOAT = (TextView) this.findViewById(R.id.txtboat);
		final TextView txtCANOE = (TextView) this.findViewById(R.id.txtcanoe);
		final TextView txtBOATinternal = (TextView) this.findViewById(R.id.txtboatinternal);
		final TextView txtCANOEinternal = (TextView) this.findViewById(R.id.txtcanoeinternal);

		final ImageView imgEditFOOT = (ImageView) this.findViewById(R.id.editfoot);
		final ImageView imgEditBIKE = (ImageView) this.findViewById(R.id.editbike);
		final ImageView imgEditCAR = (ImageView) this.findViewById(R.id.editcar);
		final ImageView imgEditBOAT = (ImageView) this.findViewById(R.id.editboat);
		final ImageView imgEditCANOE = (ImageView) this.findViewById(R.id.editcanoe);
		final ImageView imgEditBOATinternal = (ImageView) this.findViewById(R.id.editboatinternal);
		final ImageView imgEditCANOEinternal = (ImageView) this.findViewById(R.id.editcanoeinternal);

		imgEditFOOT.setVisibility(View.GONE);
		imgEditBIKE.setVisibility(View.GONE);
		imgEditCAR.setVisibility(View.GONE);
		imgEditBOAT.setVisibility(View.GONE);
		imgEditCANOE.setVisibility(View.GONE);
		imgEditBOATinternal.setVisibility(View.GONE);
		imgEditCANOEinternal.setVisibility(View.GONE);
		// One try covers all seven rows, so an exception in one row stops every later row, which
		// keeps its old text and the icon hidden by the reset above.
		try {
			String typePath = AppSettings.getString(getApplicationContext(), "routing_profile_foot", null);
			String typeName = null;
			if (typePath != null) {

				// A value with no dot makes lastIndexOf return -1 and substring(0, -1) throw,
				// which ends the try at this row.
				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);
				// Values starting with content: get their display name from the document provider
				// through DocumentFile; other values are treated as file paths.
				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditFOOT.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditFOOT.setVisibility(View.GONE);
			}
			txtFOOT.setText(typeName);

			typePath = AppSettings.getString(getApplicationContext(), "routing_profile_bike", null);
			typeName = null;
			if (typePath != null) {

				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);

				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditBIKE.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditBIKE.setVisibility(View.GONE);
			}
			txtBIKE.setText(typeName);

			typePath = AppSettings.getString(getApplicationContext(), "routing_profile_car", null);
			typeName = null;
			if (typePath != null) {

				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);

				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditCAR.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditCAR.setVisibility(View.GONE);
			}
			txtCAR.setText(typeName);

			typePath = AppSettings.getString(getApplicationContext(), "routing_profile_boat", null);
			typeName = null;
			if (typePath != null) {

				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);

				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditBOAT.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditBOAT.setVisibility(View.GONE);
			}
			txtBOAT.setText(typeName);

			typePath = AppSettings.getString(getApplicationContext(), "routing_profile_canoe", null);
			typeName = null;
			if (typePath != null) {

				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);

				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditCANOE.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditCANOE.setVisibility(View.GONE);
			}
			txtCANOE.setText(typeName);

			typePath = AppSettings.getString(getApplicationContext(), "routing_profile_boat_internal", null);
			typeName = null;
			if (typePath != null) {

				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);

				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditBOATinternal.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditBOATinternal.setVisibility(View.GONE);
			}
			txtBOATinternal.setText(typeName);

			typePath = AppSettings.getString(getApplicationContext(), "routing_profile_canoe_internal", null);
			typeName = null;
			if (typePath != null) {

				int pos = typePath.lastIndexOf(".");
				String name = typePath.substring(0, pos);
				String ext = typePath.substring(pos + 1);

				if (typePath.startsWith("content:")) {
					typeName = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(typePath)).getName();
				} else {
					typeName = new File(typePath).getName();
				}

				imgEditCANOEinternal.setVisibility(View.VISIBLE);
			} else {
				typeName = "BRouter default";
				imgEditCANOEinternal.setVisibility(View.GONE);
			}
			txtCANOEinternal.setText(typeName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the app language with the base context's locale; only when they differ is the base
	 * wrapped in a localized context, so for base "en" and app "de" resources load in German.
	 */
	@Override
	public void attachBaseContext(Context newBase) {
		String newLang = SynoVia_App.getLanguage();
		String curLang = newBase.getResources().getConfiguration().locale.getLanguage();
		if (!newLang.equals(curLang)) {
			Context context = LocaleContextFactory.createLocalizedContext(newLang, newBase);
			super.attachBaseContext(context);
			return;
		}

		super.attachBaseContext(newBase);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 104, the profile picker, writes profile keys; other codes fall through
		// to the refresh at the end.
		if (requestCode == 104 && resultCode == Activity.RESULT_OK) {

			// get the result, check which filetype was selected 
			// and write it directly to the appropriate preference
			if (data.hasExtra("RESULT_PATH")) {

				// The folder-dialog result carries a file path in RESULT_PATH; its parent becomes
				// the next picker start, so "/a/profiles2/x.brf" stores "/a/profiles2".
				File fis = new File(data.getExtras().getString("RESULT_PATH"));
				String typePath = fis.getParent();
				AppSettings.setString(getApplicationContext(), "routing_profile_path", typePath);

				// profileIndex 0 to 6 maps to the seven keys; any other value stores only the
				// folder.
				switch (profileIndex) {
					case 0:
						AppSettings.setString(getApplicationContext(), "routing_profile_foot", fis.getAbsolutePath());
						break;
					case 1:
						AppSettings.setString(getApplicationContext(), "routing_profile_bike", fis.getAbsolutePath());
						break;
					case 2:
						AppSettings.setString(getApplicationContext(), "routing_profile_car", fis.getAbsolutePath());
						break;
					case 3:
						AppSettings.setString(getApplicationContext(), "routing_profile_boat", fis.getAbsolutePath());
						break;
					case 4:
						AppSettings.setString(getApplicationContext(), "routing_profile_canoe", fis.getAbsolutePath());
						break;
					case 5:
						AppSettings.setString(getApplicationContext(), "routing_profile_boat_internal", fis.getAbsolutePath());
						break;
					case 6:
						AppSettings.setString(getApplicationContext(), "routing_profile_canoe_internal", fis.getAbsolutePath());
						break;
				}
			} else {

				// The document picker returns a content URI in the data; only on Android N and
				// later is anything stored from it.
				Uri profileUri = data.getData();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), profileUri);
					NullSafeStrings.toStringIfPresent(df.getUri());
					df.canRead();
					df.canWrite();

					// Only the read and write grant bits of the result are passed on; taking the
					// persistable permission lets the stored URI be opened again after the app
					// restarts.
					int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						RoutingPrefs.this.getContentResolver().takePersistableUriPermission(profileUri, takeFlags);
					}

					// The URI is stored as a string, which the readers recognise by its content:
					// prefix.
					switch (profileIndex) {
						case 0:
							AppSettings.setString(getApplicationContext(), "routing_profile_foot", df.getUri().toString());
							break;
						case 1:
							AppSettings.setString(getApplicationContext(), "routing_profile_bike", df.getUri().toString());
							break;
						case 2:
							AppSettings.setString(getApplicationContext(), "routing_profile_car", df.getUri().toString());
							break;
						case 3:
							AppSettings.setString(getApplicationContext(), "routing_profile_boat", df.getUri().toString());
							break;
						case 4:
							AppSettings.setString(getApplicationContext(), "routing_profile_canoe", df.getUri().toString());
							break;
						case 5:
							AppSettings.setString(getApplicationContext(), "routing_profile_boat_internal", df.getUri().toString());
							break;
						case 6:
							AppSettings.setString(getApplicationContext(), "routing_profile_canoe_internal", df.getUri().toString());
							break;
					}
				}
			}
		} else if (requestCode == 104 && resultCode == Activity.RESULT_CANCELED) {
			// A cancelled pick resets the row: foot, bike and car become null, showing "BRouter
			// default" with no edit icon, while the other four return to their default profile
			// paths.
			switch (profileIndex) {
				case 0:
					AppSettings.setString(getApplicationContext(), "routing_profile_foot", null);
					break;
				case 1:
					AppSettings.setString(getApplicationContext(), "routing_profile_bike", null);
					break;
				case 2:
					AppSettings.setString(getApplicationContext(), "routing_profile_car", null);
					break;
				case 3:
					AppSettings.setString(getApplicationContext(), "routing_profile_boat", StoragePaths.confDir + "waterway_nomod.brf");
					break;
				case 4:
					AppSettings.setString(getApplicationContext(), "routing_profile_canoe", StoragePaths.confDir + "river_canoe_nomod.brf");
					break;
				case 5:
					AppSettings.setString(getApplicationContext(), "routing_profile_boat_internal", StoragePaths.waterwayProfile);
					break;
				case 6:
					AppSettings.setString(getApplicationContext(), "routing_profile_canoe_internal", StoragePaths.riverCanoeProfile);
					break;
			}
		}

		// Labels are refreshed after any result, including code 116 from the settings, installer
		// and parameter screens.
		onSharedPreferenceChanged(null, null);

	}

	/**
	 * Chooses the picker by storage mode: on Android Q and later with internal storage it opens
	 * the system document picker for text/plain files, starting at the map import folder, and the
	 * result comes back as a data URI; otherwise it opens DirDialog with a brf filter, files only,
	 * starting at typePath. Both use request code 104, and typePath is used only by the second.
	 */
	public static void openProfilePicker(RoutingPrefs prefs, String typePath) {

		Intent intentOpenDir;
		if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri prfFolderUri = Uri.fromFile(new File(AppSettings.getMapImportDir(SynoVia.getAppContext())));
			String[] mimeTypes = {"text/plain"};
			intentOpenDir = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intentOpenDir.addCategory(Intent.CATEGORY_OPENABLE);
			intentOpenDir.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intentOpenDir.setType(mimeTypes[0]);
			intentOpenDir.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			intentOpenDir.putExtra(DocumentsContract.EXTRA_INITIAL_URI, prfFolderUri);
		} else {
			intentOpenDir = new Intent(
					prefs,
					DirDialog.class
			);
			String[] ext = {"brf"};
			intentOpenDir.putExtra("FORMAT_FILTER", ext);
			intentOpenDir.putExtra("START_PATH", typePath);
			intentOpenDir.putExtra("CAN_SELECT_DIR", false);
			intentOpenDir.putExtra("CAN_SELECT_FILE", true);
		}
		prefs.startActivityForResult(intentOpenDir, 104);
	}

	/**
	 * Reads the profile line by line, collects the parameter lines, and only when at least one was
	 * found opens RoutingParameterDialog with the file name and the list under code 116; a failed
	 * open or read prints the stack trace and shows nothing.
	 */
	public static void loadProfileParams(RoutingPrefs prefs, final String _profile) {

		final ArrayList<RoutingParam> params = new ArrayList<RoutingParam>();
		InputStream fis = null;
		try {
			// A content: URI string is opened through the content resolver, anything else as a
			// plain file path. A null path fails here, is caught, and no dialog is shown.
			fis = (_profile != null && _profile.startsWith("content:"))
					? prefs.getContentResolver().openInputStream(Uri.parse(_profile))
					: new FileInputStream(_profile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String strLine;
			while (true) {
				if ((strLine = br.readLine()) != null) {
					// A parameter line needs a '#' and at least two '%' signs, for example "assign
					// maxspeed = 12 # %maxspeed% | Max speed | number".
					if (strLine.contains("#") && strLine.contains("%") && strLine.lastIndexOf("%") != strLine.indexOf("%")) {
						// The line is split at its first '#': code to the left, parameter
						// description to the right.
						String comm = strLine.substring(strLine.indexOf("#") + 1);
						String code = strLine.substring(0, strLine.indexOf("#"));

						// a malformed parameter line is skipped
						try {
							// The description is split on '|' into name, text and type; fewer than
							// three parts throws an index error, and the catch below skips just
							// that line.
							String[] vals = comm.split("\\|");
							RoutingParam param = new RoutingParam();
							param.name = vals[0].trim();
							// Drops the first and last character, so "%maxspeed%" becomes
							// "maxspeed".
							param.name = param.name.substring(1, param.name.length() - 1); // get rid of "%..%"
							param.text = vals[1].trim();
							param.type = vals[2].trim();

							code = code.trim();
							// The code is split on runs of spaces: "assign maxspeed = 12" gives
							// [assign, maxspeed, =, 12] and value "12"; "assign maxspeed 12" also
							// gives "12".
							String[] codVals = code.split(" +"); // assign param =  value
							// When the first word is not assign or the name differs, value stays
							// unset but the parameter is still added.
							if (codVals[0].equals("assign")) {
								if (codVals[1].equals(param.name)) // name should match
								{
									if (codVals[2].equals("=")) // skip =
										param.value = codVals[3];
									else
										param.value = codVals[2]; // no "=" could be optional
								}
							}
							params.add(param);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				} else {
					// readLine returning null marks the end of input; the dialog opens only when
					// the list is not empty, and the loop always ends here.
					if (params.size() > 0) {
						Intent intent = new Intent(
								prefs,
								RoutingParameterDialog.class);
						// For a content: URI string, getName returns the text after its last '/'.
						File f = new File(_profile);
						String typeFile = f.getName();
						intent.putExtra("PROFILE", typeFile);
						intent.putExtra("PARAMS", params);
						prefs.startActivityForResult(intent, 116);
					}

					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally runs on every path; the reader wraps this same stream, so closing
			// the stream ends it too.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		for (RoutingParam p : params) {
			p.toString();
		}
	}

}
