/*
 * Location source built directly on the platform LocationManager GPS provider, using the legacy
 * GpsStatus listener, a broadcast receiver, and an NMEA listener registered by reflection below
 * Android N. start registers these depending on whether NMEA sentences are the chosen source; stop
 * removes each one and clears the fields so the next start rebuilds them. Locations, satellite
 * counts and fix status flow into the shared GpsState, and the GPSService is notified after
 * changes. A one-off countdown stores whether GPS is available, and a per-second timer clears the
 * fix when locations stop arriving.
 */
package app.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;

import app.files.Logger2;
import app.settings.EditorCompat;
import app.track.GpsState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class InternalGps extends GpsProviderBase {
    // Android GPS
    public LocationManager locationManager;
    public GpsLocationListener locationListener;
    public GpsStatusReceiver statusReceiver;
    public NmeaListener nmeaListener;
    public boolean usingNmea;
    /**
     * These counters are written by the status receiver, the location listener and the stale-fix
     * task, then copied into the GpsState. In this class fixQuality is only ever set to 0.
     */
    public int satellitesInView;
    public int satellitesInFix;
    public int fixQuality;
    public boolean nmeaEnabled = false;

    @Override
    @SuppressLint("MissingPermission")
    public boolean start(boolean useNmea) {

        // useNmea picks the source. False registers the GPS provider, the status listener and the
        // broadcast receiver; true only labels the provider NMEA and relies on the NMEA listener
        // below.
        usingNmea = useNmea;
        nmeaEnabled = GPSPrefs.isNmeaOnboard(((GPSService) service).getApplicationContext());
        if(locationListener == null)
            locationListener = new GpsLocationListener(new QuietHandler());

        if(!usingNmea) {
            if(statusReceiver == null)
                statusReceiver = new GpsStatusReceiver();

            if(nmeaListener == null)
                nmeaListener = new NmeaListener();

            // Time 0 and distance 0 ask for every update the GPS provider produces.
            // setUpdateInterval later replaces this request for the same listener.
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);

            try {
                getLocationManager().addGpsStatusListener(statusReceiver);
                // After the status listener is added, the NmeaListener created above is dropped,
                // so the block further down decides afresh whether one is needed.
                nmeaListener = null;
            } catch (Exception e) {
                Logger2.logError("InternalGPSContainer","gps: " + e.getMessage());
                // A failure to add the status listener makes start return false before the
                // receiver is registered or the fix state is reset.
                return false;
            }

            IntentFilter intentFilter = new IntentFilter("android.location.GPS_ENABLED_CHANGE");
            intentFilter.addAction("android.location.GPS_FIX_CHANGE");

            ((GPSService) service).registerReceiver(statusReceiver, intentFilter);
            ((GpsState) target).provider = "GPS";
        } else
            ((GpsState) target).provider = "NMEA";

        ((GpsState) target).fixStatus = "no fix";
        fixQuality = 0;

        // The NMEA listener is registered either as the location source or as a probe while this
        // device has not yet been seen to emit NMEA; its first sentence sets that flag.
        if(!nmeaEnabled || usingNmea) {
            if (nmeaListener == null)
                nmeaListener = new NmeaListener();

            try {
                // This uses the same listener as above, so it repeats the request rather than
                // adding a second subscription.
                getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                // addNmeaListener for the GpsStatus.NmeaListener type is looked up by reflection,
                // and only below Android N. From N on, no NMEA listener is added here, and any
                // reflection failure is only logged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    try {
                        Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                        method.invoke(getLocationManager(), nmeaListener);
                    } catch (Exception e) {
                        Logger2.logError("InternalGPSContainer", "Error " + e.getLocalizedMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public InternalGps(GPSService context, GpsState target) {
        super(context, target);
    }

    @Override
    public void stop() {
        // The stale timer belongs to the location listener and runs on its own thread, so it is
        // cancelled before the listener is dropped.
        if(locationListener != null && locationListener.staleTimer != null)
            locationListener.staleTimer.cancel();

        if(locationListener != null)
            getLocationManager().removeUpdates(locationListener);

        if(nmeaListener != null)
            unregisterNmea();

        if(statusReceiver != null)
            getLocationManager().removeGpsStatusListener(statusReceiver);

        if(statusReceiver != null)
            ((GPSService) service).unregisterReceiver(statusReceiver);

        // Clearing each field makes the next start create fresh listeners, and makes
        // getLocationManager fetch the service again.
        locationManager    = null;
        statusReceiver     = null;
        nmeaListener       = null;
        locationListener   = null;
        MainTabActivity.recording = false;
    }

    @Override
    public void setUpdateInterval(long interval, float minDist) {
        // Re-requesting with the existing listener replaces its interval and minimum distance.
        // Without fine location permission the call is skipped silently.
        if (ContextCompat.checkSelfPermission(SynoVia.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, minDist, locationListener);
    }

    /**
     * Calls removeNmeaListener for the GpsStatus.NmeaListener type by reflection. Each failure is
     * printed or logged, and none reaches the caller.
     */
    public void unregisterNmea() {
        try {
            Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
            method.invoke(getLocationManager(), nmeaListener);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger2.logError("InternalGPSContainer","Error " + e.getLocalizedMessage());
        }
    }

    /**
     * Fetches the system location service on first use and caches it; stop clears the cache.
     */
    public LocationManager getLocationManager() {
        if(locationManager == null) {
            locationManager = (LocationManager) ((GPSService) service).getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    public class NmeaListener implements GpsStatus.NmeaListener {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            // The first sentence stores that the device emits NMEA, so later starts that do not
            // use NMEA skip registering this listener.
            if(!nmeaEnabled) {
                nmeaEnabled = true;
                GPSPrefs.setNmeaOnboard(((GPSService) service).getApplicationContext(), true);
            }
            // When NMEA is not the source, the listener unregisters itself after that first
            // sentence.
            if (!usingNmea) {
                unregisterNmea();
                nmeaListener = null;
                return;
            }

            try {
                if (usingNmea && SentenceParser.parseNmea(nmea, ((GpsState) target), false)) {
                    ((GPSService) service).onLocationUpdate(null);
                    ((GpsState) target).provider = "NMEA";
                }
            } catch (Exception e) {
                Logger2.logError("InternalGPSContainer","NMEA listener: " + nmea + " " + e);
                // A sentence that throws while parsing disables NMEA as the source and stores that
                // choice. The next sentence then takes the branch above and unregisters.
                usingNmea = false;
                GPSPrefs.setNmeaOnlyUse(((GPSService) service).getApplicationContext(), false);
            }
        }
    }

    /**
     * A handler that ignores every message, so the messages sent by notifyListener are only queued
     * and have no other effect.
     */
    public static class QuietHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
        }
    }

    /**
     * Handles both legacy GPS status events and the GPS enabled and fix-change broadcasts
     * registered in start. Only the status events drive satellite counts and fix state.
     */
    public class GpsStatusReceiver extends BroadcastReceiver implements GpsStatus.Listener {

        public NoFixTimer noFixTimer = null;
        public GpsStatus gpsStatus;
        /**
         * Starts at 0 and is compared after each event, so the altitude offset is applied only
         * when fixState changes to 1.
         */
        public int lastFixState;

        public GpsStatusReceiver() {
            // A ten-second countdown runs only while no GPS availability value has been stored.
            // Any status event before it ends records GPS as present.
            if (GPSPrefs.getGpsIsAvailable(((GPSService) service).getApplicationContext()) == null) {
                noFixTimer = new NoFixTimer(10 * 1000, 1000); // 10 seconds * 1000 ms/sec
                noFixTimer.start();
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onGpsStatusChanged(int event) {

            // stop clears locationManager, so events arriving after stop are ignored.
            if(locationManager == null) {
                return;
            }

            // First Fix Timer
            if(noFixTimer != null) {
                noFixTimer.cancel();
                GPSPrefs.setGpsAvailable(((GPSService)service).getApplicationContext(), "gps");
            }

            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    ((GpsState)target).fixStatus = "searching";
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    satellitesInView = satellitesInFix = 0;
                    fixQuality = 0;
                    ((GpsState)target).fixStatus = "no fix";
                    break;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    GpsStatus s = locationManager.getGpsStatus(null);
                    s.getTimeToFirstFix();
                    s.getMaxSatellites();
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    MainTabActivity.recording = true;
                    try {
                        // Passing the previous GpsStatus lets the platform refill it instead of
                        // allocating a new one. If the call throws, the event is dropped without
                        // touching GpsState or notifying the service.
                        gpsStatus = locationManager.getGpsStatus(gpsStatus);
                    } catch (Exception e) {return;}
                    satellitesInFix = 0;
                    satellitesInView = 0;
                    ((GpsState)target).satelliteIds.clear();
                    // Every reported satellite counts as in view, and those used in the fix count
                    // as in fix, with their PRNs collected. Fewer than four used satellites clears
                    // the fix.
                    for(GpsSatellite satellite : gpsStatus.getSatellites()) {
                        if(satellite.usedInFix()) {
                            satellitesInFix++;
                            ((GpsState)target).satelliteIds.add(satellite.getPrn());
                        }
                        satellitesInView++;
                    }
                    if(satellitesInFix < 4) {
                        fixQuality = 0;
                        ((GpsState)target).fixStatus = "no fix";
                    }
                    // Update satellite information
                    GpsState gpsState = (GpsState) InternalGps.this.target;
                    gpsState.satellites = gpsStatus.getSatellites();  // store original object
                    gpsState.satellitesById.clear();

                    int num = 0;
                    Iterable<GpsSatellite> sats = gpsState.satellites;
                    // satelliteList only grows and is reused by position. With 3 stored entries
                    // and 5 satellites, entries 0-2 are overwritten and 2 are appended. With 5
                    // stored and 3 satellites, entries 3-4 keep stale values, while satellitesById
                    // is rebuilt and holds just the current 3.
                    for (GpsSatellite satellite : sats) {
                        if(num >= gpsState.satelliteList.size()) {
                            // newly found
                            GpsState.SatelliteInfo satelliteInfo = new GpsState.SatelliteInfo();
                            gpsState.satelliteList.add(satelliteInfo);
                        }
                        GpsState.SatelliteInfo satelliteInfo = gpsState.satelliteList.get(num);
                        satelliteInfo.satelliteId = satellite.getPrn();
                        satelliteInfo.elevation = (int)satellite.getElevation();
                        satelliteInfo.azimuth = (int)satellite.getAzimuth();
                        satelliteInfo.snr = (int)satellite.getSnr();
                        satelliteInfo.usedInFix = satellite.usedInFix();
                        gpsState.satellitesById.put(satelliteInfo.satelliteId, satelliteInfo);
                        num++;
                    }

                    break;
            }


            ((GpsState)target).visibleSatellites = satellitesInView;
            ((GpsState)target).setUsedSatellites(satellitesInFix);
            ((GpsState) target).fixState = fixQuality;

            // Counts and fix state are copied for every event type. A change of fixState to 1
            // loads the stored altitude correction into GpsState, and lastFixState then tracks the
            // new value, so this runs once per transition.
            if(lastFixState != ((GpsState) target).fixState) {
                if(((GpsState) target).fixState == 1) {
                    ((GpsState)target).setAltitudeOffset(GPSPrefs.getAltCorrection(((GPSService)service).getApplicationContext()));
                }
                lastFixState = ((GpsState) target).fixState;
            }
            // Inform Service about our changes in fix and satellite count
            ((GPSService)service).onLocationUpdate(null);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().containsKey("enabled");
        }

        public class NoFixTimer extends CountDownTimer {
            public NoFixTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // If nothing was stored within ten seconds, GPS is recorded as none and the
                // gpsmode preference is written as 0.
                if(GPSPrefs.getGpsIsAvailable(((GPSService) service).getApplicationContext()) == null) {
                    GPSPrefs.setGpsAvailable(((GPSService) service).getApplicationContext(), "none");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(((GPSService) service).getApplicationContext()).edit();
                    editor.putString("gpsmode", "0");
                    EditorCompat.applyEditor(editor);
                }
            }
        }
    }

    /**
     * Receives GPS provider locations and provider status, forwards locations to the service, and
     * owns the timer that clears a stale fix.
     */
    public class GpsLocationListener implements LocationListener {

        public Handler handler;
        public Timer       staleTimer = null;
        public long        lastFixTime = 0;

        public GpsLocationListener(Handler handler) {
            this.handler = handler;
        }

        public void notifyListener() {
            // Sends message code 1000 to the handler given at construction; the GpsState changes
            // are already made before this is called.
            handler.sendEmptyMessage(1000);
        }

        @Override
        public void onLocationChanged(Location location) {
            // With NMEA as the source these locations are ignored, and no stale timer is started.
            if(usingNmea) {
                return;
            }

            if(((GpsState)target) == null) {
                return;
            }

            if (location != null) {
                // lastFixTime is never reset to 0, so the stale timer is created once per
                // listener. It first runs 1 s after the first location and then every second.
                if(lastFixTime == 0) {
                    staleTimer = new Timer();
                    staleTimer.schedule(new StaleFixTask(), 1000, 1000);
                }
                lastFixTime = System.currentTimeMillis();
                ((GpsState)target).provider = location.getProvider();
                ((GPSService) service).onLocationUpdate(location);
            } else {
                ((GPSService) service).onLocationLost();
            }
        }

        // GPS provider has been disabled
        @Override
        public void onProviderDisabled(String provider) {
            ((GpsState)target).provider = provider;
            fixQuality = 0;
            ((GpsState)target).fixStatus = "no fix";
            ((GpsState)target).visibleSatellites = 0;
            ((GpsState)target).setUsedSatellites(0);
            ((GpsState)target).fixState = fixQuality;
            notifyListener();
        }

        // GPS provider has been enabled
        @Override
        public void onProviderEnabled(String provider) {
            ((GpsState)InternalGps.this.target).provider = provider;
            notifyListener();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if(extras != null) {
                try {
                    // The used-satellite count is read from the extras under satellites; a missing
                    // key gives 0.
                    satellitesInFix = extras.getInt("satellites", 0);
                } catch (Exception e) {
                }
            }
            // Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE clear the counts. Any other status
            // keeps the current view count and the extras count just read.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    ((GpsState)target).fixStatus = "No Service";
                    satellitesInView = fixQuality = 0;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    ((GpsState)target).fixStatus = "no fix";
                    satellitesInView = fixQuality = 0;
                    break;
            }
            ((GpsState)target).visibleSatellites = satellitesInView;
            ((GpsState)target).setUsedSatellites(satellitesInFix);

            if( usingNmea ) {
                ((GpsState)target).provider = "NMEA";
            } else {
                ((GpsState)target).provider = provider;
            }

            notifyListener();
        }

        // Resets the fix state when no location arrived for more than 3 seconds
        public class StaleFixTask extends TimerTask {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Example: with the last fix at 10000 ms, a run at 13500 ms gives 3500 > 3000, so
                // the fix and counts are cleared. The task keeps running on the Timer thread and
                // repeats this every second until a location arrives.
                if ((now - lastFixTime) > 3000) {   // last Fix > 3 seconds ago ?
                    fixQuality = 0;
                    ((GpsState)target).fixStatus = "no fix";
                    satellitesInFix = 0;
                    ((GpsState)target).setFixType(0);
                    ((GpsState)target).visibleSatellites = 0;
                    ((GpsState)target).setUsedSatellites(0);
                    ((GpsState)target).fixState = fixQuality;
                    notifyListener();
                }
            }
        }
    }
}
