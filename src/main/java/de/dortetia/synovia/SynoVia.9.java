package de.dortetia.synovia;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.SMSPrefs;
import de.dortetia.synovia.sailtimer.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import synovia.services.OverlayServiceConnection2;
import synovia.services.LocaleContextFactory;
import app.track.SmsTracker;
import app.track.TrackingHub;
import app.track.NvDataManager;
import app.track.GpsState;
import app.ui.MapFragmentOsm;
import app.ui.CompassFragment;
import app.ui.BigViewFragment;
import app.ui.GotoSailingFragment;
import app.ui.BrinotorMapFragment;
import app.gps.LoggerHost;
import app.settings.AppSettings;
import app.files.StoragePaths;
import app.files.Logger2;
import ocharts.ipc.OchartsServiceConnection;

public class SynoVia extends MainTabActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost
{
	public int		dockCount	= 3;
	public static int	currentTab;
	public static ImageView	routeIndicator;
	
	public static GPSService gpsService;

	public static int defaultTab = 1;


	public boolean locationInit;
	public static boolean anchorMode;
	public static boolean keepScreenOn;
	public static float	currentBearing;
	public NvDataManager	dataManager;
	public static boolean brinotorEnabled;
	public static boolean brinotorActive;
	
	public boolean mapReady = false;
	public static boolean fullScreen									= false;

	public static OchartsServiceConnection	mapPlugin;

	public static MapFragmentBase		mapFragment;
	public static Fragment dockFragment;
	public static Fragment currentFragment;
	public RelativeLayout			mapContainer;
	public static ArrayList<OverlayServiceConnection2> pluginConnections;

	public static List<String>	allowedLogPrefixes ;
	public SharedPreferences	prefs;
	public IntentFilter		screenFilter;
	public BroadcastReceiver	screenReceiver;
	public BroadcastReceiver	gpsReceiver;
	public ImageView arrowView;
	public ImageView arrowIcon;
	public static ImageView anchorActiveIcon;
	public ImageView bottomIcon;
	public ImageView depthIcon;
	public static Handler uiHandler;

	public ImageView anchorImage;
	public ImageView bottomImage;

	private static final float	smooth_factor	= 90;

	public ImageView alarmStatusIcon;
	public TrackingHub config;
	public int displayMode = 0;

	@Override
	public void attachBaseContext(Context base)
	{

		String lang = SynoVia_App.getLanguage();
		if (!lang.equals(SynoVia_App.getLanguage()))
		{
			base = LocaleContextFactory.createLocalizedContext(lang, base);
		}
		super.attachBaseContext(base);
	}


	public ScrollView scrollView;

	public PackageChangeReceiver packageReceiver;

	public static SimpleDateFormat dateFormat;

	public float[] rotationMatrix = new float[9];
	public float[] accelValues;

