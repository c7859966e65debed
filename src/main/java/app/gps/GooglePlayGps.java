/*
 * Location source built on the Google Play fused provider, plus the platform GNSS status callback
 * and NMEA listener on Android N and later. start reads the stored NMEA flag, builds the request
 * and callback, and asks for fused updates and the last known location when fine location
 * permission is granted; stop undoes these. Locations reach the GPSService either through
 * FusedLocationCallback or, when usingNmea is set, through parsed NMEA sentences, while satellite
 * counts and fix status go into the shared GpsState.
 */
package app.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;

import app.files.Logger2;
import app.track.GpsState;

public class GooglePlayGps extends GpsProviderBase {

    public LocationManager locationManager;
    public long minTime;
    public float minDistance;
    /**
     * When true, NMEA sentences are the location source and fused results are ignored. It is
     * cleared for the rest of the session if a sentence fails to parse.
     */
    public boolean usingNmea;
    /**
     * Mirrors the stored flag saying this device has emitted NMEA before. Once it is set, start
     * skips the NMEA listener unless NMEA is the chosen source.
     */
    public boolean nmeaEnabled = false;
    public FusedLocationProviderClient fusedClient;
    public LocationRequest locationRequest;
    public LocationCallback locationCallback;
    public Location lastLocation;

    @Override
    public void stop() {
        // Requires start to have run first, because locationManager and fusedClient are only
        // assigned there. The null check covers the case where the NMEA listener has already
        // removed itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
            }
        }
        fusedClient.removeLocationUpdates(locationCallback).addOnCompleteListener(new RemoveUpdatesListener(this));
        MainTabActivity.recording = false;
    }

    @Override
    public boolean start(boolean useNmea) {
        locationManager = (LocationManager) ((GPSService)service).getSystemService(Context.LOCATION_SERVICE);
        usingNmea = useNmea;
        nmeaEnabled = GPSPrefs.isNmeaOnboard(((GPSService) service).getApplicationContext());
        // Defaults to one update per second with no minimum distance; setUpdateInterval can change
        // both later.
        minTime = 1000;
        minDistance = 0;
        ((GpsState) target).fixStatus = "no fix";

        if (!usingNmea) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContextCompat.checkSelfPermission(this.gpsService, Manifest.permission.ACCESS_FINE_LOCATION);
                locationManager.registerGnssStatusCallback(gnssCallback);
            }
        }
        synchronized (this) {
            // Initialize Google Play Services
            locationCallback = new FusedLocationCallback(this);
            fusedClient = LocationServices.getFusedLocationProviderClient(this.gpsService);
            // createLocationRequest must run before requestUpdates, which hands locationRequest
            // and locationCallback to the fused client.
            createLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
            if (ContextCompat.checkSelfPermission(SynoVia.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestUpdates();
                fusedClient.getLastLocation().addOnSuccessListener(new LastLocationListener(this));
            }
        }
        // The listener is added either to read sentences as the source or, when NMEA support has
        // not been seen yet, as a probe whose first sentence sets the flag and then removes the
        // listener.
        if ((!nmeaEnabled || usingNmea) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContextCompat.checkSelfPermission(this.gpsService, Manifest.permission.ACCESS_FINE_LOCATION);
            locationManager.addNmeaListener(nmeaListener);
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            MainTabActivity.recording = true;
            // getSatelliteCount counts every satellite in the status, whether used in the fix or
            // not. Fewer than four clears the fix; otherwise fixState and fixStatus are not
            // touched here.
            if(status.getSatelliteCount() < 4) {
                ((GpsState)target).fixState = 0;
                ((GpsState)target).fixStatus = "no fix";
            }
            ((GpsState)target).onSatelliteStatus(status);
        }

        @Override
        public void onStarted() {
            ((GpsState)target).visibleSatellites = 0;
            ((GpsState)target).setUsedSatellites(0);
            ((GpsState)target).fixState = 0;
            ((GpsState)target).fixStatus = "no fix";
        }

        @Override
        public void onStopped() {
            ((GpsState)target).visibleSatellites = 0;
            ((GpsState)target).setUsedSatellites(0);
            ((GpsState)target).fixState = 0;
            ((GpsState)target).fixStatus = "no fix";
            ((GpsState)target).reset();
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.N)
    public OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onNmeaMessage(String nmea, long timestamp) {

            // The first sentence ever received stores that this device emits NMEA.
            if (!nmeaEnabled) {
                nmeaEnabled = true;
                GPSPrefs.setNmeaOnboard(((GPSService) service).getApplicationContext(), true);
            }
            // When fused data is the source, the listener removes itself, so the probe costs a
            // single sentence.
            if (!usingNmea) {
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListener = null;
                return;
            }

            // parseNmea writes into the GpsState directly. On a true result the service is
            // notified with a null Location, and the provider is then labelled NMEA.
            try {
                if (SentenceParser.parseNmea(nmea, ((GpsState) target), false)) {
                    ((GPSService)service).onLocationUpdate(null);
                    ((GpsState) target).provider = "NMEA";
                }
            } catch (Exception e) {
                Logger2.logError("InternalGPSGooglePlay","NMEA listener: " + nmea + " " + e);
                // A parse failure switches back to fused data and stores that choice. The next
                // sentence then takes the branch above and unregisters the listener.
                usingNmea = false;
                GPSPrefs.setNmeaOnlyUse(((GPSService) service).getApplicationContext(), false);
            }
        }
    };

    public GooglePlayGps(GPSService context, GpsState target) {
        super(context, target);
        this.gpsService = context;
    }

    /**
     * Same object as service, kept with its concrete type for context and system-service calls.
     */
    public GPSService gpsService;

    @Override
    public void setUpdateInterval(long interval, float minDist) {
        minTime = interval;
        minDistance = minDist;
        // Rebuilding the request and requesting again with the same callback replaces the interval
        // of the running fused subscription.
        createLocationRequest();
        requestUpdates();
    }

    public void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(minTime);
        // The fastest interval is half the normal one, e.g. 1000 ms gives 500 ms. The smallest
        // displacement is in metres.
        locationRequest.setFastestInterval(minTime / 2);
        locationRequest.setSmallestDisplacement(minDistance);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void requestUpdates() {
        // Without fine location permission nothing is requested and no error is reported.
        if (ContextCompat.checkSelfPermission(SynoVia.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

}
