package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.files.StoragePaths;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.display.MainTabActivity;

/** The polar file chosen in the settings gives the tacking angle, and the laylines to a mark upwind. */
@RunWith(RobolectricTestRunner.class)
public class LaylineCalculatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tacksToAMarkUpwindAtThePolarsBestAngle() throws Exception {
        new File(StoragePaths.polarDir).mkdirs();
        try (FileWriter out = new FileWriter(StoragePaths.polarDir + "boat.pol")) {
            out.write("TWA\t6\t10\n0\t0\t0\n30\t1.5\t2\n45\t4.0\t5.5\n90\t5.0\t7.0\n150\t4.0\t6.0\n180\t3.0\t4.5\n");
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usepolardata", true)
                .putString("polarfile", "boat.pol").putFloat("boatbestjibeangle", 160f).commit();
        MainTabActivity.locationHelper = new GpsState();
        new LaylineCalculator(app, null);
        waitForPolar();
        assertEquals(45, LaylineCalculator.getUpwindAngle(10), 0);
        assertEquals(154, LaylineCalculator.getDownwindAngle(10), 0);

        // Wind from the north (tilt) at 10 m/s (distance); the mark lies one nautical mile north.
        TrackPoint boat = new TrackPoint();
        boat.latitude = 50;
        boat.longitude = 8;
        boat.tilt = 0;
        boat.distance = 10;
        TrackPoint mark = new TrackPoint();
        mark.latitude = 50 + 1 / 60.0;
        mark.longitude = 8;
        double[] legs = new double[2];
        TrackPoint tack = LaylineCalculator.findLaylinePoint(boat, mark, LaylineCalculator.getUpwindAngle(10), legs);
        assertNotNull(tack);
        // Two legs at 45 degrees to the wind, each 1852 / sqrt(2) long, turning north-west of the start.
        assertEquals(1309.5, legs[0], 5);
        assertEquals(1309.5, legs[1], 5);
        assertEquals(50 + 1 / 120.0, tack.latitude, 1e-4);
        assertEquals(8 - 926 / (111_320 * Math.cos(Math.toRadians(50))), tack.longitude, 1e-4);
    }

    /** The start copies the shipped default.csv into the polar folder, where the polar is read unless another is chosen; a missing file gives the generated table. */
    @Test
    public void defaultPolarComesWithTheAppAndAMissingOneIsGenerated() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usepolardata", true).commit();
        LaunchApp.launch();
        waitForPolar();
        assertEquals(6.6, LaylineCalculator.routeWindTable.speedAt(10, 90), 1e-9);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("polarfile", "gone.csv").commit();
        new LaylineCalculator(app, null);
        waitForPolar();
        assertEquals(6.75, LaylineCalculator.routeWindTable.speedAt(10, 90), 1e-9);
    }

    /** The current is the ground velocity less the water velocity: north at 5 over ground, east at 5 through the water, sets to the north-west. */
    @Test
    public void currentSetsFromWaterTrackToGroundTrack() {
        GpsState state = new GpsState();
        state.speed = 5;
        state.bearing = 0;
        state.verticalSpeed = 90;
        state.height = 5;
        LaylineCalculator.updateCurrent(state);
        assertEquals(315, state.northComponent, 1);
        assertEquals(5 * Math.sqrt(2), state.eastComponent, 0.01);
    }

    private static void waitForPolar() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("RouteWindManager-Thread"))
                thread.join();
    }
}
