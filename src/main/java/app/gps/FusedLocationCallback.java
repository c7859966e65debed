/*
 * Receives fused-provider results for a GooglePlayGps owner and forwards each location to the
 * owner's GPSService, unless the owner has switched to NMEA sentences as its source. Each
 * forwarded location also becomes the owner's lastLocation and sets the provider name in the
 * shared GpsState.
 */
package app.gps;

import android.content.Context;
import android.location.Location;
import android.os.PowerManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

import app.track.GpsState;

public class FusedLocationCallback extends LocationCallback {

    public final GooglePlayGps owner;

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null)
            return;

        // Locations in a batch are handled in order, so lastLocation ends up as the batch's final
        // entry. While usingNmea is true the whole batch is dropped, even though fused updates
        // keep arriving.
        for (Location location : locationResult.getLocations()) {
            if(!owner.usingNmea) {
                // NMEA is not in use yet - the fused provider data can be processed.
                owner.lastLocation = location;
                ((GpsState) owner.target).provider = location.getProvider();
                ((GPSService) owner.service).onLocationUpdate(location);
            }
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        PowerManager powerManager = (PowerManager) owner.gpsService.getSystemService(Context.POWER_SERVICE);
            if(!locationAvailability.isLocationAvailable()) {
                if(SynoVia.trackRecording) {
            }
        }
    }

    public FusedLocationCallback(GooglePlayGps owner) {
        this.owner = owner;
    }
}
