/*
 * Computes the magnetic declination at the vessel's position on its own thread and stores it in
 * the shared GpsState; run reads latitude, longitude and gpsAltitude once, so they must be set
 * before the thread starts.
 */
package app.track;

import android.hardware.GeomagneticField;

public class DeclinationThread extends Thread {
    public final GpsState vessel;

    public DeclinationThread(GpsState vessel, String threadName) {
        super(threadName);
        this.vessel = vessel;
    }

    @Override
    public void run() {
        vessel.magneticDeclination = 0.01;

        final GeomagneticField declinationModel = new GeomagneticField(
                (float) vessel.latitude,
                (float) vessel.longitude,
                (float) vessel.gpsAltitude,
                System.currentTimeMillis());

        // GeomagneticField reports declination in degrees, positive east of true north.
        vessel.magneticDeclination = declinationModel.getDeclination();

    }
}
