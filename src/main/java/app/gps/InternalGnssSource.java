/*
 * Feeds a shared GpsState from the platform location service in one of two modes chosen at start.
 * In fix-driven mode, location callbacks and GNSS status callbacks update the state. In NMEA mode,
 * raw sentences from the receiver are parsed into the state and platform location fixes are
 * dropped. start registers the listeners on a LocationManager obtained lazily from the service,
 * stop unregisters them, and setUpdateInterval re-requests updates. The listeners share usingNmea,
 * nmeaEnabled and fixType with these methods, and start must run before stop or setUpdateInterval,
 * which use locationManager without a null check.
 */
package app.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import app.files.Logger2;
import app.track.GpsState;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;

public class InternalGnssSource extends GpsProviderBase {

    /**
     * True in NMEA mode (set from useNMEA in start). It selects which callbacks drive the
     * state.
     */
    public boolean usingNmea = false;

    /**
     * Set once any NMEA sentence arrives and also persisted through GPSPrefs; start reloads it,
     * and when it is already true outside NMEA mode the NMEA listener is not registered.
     */
    public boolean nmeaEnabled = false;
    /**
     * Interval in milliseconds that start passes to requestLocationUpdates; setUpdateInterval does
     * not update it.
     */
    public long updateIntervalMs = 0;
    /**
     * Fix quality shared by the callbacks; the code shown only ever sets it to 0, and
     * onProviderDisabled copies it into fixState.
     */
    public int fixType = 0;
    /**
     * Created lazily from the service's LOCATION_SERVICE, either in start or in the NMEA listener.
     */
    public LocationManager locationManager = null;

    public InternalGnssSource(GPSService service, GpsState target) {
        super(service, target);
    }

    /**
     * Position updates go to GPSService only in fix-driven mode, while provider and status events
     * update the target state in both modes.
     */
    public final LocationListener locationListener = new LocationListener() {
        // Last satellite count read from status extras; it is kept between calls, so a status
        // event without extras reports the previous count as used satellites.
        public int satelliteCount = 0;

        @Override
        public void onLocationChanged(Location location) {
            // In NMEA mode positions come from parsed sentences, so platform fixes are dropped
            // here before the target is touched.
            if (usingNmea) return;
            if (target == null) return;
            // A null location is reported to the service as a lost fix rather than ignored.
            if (location != null) {
                ((GpsState) target).provider = location.getProvider();
                ((GPSService) service).onLocationUpdate(location);
            } else {
                ((GPSService) service).onLocationLost();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            ((GpsState) target).provider = provider;
            // Disabling the provider clears the fix and both satellite counts, so the state does
            // not keep showing the last fix.
            fixType = 0;
            ((GpsState) target).fixStatus = "no fix";
            ((GpsState) target).visibleSatellites = 0;
            ((GpsState) target).setUsedSatellites(0);
            ((GpsState) target).fixState = fixType;
        }

        @Override
        public void onProviderEnabled(String provider) {
            ((GpsState) target).provider = provider;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            ((GpsState) target).provider = provider;
            // The satellites extra is optional; a failed read keeps the old count.
            if(extras != null) {
                try {
                    satelliteCount = extras.getInt("satellites", 0);
                } catch (Exception ignore) {}
            }
            // Both unavailable states clear the fix and the visible count, while AVAILABLE leaves
            // them to the GNSS callbacks; every status still sets the used count below.
            switch(status) {
                case LocationProvider.OUT_OF_SERVICE: // 0
                    ((GpsState) target).fixStatus = "No Service";
                    fixType = 0;
                    ((GpsState) target).visibleSatellites = 0;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE: // 1
                    ((GpsState) target).fixStatus = "no fix";
                    fixType = 0;
                    ((GpsState) target).visibleSatellites = 0;
                    break;
                case LocationProvider.AVAILABLE: // 2
                    break;
            }
            ((GpsState) target).setUsedSatellites(satelliteCount);
        }
    };

    // NEW ONES for Android 7.0
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        // A status listing fewer than 4 satellites marks no fix before the state processes the
        // list; with 4 or more, the fix fields are left to onSatelliteStatus.
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onSatelliteStatusChanged (GnssStatus status) {
            // Every satellite report sets the activity's static recording flag.
            MainTabActivity.recording = true;

            if (status.getSatelliteCount() < 4) {
                fixType = 0;
                ((GpsState) target).fixState = 0;
                ((GpsState) target).fixStatus = "no fix";
            }
            ((GpsState)target).onSatelliteStatus(status);
        }

        // Engine start and engine stop both clear the counts and the fix; stop also calls reset on
        // the state.
        @Override
        public void onStarted() {
            ((GpsState)target).visibleSatellites = 0;
            ((GpsState) target).setUsedSatellites(0);
            ((GpsState) target).fixState = 0;
            ((GpsState) target).fixStatus = "no fix";
        }

        @Override
        public void onStopped () {
            ((GpsState)target).visibleSatellites = 0;
            ((GpsState) target).setUsedSatellites(0);
            ((GpsState) target).fixState = 0;
            ((GpsState) target).fixStatus = "no fix";
            ((GpsState)target).reset();
        }

    };

