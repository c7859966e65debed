/*
 * Runs as an unbound service that forwards GPS fixes and compass headings into native code.
 * onCreate builds a location listener and calls startUsingGPS. That method registers the service
 * as listener of an NMSCompass and requests GPS updates every 1000 ms with no distance filter,
 * also pushing the last known fix at once. Each fix that has an accuracy value goes to
 * injectLocation, and each reported azimuth goes to injectCompass. onDestroy and stopUsingGPS both
 * remove location updates and unregister the compass.
 */
package com.brinotor.android.nms.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class NMSLocationProvider extends Service implements NMSCompass.CompassInterface {

    private static final String                TAG                               = NMSLocationProvider.class.getSimpleName();
    /**
     * Zero metres means a fix is delivered regardless of movement, limited only by the 1000 ms
     * minimum interval.
     */
    private static final long                  MIN_DISTANCE_CHANGE_FOR_UPDATES   = 0;
    private static final long                  MIN_TIME_BW_UPDATES               = 1000;
    public boolean isGPSStared = false;
    private NMSCompass mCompass;
    private LocationListener mListener;
    private LocationManager mLocationManager;

    /**
     * Fixes without an accuracy value are dropped; speed, altitude and bearing are passed on as
     * reported.
     */
    private void handleUpdateLocation(Location location) {
        if (location.hasAccuracy()) {
            injectLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                           location.getSpeed(), location.getAltitude(), location.getBearing());
        }
    }


    private native void injectCompass(float azimuth);

    private native void injectLocation(double latidutde, double lontitude, float accuracy, float speed, double altitude, double bearing);

    /**
     * Only the new angle is forwarded; it was already negated by NMSCompass.
     */
    @Override
    public void onAzimuthChanged(float oldAngle, float currentAngle) {
        injectCompass(currentAngle);
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        mListener = new LocationListener();
        mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        startUsingGPS();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        if (mCompass != null) {
            mCompass.unregisterListener();
        }
    }

    /**
     * A missing location permission raises SecurityException and an absent GPS provider raises
     * IllegalArgumentException; either is logged, and then neither updates nor the last known fix
     * reach native code.
     */
    public void register() {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                    MIN_TIME_BW_UPDATES,
                                                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                                    mListener);

            Log.d(TAG, "GPS_PROVIDER GPS Enabled");
            if (mLocationManager != null) {
                Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    handleUpdateLocation(location);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "network provider does not exist, " + e.getMessage());
        }
    }

    /**
     * The compass is created once per service instance and reused on later calls, which register
     * it again and reset its angle.
     */
    public void startUsingGPS() {
        isGPSStared = true;
        if (mCompass == null) {
            mCompass = new NMSCompass((SensorManager) JNIHelper.getContext().getSystemService(Context.SENSOR_SERVICE));
        }
        mCompass.registListener(this);
        register();
    }

    /**
     * Requires startUsingGPS to have run first, because mCompass is dereferenced without a null
     * check.
     */
    public void stopUsingGPS() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        mCompass.unregisterListener();
        isGPSStared = false;
    }

    /**
     * The private constructor means only this service creates instances; only new fixes are
     * forwarded, and provider status callbacks do nothing.
     */
    public class LocationListener implements android.location.LocationListener {

        private LocationListener() { }

        @Override
        public void onLocationChanged(Location location) { handleUpdateLocation(location); }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }
}
