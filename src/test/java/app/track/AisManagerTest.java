/*
 * Checks AisManager.CriticalCPA on an own ship heading north at 10 knots against two targets half
 * a nautical mile ahead. The head-on target gets a CPA of zero and a TCPA of 1.5, and it starts
 * the AIS alarm service. The target drawing away gets the values 100 and -100 and starts no
 * service. A GPS service is put into SynoVia.gpsService during the test and cleared after it.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dortetia.synovia.AisAlarmService;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;
import track.AisTarget;

/** CPA and TCPA of an AIS target against the own ship, as processMessage checks each position report. */
@RunWith(RobolectricTestRunner.class)
public class AisManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the position both in the plain fields and in the target's location, so the two agree.
     * Course is in degrees and speed in knots.
     */
    private static AisTarget target(double lat, double lon, double course, double knots) {
        AisTarget target = new AisTarget();
        target.mmsi = "211234567";
        target.latitude = lat;
        target.longitude = lon;
        target.location.setLatitude(lat);
        target.location.setLongitude(lon);
        target.course = course;
        target.speed = knots;
        return target;
    }

    @After
    public void releaseService() {
        // SynoVia.gpsService is static, so it is cleared here to keep the next test from
        // inheriting this service.
        SynoVia.gpsService = null;
    }

    @Test
    public void alarmsForATargetOnCollisionCourseOnly() {
        SynoVia.gpsService = Robolectric.buildService(GPSService.class).get();
        // A limit of 1 lies above the head-on target's CPA of 0, so that target has to raise the
        // alarm.
        AisManager.cpaLimit = 1;
        // Own ship northbound at 10 kn; a target half a mile ahead, southbound at 10 kn.
        ExtendedLocation own = new ExtendedLocation("gps");
        own.setLatitude(54);
        own.setLongitude(10);
        own.setBearing(0);
        // Location speed is in metres per second: 10 knots × 0.51444 m/s per knot.
        own.setSpeed(10 * 0.51444f);
        AisTarget headOn = target(54 + 0.5 / 60, 10, 180, 10);
        headOn.closestRange = 0.5;
        AisManager.CriticalCPA(headOn, own);
        // The closing speed is 10 + 10 = 20 knots over 0.5 nm, so 0.5 / 20 h = 0.025 h = 1.5
        // minutes until the two meet.
        assertEquals(1.5, headOn.tcpa, 0.01);
        assertEquals(0, headOn.cpa, 0.01);
        assertEquals(AisAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The same target northbound and faster draws away: no CPA ahead, no alarm.
        AisTarget opening = target(54 + 0.5 / 60, 10, 0, 15);
        opening.closestRange = 0.5;
        AisManager.CriticalCPA(opening, own);
        assertEquals(100, opening.cpa, 0);
        assertEquals(-100, opening.tcpa, 0);
        // The head-on alarm was already taken from the queue above, so any service found here
        // would have been started by the opening target.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
