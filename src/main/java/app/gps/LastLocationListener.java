/*
 * Copies the fused client's last known location into the owner's lastLocation. It allocates
 * lastLocation on first use and overwrites it in place afterwards; a null result leaves it
 * untouched.
 */
package app.gps;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

public class LastLocationListener implements OnSuccessListener {
    public final GooglePlayGps owner;

    @Override
    public void onSuccess(Object location) {
        if (location == null)
            return;

        if (owner.lastLocation == null)
            owner.lastLocation = new Location((Location)location);
        else
            owner.lastLocation.set((Location)location);
    }

    public LastLocationListener(GooglePlayGps owner) {
        this.owner = owner;
    }
}