    /**
     * Registered and unregistered together with the status callback, but both bodies are empty.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final GnssMeasurementsEvent.Callback gnssMeasurementsCallback = new GnssMeasurementsEvent.Callback() {
        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.N)
    public final GnssNavigationMessage.Callback gnssNavigationCallback = new GnssNavigationMessage.Callback() {
        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
        }
    };

    /**
     * Not final because the listener sets this field to null once it has removed itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            // The first sentence received records in prefs that the device delivers onboard NMEA.
            if (!nmeaEnabled) {
                nmeaEnabled = true;
                GPSPrefs.setNmeaOnboard(((GPSService) service).getApplicationContext(), true);
            }
            // remove the listener if NMEA is not used and we got an NMEA sentence

            if (!usingNmea) {
                // Outside NMEA mode the listener only detects NMEA support, so after the first
                // sentence it unregisters itself and clears the field.
                if (locationManager == null) {
                    locationManager = (LocationManager) ((GPSService) service).getSystemService(Context.LOCATION_SERVICE);
                }
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListener = null;
                return;
            }
            try {
                // A parsed sentence updates the target directly, and the service is notified with
                // null instead of a Location.
                if (SentenceParser.parseNmea (message, (GpsState) target, false)) {
                    ((GPSService) service).onLocationUpdate(null);
                    ((GpsState) target).provider = "NMEA";
                }
            } catch (Exception ex) {
                // on a parse failure NMEA is switched off
                Logger2.logError("InternalGNSSContainer","NMEA listener: " + message + " " + ex);
                // One parse failure ends NMEA mode and clears the NMEA-only pref; the listener
                // stays registered, so the next sentence removes it and location callbacks are no
                // longer dropped.
                usingNmea = false;
                GPSPrefs.setNmeaOnlyUse(((GPSService) service).getApplicationContext(), false);

            }
        }
    };

    @Override
    @SuppressLint({"MissingPermission", "NewApi"})
    public boolean start(boolean useNMEA) {
        // Interval is fixed at 1000 ms with 0 m minimum distance. Use setUpdateInterval to change it.
        usingNmea = useNMEA;
        updateIntervalMs = 1000L;

        nmeaEnabled = GPSPrefs.isNmeaOnboard(((GPSService) service).getApplicationContext());
        if(locationManager == null) {
            locationManager = (LocationManager) ((GPSService) service).getSystemService(Context.LOCATION_SERVICE);
        }
        // Updates come from GPS_PROVIDER when it is enabled, otherwise from PASSIVE_PROVIDER; with
        // neither enabled, no location updates are requested but start still returns true.
        boolean gpsProviderAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean passiveProviderAvailable = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        // Status, measurement and navigation callbacks are registered only in fix-driven mode.
        if (!usingNmea) {
            locationManager.registerGnssMeasurementsCallback(gnssMeasurementsCallback);
            locationManager.registerGnssNavigationMessageCallback(gnssNavigationCallback);
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
            ((GpsState) target).provider = "GNSS";
        } else {
            ((GpsState) target).provider = "NMEA";
        }

        if (gpsProviderAvailable) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs, 0, locationListener);
        } else if (passiveProviderAvailable) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, updateIntervalMs, 0, locationListener);
        }
        ((GpsState) target).fixStatus = "no fix";
        fixType = 0;

        // The NMEA listener is added in NMEA mode, or as a probe while prefs do not yet record
        // NMEA support; for example, nmeaEnabled true with usingNmea false skips it.
        if (!nmeaEnabled || usingNmea) {
            locationManager.addNmeaListener(nmeaListener);
        }
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void stop() {
        // Unregisters everything start may have added, using the locationManager that start set.
        locationManager.removeUpdates(locationListener);
        locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback);
        locationManager.unregisterGnssNavigationMessageCallback(gnssNavigationCallback);
        locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        locationManager.removeNmeaListener(nmeaListener);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void setUpdateInterval(long updInterval, float updDistance) {
        // Always requests from GPS_PROVIDER with the given interval and minimum distance, on the
        // same listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updInterval, updDistance,
                locationListener);
    }

}
