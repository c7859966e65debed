package de.dortetia.synovia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortetia.synovia.display.AboutActivity;
import de.dortetia.synovia.display.DisplayController;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;
import de.dortetia.synovia.util.online.ais.AisService;
import de.dortetia.synovia.util.online.gpsgate.GpsGateService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;
import synovia.services.OverlayServiceConnection;
import synovia.services.OverlayPrefsListener;
import synovia.services.BluetoothDisabler;

import app.track.LaylineCalculator;
import app.track.SmsTracker;
import app.track.TrackingHub;
import app.track.UriDeleteThread;
import app.track.AisManager;
import app.track.TrackManager;
import app.track.StatusPingThread;
import app.track.TrackSegmentRef;
import app.track.TrackDatabase;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.track.MapManager;

import app.gps.LoggerHost;

import app.settings.AppSettings;
import app.settings.EditorCompat;

import app.map.NullSafeStrings;
import app.routing.ElevationSampler;
import app.files.StoragePaths;
import app.files.Logger2;
import app.geo.FileUriUtil;
import synovia.tiles.NetworkState;

public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost
{
  public static boolean autoDock = true;
  public static boolean autoChangeVisibility = true;
  
  public static int defaultTab = 1;
  public static int currentTab;
  public static int currentLayer;
  public static int lastHeight;
  
  public static WindDataManager appHelper;

  public ImageView arrowIcon;
  public ImageView arrowView;
  public ImageView bottomIcon, bottomImage, bottomButton ;
  public ImageView compassImage;
  public static boolean resumed = false;
  public static boolean routeActive = false;
  public static boolean anchorActive = false;
  
  public static boolean recording2 = false;
  public static boolean exiting = false;
  public static boolean firstStart = false;
  public static boolean gpsDebug;
  public static RouteManager alarmController;

  public static String defaultSmsPackage;
  
  public static ArrayList<HashMap<String, String>> installedPlugins;
  
  public static MapManager anchorManager;

  public static AisManager aisCache;
  
  public RelativeLayout mapContainer;
  public ScrollView scrollView;
  
  public static android.os.Handler uiHandler;
  public ActionBarDrawerToggle drawerToggle;
  
  // Keeps track of whether the screen is currently switched on.
  public static class ScreenStateReceiver extends BroadcastReceiver {
	    public static boolean screenOn = true;
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
	        NullSafeStrings.toStringIfPresent(intent);
	        // Actions other than screen on or off leave screenOn unchanged; it starts as true
	        // before any broadcast arrives.
	        if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) ) {
	            screenOn = false;
	        } else if ( intent.getAction().equals( Intent.ACTION_SCREEN_ON ) ) {
	            screenOn = true;
	        }
	    }
  }
  
  public BroadcastReceiver screenReceiver;
  public BroadcastReceiver alarmReceiver;
  public BroadcastReceiver gpsReceiver;
  public SharedPreferences prefs;
  public PackageChangeReceiver packageReceiver;

  public OverlayServiceConnection dialogFactory;
  public DisplayController displayController;

  public TrackingHub config;

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    if (v.getId() == R.id.imageOverlay)
    {
      // The overlay menu is built in code. Waypoint visibility appears only when a waypoint is
      // selected.
      menu.setHeaderTitle("");
      menu.add(0, 101, 0, R.string.menu_visibility);  
        MenuItem checkable = null;
        menu.add(0, 108, 0, R.string.menu_overlay);
        menu.add(0, 112, 0, R.string.menu_trans);
        
        int length = 0;
        if (installedPlugins!=null){
          length = installedPlugins.size();
        }
        menu.add(0, 116, 0, R.string.menu_overlay_plugin);
        if (MapFragmentBase.waypointOverlay.getWaypoint()!=null)
        {
          checkable = menu.add(0, 106, 0, R.string.extravisible_title);
          checkable.setCheckable(true);
          checkable.setChecked(MapFragmentBase.waypointOverlay.getExtraVisibility());
        }
      
     
     // Extensions are compared in lower case, so ".MAP" matches too. Only these map formats get
     // the layout entry.
     if (MapManager.currentMap!=null && (MapManager.currentMap.source.toLowerCase().endsWith(".map") || MapManager.currentMap.source.toLowerCase().endsWith(".multimap")|| MapManager.currentMap.source.toLowerCase().endsWith(".031")|| MapManager.currentMap.source.toLowerCase().endsWith(".000"))){
          menu.add(0, 113, 0, R.string.menu_layout);
        }
        
        if (MapManager.currentMap!=null && MapManager.currentMap.source.toLowerCase().endsWith(".brinotor")){
          // Same title as 113 but a separate id, so the brinotor layout can be handled apart.
          menu.add(0, 114, 0, R.string.menu_layout);
        }

        checkable = menu.add(0, 109, 0, R.string.menu_nightmode);
        checkable.setCheckable(true);
        checkable.setChecked(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("nightmode", false));

        checkable = menu.add(0, 110, 0, R.string.anchoralarm);
        checkable.setCheckable(true);
        checkable.setChecked(anchorActive);        
    }
    else if (v.getId() == R.id.imageSettings)
    {
        menu.add(0, 20, 0, R.string.menu_simple_settings);
        menu.add(0, 8, 0, R.string.menu_gps_settings);
        menu.add(0, 9, 0, R.string.menu_display_settings);
        menu.add(0, 12, 0, R.string.menu_map_settings);        
    }
    else{
      super.onCreateContextMenu(menu, v, menuInfo);
      
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.dock_menu, menu);
      menu.setHeaderTitle(R.string.menu_title_dock);

    }
  }

  @Override
  public void onDestroy()
  {
	  super.onDestroy();
	  ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      // The callback and receiver are unregistered only when set, because unregistering something
      // that is not registered throws.
      if (NetworkState.networkCallback != null) {
		cm.unregisterNetworkCallback(NetworkState.networkCallback);
      }
      if (NetworkState.receiver != null) {
    	  unregisterReceiver(NetworkState.receiver);
      }
	  
	  unregisterReceiver(this.screenReceiver);
      this.screenReceiver = null;
      if (gpsReceiver!=null){
    	  // gpsReceiver was registered with LocalBroadcastManager, so it has to be unregistered
    	  // there and not through the Context.
    	  LocalBroadcastManager.getInstance(SynoVia.this).unregisterReceiver(gpsReceiver);
      }
      gpsReceiver = null;
      if (this.alarmReceiver != null)
      {
          unregisterReceiver( this.alarmReceiver );
      }

      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (FileUriUtil.documentUris!=null) FileUriUtil.documentUris.clear();
        FileUriUtil.documentUris=null;
      }
      
      // Only on KitKat and later, while the app acts as SMS provider, the user is asked to make
      // defaultSmsPackage the default SMS app again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) if (AppSettings.isWorkAsSmsProvider(this))
        {
          Intent intentDefault = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
          intentDefault.putExtra(
              Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
              defaultSmsPackage );
          startActivity(intentDefault);
          gpsDebug=false;
        }
      
      disconnectPlugins();
      anchorManager.release();
      
      
      if (appHelper!=null){
        
        Timer cleanupTimer2 = appHelper.cleanupTimer;
        if (cleanupTimer2 != null){
          // Cancelling stops pending cleanup tasks before the reference is dropped.
          cleanupTimer2.cancel();
          appHelper.cleanupTimer=null;
        }
        
        WindDataManager.GribIntentReceiver r = appHelper.gribReceiver;
        if (r != null){
          // The grib and cloud receivers belong to appHelper.context, so they are unregistered on
          // that context and then cleared so they are not unregistered twice.
          appHelper.context.unregisterReceiver(r);
          appHelper.gribReceiver = null;
        }
        
        BroadcastReceiver r1 = appHelper.cloudReceiver;
        if (r1 != null){
          appHelper.context.unregisterReceiver(r1);
          appHelper.cloudReceiver = null;
        }
        // cloudTargets is static and would otherwise outlive this activity.
        WindDataManager.cloudTargets.clear();

      }
      
      if (aisCache!=null) aisCache.close();
      
      if (config!=null) {
          Timer cleanupTimer1 = TrackingHub.cleanupTimer;
          if (cleanupTimer1!=null){
        	  cleanupTimer1.cancel();
          }
      }
      
	   unbindAllServices();
      
      Context context = getApplicationContext();
      int connectionType = GPSPrefs.connectionType;
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bt_close", false)){
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myAdapter!=null){
          // The Handler posts to the main looper, so the adapter is switched off one second after
          // onDestroy returns, not during teardown.
          new Handler().postDelayed(new BluetoothDisabler(this, myAdapter), 1000);
        }
      }
      
      TrackSegmentRef current = TrackManager.activeTrack;
      StatusPingThread ping = new StatusPingThread();
      // Runs on its own thread so onDestroy does not wait for it.
      ping.start();
      
      if (GPSPrefs.isGpsGateEnabled(getAppContext())){
    	  String serverHost = GpsGateService.serverHost;
    	  Intent gpsGateService = new Intent(SynoVia.this, GpsGateService.class);
          gpsGateService.setAction("com.example.tracker.STOP");
          try{
        	  stopService(gpsGateService);
          } catch (Exception e){
        	  e.printStackTrace();
          }      
      }

  		String host = AisService.host;
  		Intent aisService = new Intent(this, AisService.class);
  		aisService.setAction("com.example.tracker.STOP");
  		try{
  			stopService(aisService);
  		} catch (Exception e){
  			e.printStackTrace();
  		}
      
      
      Context mContext = getApplicationContext();
      if (SmsTracker.sender==null){
        SmsTracker.sender = new TrackDatabase( mContext );
      }
      
      UriDeleteThread uriDeleteThread = new UriDeleteThread();
      uriDeleteThread.start();
      
      // The service is stopped only when nothing needs it: recording, an active route or an anchor
      // watch each keep it running after the activity is gone. Otherwise it is only unbound, and
      // only when not exiting and it is still running.
      if (!recording2 && !routeActive && !anchorActive) {
    	  stopAndUnbindService();
    	  unbindGpsService();
      }else if (!exiting && isServiceRunning()){
    	  unbindGpsService();
      }
      
      if (firstStart) firstStart = false;

      if (RouteManager.routeOverlay!=null && LaylineCalculator.routeWindTable!=null){
        String lcFilename;
        if (!LaylineCalculator.useWindData) {
          // Without wind data the table goes to tmp.xml; otherwise it overwrites the configured
          // polar file.
          lcFilename = "tmp.xml";
        } else {
          lcFilename = AppSettings.getPolarFile(getAppContext());
        }
        // The wind table is saved under mapsDir and dropped only when there is a file name. With a
        // null or empty name it stays in memory.
        if (lcFilename!= null && lcFilename.length() >= 1) {
          try {
            LaylineCalculator.routeWindTable.save(StoragePaths.mapsDir + lcFilename);
          }catch(ParserConfigurationException e1){
            e1.printStackTrace();
          }catch (IOException e){
            e.printStackTrace();
          }catch (Exception e){
            e.printStackTrace();
            
          }
          LaylineCalculator.routeWindTable = null;
        }
      }
      
      btools.routingapp.a_2 conn = RouteManager.routerConnection;
      if (conn != null){
          try {
        	  getAppContext().unbindService(conn);
          }catch (IllegalArgumentException e){
            Logger2.logError("RteManager", "close error: "+e.getLocalizedMessage());
          }catch(Exception e)
          {
            e.printStackTrace();
          }
      }

      unregisterReceiver(packageReceiver);
      
      // Latitude and longitude are read under the locationHelper lock so the saved pair comes from
      // one fix and not half from a newer one.
      synchronized (locationHelper)
      {
        AppSettings.setLastLatLon(getAppContext(), locationHelper.latitude, locationHelper.longitude);
      }
      AppSettings.setViewMode(getAppContext(), 0);
      
      // A currentTab of 0 counts as unset and falls back to defaultTab, so 0 saves 1 and 3 saves
      // 3.
      int saveTab = currentTab != 0 ? currentTab : defaultTab;
      SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
      prefsEditor.putInt("tabselected", saveTab);
      EditorCompat.applyEditor( prefsEditor );
      
      if (TrackManager.getCurrentTrack()!=null){
        AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
      }
      if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) System.gc();
      
      NotificationManager notificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      notificationMgr.cancel(1);
      
    // Notification channels exist only from API 26 on.
    if (Build.VERSION.SDK_INT >= 26) {
      notificationMgr = (NotificationManager)getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
      notificationMgr.deleteNotificationChannel(StoragePaths.channelOneName);
      notificationMgr.deleteNotificationChannel(StoragePaths.channelTwoName);
    }
      if (ElevationSampler.cache!=null) ElevationSampler.cache.clear();
      
      stopService(new Intent(getApplicationContext(), AnchorAlarmService.class));
      stopService(new Intent(getApplicationContext(), WaypointAlarmService.class));
      stopService(new Intent(getApplicationContext(), CorridorRoutingAlarmService.class));
      
      setResult(RESULT_OK, null);
      // Reset so the next start does not see a stale exit flag.
      exiting = false;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    resumed = false;
    // Up to API 23 the last position is also saved on every pause. Later versions save it only in
    // onDestroy.
    if (Build.VERSION.SDK_INT<=23) {
      setForeground(false);
      synchronized (locationHelper)
      {
        AppSettings.setLastLatLon(getAppContext(), locationHelper.latitude, locationHelper.longitude);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    // The drawer toggle gets the item first so the home button opens the drawer and is not handled
    // as a menu choice.
    if (drawerToggle.onOptionsItemSelected(item)) {
        return true;
    }
    
    // Small numeric ids come from menu.add calls, R.id values from inflated menus. Both lead to
    // the same screens.
    switch (item.getItemId()){
    
      case 1:
      case R.id.menu_track_id:
      {
          Bundle bundle = new Bundle();
          // "set" carries the chosen item id so the target screen knows which list or settings
          // page to show.
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          // The request code tells results apart: 16 for tracks, routes and waypoints, 13 for
          // maps, 18 for item 6, 114 for settings.
          startActivityForResult(intent, 16);
          return true;
      }
      case 2:
      case R.id.menu_route_id:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 16);
          return true;
      }
      case 3:
      case R.id.menu_wpt_id:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 16);
          return true;
      }
      case 5:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 13);
          return true;
      }
      case 6:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 18);
          return true;
      }
      case 7:
      {
          showSettingsMenu();
          return true;
      }
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      {
    	  Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, SettingsTabFragmentActivity.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 114);
          return true;
      }
          case 14: // help uri
          case R.id.menu_help_id:{
        	  Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        	  Intent synoviaIntent=null;
        	  // German locales get the German help page; every other language gets the default
        	  // one.
        	  if (locale.getLanguage().equalsIgnoreCase("de")){
        		  synoviaIntent = new Intent(Intent.ACTION_VIEW,
        			Uri.parse("https://app-help.example/index_de.html"));
        	  }else{
        		  synoviaIntent = new Intent(Intent.ACTION_VIEW,
        			Uri.parse("https://app-help.example/index.html"));
        	  }
        	  
        	  startActivity(synoviaIntent);
        	  return true;
          }
          case 15:
          {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
          }
          case 20:
          case R.id.menu_displaysettings_id:
          case R.id.menu_mapsettings_id:
          case R.id.menu_smssettings_id:
          case R.id.menu_gpssettings_id:
          case R.id.menu_igcsettings_id:{
            Bundle bundle = new Bundle();
            bundle.putInt("set", item.getItemId());
            Intent intent = new Intent(SynoVia.this, SettingsTabFragmentActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 114);
            return true;
          }
          case 101:{
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.menu_visibility );
            CharSequence[] items = getResources().getTextArray( R.array.list_menu_visibility );

            boolean[] vis = new boolean[items.length];
            
            // vis is indexed 0 to 7 in the order of R.array.list_menu_visibility, so that array
            // needs at least eight entries in exactly this order, or this throws or shows the
            // wrong checks.
            vis[0] = AppSettings.isWptVisible(getAppContext());
            vis[1] = AppSettings.isWptGrpVisible(getAppContext());
            vis[2] = AppSettings.isTrackVisible(getAppContext());
            vis[3] = AppSettings.isRouteVisible(getAppContext());
            vis[4] = AppSettings.isAreaVisible(getAppContext());
            vis[5] = AppSettings.isAreaSingleVisible(getAppContext());
            vis[6] = AppSettings.isMapVisible(getAppContext());
            vis[7] = AppSettings.isAisVisible(getAppContext());
            
            builder.setMultiChoiceItems(items, vis, new OverlayPrefsListener(this));
            AlertDialog alert = builder.create();
            alert.show();
            return true;
          }
          case 16:
          case R.id.menu_brinotor_id:{
            initBrinotor();
            return true;
          }
          case R.id.menu_map_id: {
              Bundle bundle = new Bundle();
              bundle.putInt("set", item.getItemId());
              Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
              intent.putExtras(bundle);
              startActivityForResult(intent, 13);
              return true;
          }
          case R.id.menu_info_id:{
        	  startActivity(new Intent(this, AboutActivity.class));
        	  return true;
          }
    }
    return super.onOptionsItemSelected(item);
  }
  

  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // All icon updates are skipped until arrowIcon is set, since the other views are used without
    // null checks.
    if (arrowIcon!=null){
      if (recording2){
        arrowIcon.setImageResource(2131230903);
        arrowView.setVisibility(View.GONE);
      }else{
        arrowIcon.setImageResource(2131230884);
        arrowView.setVisibility(View.VISIBLE);
        // The arrow is hidden when lastHeight is 2, or when both lastHeight and currentLayer are
        // non-zero.
        if (lastHeight == 2 || (lastHeight != 0 && currentLayer != 0)){
          arrowView.setVisibility(View.GONE);
        }
      }
      
      // -1 marks no current route. Then the compass and bottom button are hidden altogether.
      if (RouteManager.currentRouteIndex!=-1L){
       if (routeActive){
         compassImage.setImageResource(2131230903);
       }else{
         compassImage.setImageResource(2131230884);
         bottomButton.setVisibility(View.GONE);
       }
      }else{
	    compassImage.setVisibility(View.GONE);
	    bottomButton.setVisibility(View.GONE);
	  }
      
      // This runs last and overrides the earlier VISIBLE: a current track in state 0, recording,
      // or lastHeight 2 always hides the arrow.
      if ((TrackManager.getCurrentTrack()!=null && TrackManager.getCurrentTrack().state==0) || recording2 || lastHeight == 2){
        arrowView.setVisibility(View.GONE);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
}