	/**
	 * Returns the ActivityInfo orientation matching the current rotation. Example: a
	 * natural-portrait phone turned to ROTATION_90 reports width > height, so naturalPortrait is
	 * true and the result is LANDSCAPE.
	 */
	public static int getDefaultOrientation(Display display)
	{
		int rotation = display.getOrientation();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// true when the device's natural orientation is portrait
		boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);
		switch (rotation)
		{
		case Surface.ROTATION_0:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Surface.ROTATION_90:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_180:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		default:
			Logger2.logError("SynoVia", "Unknown screen orientation. Defaulting to " + (naturalPortrait? "portrait." : "landscape."));
			return  naturalPortrait? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	public static boolean isTabletLayout(Context ctx)
	{

		boolean isXlarge = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isLarge = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE;

		return (isXlarge || isLarge);
	}


	/**
	 * Restarts only the connections whose state equals mode. An IllegalArgumentException from one
	 * connection is ignored, so the loop still reaches the rest.
	 */
	public static void releaseBindingsFor(int mode)
	{
		if (pluginConnections != null)
		{
			for (OverlayServiceConnection2 c : pluginConnections)
			{
				try
				{
					if (c != null)
					{
						if (c.state == mode)
						{
							c.restartService();
						}
					}
				}
				catch (IllegalArgumentException iex)
				{
				}
			}
		}
	}

	/**
	 * With noDialog the message is sent at once. Otherwise the user sees the number and position,
	 * and any comment typed is added after msg on a new line.
	 */
	public static void sendPosition(final Context ctx, final String msg,
			boolean noDialog)
	{

		if (noDialog)
		{
			SmsTracker.sendToDefaultNumber(ctx,msg,true);
		}
		else
		{
			View layout = null;
			final AlertDialog dialog = new AlertDialog.Builder(ctx).create();

			dialog.setTitle(R.string.http_sendtext_title);
			dialog.setIcon(R.drawable.icon);
			dialog.setCancelable(false);
			LayoutInflater inflater = LayoutInflater.from(ctx);
			layout = inflater.inflate(R.layout.dialog_editbox, null);

			TextView tv = (TextView)layout.findViewById(R.id.tvsend);
			tv.setText("Sent to: "
					+ (SMSPrefs.getPhoneNumber(ctx).length() > 0?SMSPrefs.getPhoneNumber(ctx)
							: "No Number") + "\nPosition: "
							+ msg);
			final EditText et = (EditText)layout.findViewById(R.id.etComments);

			dialog.setButton(Dialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface iface, int id)
				{
					dialog.dismiss();
					SmsTracker.sendToDefaultNumber(ctx
							,msg+ "\n"
									+ et.getText().toString(), false);
				}
			});

			dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface iface, int which)
				{
					dialog.dismiss();
				}
			});

			dialog.setView(layout);
			dialog.show();

		}
	}

	public static void forwardToMap(int what)
	{
		if (mapFragment != null)
		{
			mapFragment.setMapContainerMode(what);
		}
	}

	public static void showPluginDialog(final Context ctx)
	{
		LayoutInflater inflater = LayoutInflater.from(ctx);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		WebView wv = new WebView(ctx);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setDatabaseEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				try
				{
					if (url.startsWith("mailto:"))
					{
						ctx.startActivity(new Intent(Intent.ACTION_SENDTO,
								Uri.parse(url)));
					}
					else if (url.startsWith("http"))
					{
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					}
					else if (url.startsWith("market://"))
					{
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					}
				}
				catch (Exception e)
				{
				}
				return true;
			}
		});

		String file = "file:///android_asset/manual/plugins.html";
		// German locales get the German manual; all others get the default one.
		if (getAppContext().getResources().getConfiguration().locale
				.getLanguage().equalsIgnoreCase("de"))
		{
			file = "file:///android_asset/manual_de/plugins_de.html";
		}
		wv.loadUrl(file);
		builder.setView(wv).setTitle(R.string.menu_selectplugin)
		.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void applyTab(SynoVia f, int i)
	{
		f.setToolbarMode(i);

	}
	public static void showInfoFragment(SynoVia f, int len)
	{
		f.switchInfoFragment(len);
	}
	public static boolean canSwitch = true;
	public static boolean setKeepScreenOn(boolean on)
	{
		keepScreenOn = on;
		return on;
	}

	// Follows small bearing changes damped (quadratically), large ones directly; result wrapped to 0..360
	public static float smoothBearing(float newValue)
	{
		float difference = newValue - currentBearing;

		if (Math.abs(difference) > 180)
		{
			difference = 360 - difference;
			if (newValue > currentBearing)
			{
				difference *= -1;
			}
		}

		// Changes under one degree are ignored, which keeps the display from jittering.
		if (Math.abs(difference) < 1)
		{
			return currentBearing;
		}

		if (Math.abs(difference) < smooth_factor)
		{
			double newAngle = Math.signum(difference) * smooth_factor
					* Math.pow(Math.abs(difference) / smooth_factor, 2.0);
			newAngle += currentBearing;
			currentBearing = (float)newAngle;
			while (currentBearing > 360)
			{
				currentBearing -= 360;
			}
			while (currentBearing < 0)
			{
				currentBearing += 360;
			}
		}
		else
		{
			currentBearing = newValue;
		}
		return currentBearing;
	}

	public static void logTo(final SynoVia act,  String fileName, int format)
	{
		act.startImport(fileName, format);
	}

	// Appends the line to today's log file if its first field is one of the enabled prefixes (or none are set)
	public static void writeLogLine(String msg)
	{

		Date d = new Date(System.currentTimeMillis());
		String file = dateFormat.format(d);

		// The prefix list is read once and then cached; it is read again only after the field is
		// set back to null.
		if (allowedLogPrefixes == null)
		{
			try
			{
				String raw = GPSPrefs.getLogPrefixes(getAppContext()).trim();
	
				allowedLogPrefixes = new ArrayList<String>(Arrays.asList(raw.split(" ")));
			}
			catch (Exception e)
			{
				allowedLogPrefixes = new ArrayList<String>();
				allowedLogPrefixes.add("");
			}
		}


		// The first comma-separated field of the message is the prefix that gets matched.
		String[] roadcheck = msg.split(",");
		boolean logData = false;
		if (allowedLogPrefixes.size() == 1
		&& allowedLogPrefixes.get(0).length() == 0)
		{
			logData = true;
		}
		else
		{
			if (allowedLogPrefixes.contains(roadcheck[0]))
			{
				logData = true;
			}
		}

		String state = Environment.getExternalStorageState();

		FileOutputStream myFos = null;

		if (logData)
		{
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File f = new File(StoragePaths.rootDir);
			if (false == f.exists())
			{
				// If the root directory can't be created, the line is dropped without any message.
				if (false == f.mkdirs())
				{
					return;
				}
			}
		}


		try
		{
			File newFile = new File(StoragePaths.exportDir, file);
			// Append mode, so each day's lines collect in one file.
			myFos = new FileOutputStream(newFile, true);

			PrintWriter test = new PrintWriter(myFos, true);
			// Messages that already contain a line break are written as they are, with no extra
			// newline.
			if (msg.contains("\r") || msg.contains("\n"))
			{
				test.print(msg);
			}
			else
			{
				test.println(msg);
			}

			test.close();

		}
		catch (Exception e)
		{
			Log.e("SynoVia", "Exception ", e);
		}

		}
	}

	public static boolean hasFreeSpace(File filename, long size)
	{

		long megAvailable;
		StatFs stats = new StatFs(filename.getAbsolutePath());
		if (Build.VERSION.SDK_INT < 18)
		{
			megAvailable = (long)stats.getBlockSize()
					* (long)stats.getBlockCount() / 1048576;
			return ((megAvailable - 1000000) > size);
		}

		// On this path, available bytes must exceed size by more than 1000000 bytes.
		megAvailable = stats.getAvailableBytes();
		if ((megAvailable - 1000000) > size)
		{
			return true;
		}
		return false;
	}

	/**
	 * Replaces the file's contents: any existing file is deleted first, then the data is written
	 * as one line.
	 */
	public static void writeToFile(String filename, String data)
	{
		String state = Environment.getExternalStorageState();

		FileOutputStream myFos = null;
		File outfile = new File(filename);
		// The filename must include a directory, because its parent path is used to create the
		// folder.
		String dir = outfile.getParent();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File f = new File(dir);
			if (false == f.exists())
			{
				if (false == f.mkdirs())
				{
					return;
				}
			}
		}

		if (outfile.exists())
		{
			outfile.delete();
		}

		try
		{
			myFos = new FileOutputStream(outfile, true);

			PrintWriter test = new PrintWriter(myFos, true);
			test.println(data);
			test.close();
		}
		catch (Exception e)
		{
			Logger2.logErrorWithException("SynoVia", "Exception ", e);
		}
	}

	public static GpsState getActiveGpsSource()
	{
		if (gpsService != null)
			return GPSService.sensorData;
		return locationHelper;
	}

	/**
	 * Connects only when the plugin package is installed. While mapPlugin stays null, each call
	 * checks the package again.
	 */
	public static OchartsServiceConnection	getMapPlugin(Context act)
	{
		if (mapPlugin == null)
		{
			PackageManager pm= getAppContext().getPackageManager();
			try
			{
				pm.getPackageInfo("org.ocharts.mapplugin", 0);
				mapPlugin = OchartsServiceConnection.connect(act, new MessageHandler());
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return mapPlugin;
	}

	@SuppressWarnings("unchecked")
	public final void copyPreferences(SharedPreferences from)
	{

		// Only String, Integer, Float, Long and Boolean values are copied. Entries of other types,
		// or with a null key or value, are skipped.
		Map<String, ?> allEntries = from.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : allEntries.entrySet())
		{
			if (entry.getKey() != null && entry.getValue() != null)

			{
				String type = entry.getValue().getClass().getName();
				if (type.equalsIgnoreCase("java.lang.String"))
				{
					editor.putString(entry.getKey(), (String)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Integer"))
				{
					editor.putInt(entry.getKey(), (Integer)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Float"))
				{
					editor.putFloat(entry.getKey(), (Float)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Long"))
				{
					editor.putLong(entry.getKey(), (Long)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Boolean"))
				{
					editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
				}
			}
		}
		// apply() writes asynchronously, so the copied values are in memory right away but may not
		// be on disk yet.
		editor.apply();
	}

	/**
	 * Returns false whenever gpsService is null, even if the service is running. Otherwise it
	 * matches on the service's class name.
	 */
	public final boolean isServiceRunning()
	{
		if (gpsService == null)
		{
			return false;
		}
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE))
		{
			if (gpsService.getClass().getName()
					.equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	public final void showSettingsMenu()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_settings);
		builder.setItems(
				getResources().getTextArray(R.array.list_menu_settings_sailtimer),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Maps the menu position to a settings pane number. Positions past 6 send 0.
				int request = 0;
				switch (which)
				{
				case 0:
					request = 20;
					break;
				case 1:
					request = 8;
					break;
				case 2:
					request = 9;
					break;
				case 3:
					request = 12;
					break;
				case 4:
					request = 11;
					break;
				case 5:
					request = 10;
					break;
				case 6:
					request = 13;
					break;
				}
				Bundle args = new Bundle();
				args.putInt("set", request);
				Intent iSettingsPane = new Intent(getAppContext(),
						SettingsTabFragmentActivity.class);
				iSettingsPane.putExtras(args);
				startActivityForResult(iSettingsPane, 114);

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Tabs run from 0 to dockCount inclusive and wrap around. With dockCount 3, stepping +1 from 3
	 * gives 0, and -1 from 0 gives 3. Tab 0 is never stored as defaultTab.
	 */
	public void changeTab( int dir)
	{
		int newTab = currentTab + dir;
		currentTab =newTab;
		if (currentTab < 0)
		{

			currentTab= dockCount;
		}

		if (currentTab > dockCount)
		{
			currentTab = 0;
		}

		if (currentTab != 0)
		{
			defaultTab = currentTab;
		}
		switchInfoFragment(currentTab);
		setToolbarMode(currentTab);

	}

	public final void switchInfoFragment(int mode)
	{

		FragmentTransaction transaction;

		float scale = getResources().getDisplayMetrics().density;

		// Modes 1 to 3 create a new info fragment. Zero or below removes it on phones and shows it
		// again on tablets.
		if (mode > 0)
		{
			switch (mode)
			{
			case 1:
				currentFragment = new BigViewFragment();
				break;
			case 2:
				currentFragment = new CompassFragment();
				if (gpsService != null)
					gpsService.setUpdateInterval(1000, 0);
				break;
			case 3:
				if (AppSettings.isWindRouting(getAppContext()))
				{
					currentFragment = new GotoSailingFragment();
				}
				else
				{
					currentFragment = new GoToFragment();
				}
				break;
			}
			currentFragment.setRetainInstance(true);

			transaction = getSupportFragmentManager().beginTransaction();

			// Layouts without an info container put the fragment in the main fragment container.
			transaction.replace(findViewById(R.id.info_fragment_container) == null
					? R.id.fragment_container : R.id.info_fragment_container, currentFragment);

			// On phone layouts the info fragment takes the dock's place, so the dock is hidden.
			if (!isTabletLayout(this))transaction.hide(dockFragment);
		}
		else
		{
			if (currentFragment == null) return;
			transaction = getSupportFragmentManager().beginTransaction();
			if (!isTabletLayout(this))
			{
				View list_view = findViewById(R.id.info_fragment_container);

				transaction.remove(currentFragment);
				currentFragment = null;
				if (gpsService != null) gpsService
				.setUpdateInterval(sensorDelayMs, lastBearing);
			}
			else
			{
				transaction.show(currentFragment);
			}
			transaction.show(dockFragment);
		}

		transaction.addToBackStack(null);

		// commitAllowingStateLoss lets tab switches run even after the activity's state has been
		// saved.
		transaction.commitAllowingStateLoss();

	}

	/**
	 * Holds the list's lock while unbinding. An IllegalArgumentException for a connection that
	 * isn't bound is ignored, and the list is always emptied.
	 */
	public final void unbindAllServices()
	{
		if (pluginConnections != null)
		{
			synchronized (pluginConnections)
			{
				for (OverlayServiceConnection2 c : pluginConnections)
				{
					try
					{
						if (c != null) unbindService(c);
					}
					catch (IllegalArgumentException iex)
					{
					}
					catch (Exception e)
					{
						Logger2.logErrorWithException("SynoVia", "Error unbinding",e);
					}
				}
				pluginConnections.clear();
			}
		}
	}


	/**
	 * There are three layouts: no info container, where the dock and map are shown only on tab 0;
	 * a side container on another tab, where it is shown; and a side container on tab 0, where it
	 * is hidden. Each first tries a normal commit.
	 */
	public final void updateFragments(boolean leftSide)
	{
		FragmentTransaction transaction;

		if (findViewById(R.id.info_fragment_container) == null)
		{
			int tab = currentTab;
			MapFragmentBase.setControlsVisible(leftSide);
			if (tab == 0)
			{
				try
				{
					getSupportFragmentManager().beginTransaction()
							.show(dockFragment).show(SynoVia.mapFragment).commit();
					return;
				}
				catch (IllegalStateException ise)
				{
					// state already saved: commit again allowing state loss
					transaction = this.getSupportFragmentManager()
							.beginTransaction();
					transaction.show(dockFragment);
					transaction = transaction.show(SynoVia.mapFragment);
				}
			}
			else
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)arrowView
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				arrowView.setLayoutParams(params);
				try
				{
					getSupportFragmentManager().beginTransaction()
							.hide(dockFragment).hide(SynoVia.mapFragment).commit();
					return;
				}
				catch (IllegalStateException ise)
				{
					transaction = this.getSupportFragmentManager()
							.beginTransaction();
					transaction.hide(dockFragment);
					transaction = transaction.hide(SynoVia.mapFragment);
				}
			}
		}
		else if (currentTab != 0)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)arrowView
					.getLayoutParams();

			params.setMargins(0, 0, 0, 0);
			arrowView.setLayoutParams(params);
			MapFragmentBase.setControlsVisible(false);
			View list_view = findViewById(R.id.info_fragment_container);
			list_view.setVisibility(View.VISIBLE);
			if (currentFragment == null) return;
			try
			{
				getSupportFragmentManager().beginTransaction().show(currentFragment).commit();
				return;
			}
			catch (IllegalStateException ise)
			{
				transaction = getSupportFragmentManager().beginTransaction();
				transaction = transaction.show(currentFragment);
			}
		}
		else
		{
			View list_view = findViewById(R.id.info_fragment_container);
			list_view.setVisibility(View.GONE);
			MapFragmentBase.setControlsVisible(false);
			if (currentFragment == null) return;
			try
			{
				getSupportFragmentManager().beginTransaction().hide(currentFragment).commit();
				return;
			}
			catch (IllegalStateException ise)
			{
				transaction = getSupportFragmentManager().beginTransaction();
				transaction = transaction.hide(currentFragment);
			}
		}

		transaction.commitAllowingStateLoss();
	}

	public void replaceMapFragment(boolean natively)
	{
		// The Brinotor map is used only when it is both requested and enabled.
		brinotorActive = natively && brinotorEnabled;
		FragmentTransaction mfragmentTransaction = getSupportFragmentManager().beginTransaction();
		mfragmentTransaction.remove(mapFragment);
		// commitNow removes the old map synchronously, before the new fragment is created in its
		// place.
		mfragmentTransaction.commitNow();
		mapFragment =null;
		if (brinotorActive)
		{
			mapFragment = new BrinotorMapFragment();
		}
		else
			mapFragment = new MapFragmentOsm();

		mfragmentTransaction = getSupportFragmentManager().beginTransaction();
		mfragmentTransaction.replace(R.id.map_fragment, mapFragment);
		mfragmentTransaction.addToBackStack(null);
		mfragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mfragmentTransaction.commitAllowingStateLoss();
		// In full screen the map container stays hidden and the extra position display is turned
		// off.
		mapContainer.setVisibility(fullScreen?View.GONE:View.VISIBLE);

		mapFragment.setExtraPositionVisible( !fullScreen);
	}

}
