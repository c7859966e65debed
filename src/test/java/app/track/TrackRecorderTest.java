package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/** Recording a track, with positions fed to TrackManager as the GPS service's logger feeds them. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final long T0 = 1_700_000_000_000L;

    @Before
    public void openDatabase() throws InterruptedException {
        startManagers(app);
    }

    /** Opens the database as the start does: TrackManager and RouteManager with their loaders finished. */
    static void startManagers(Application app) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackManager.activeTrack = null;
        TrackManager.recorder = null;
        TrackManager.lastSavedPoint = null;
        TrackManager.lastRoutedPoint = null;
        Handler handler = new Handler(Looper.getMainLooper());
        new TrackManager(app, handler);
        new RouteManager(app, handler);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("TrackManager-Thread") || thread.getName().equals("RouteManager-Thread"))
                thread.join();
    }

    /** A fix as GpsState keeps it, made into a track point as LoggerThread does. */
    static TrackPoint fix(double lat, double lon, double alt, long time) {
        ExtendedLocation location = new ExtendedLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(time);
        TrackPoint point = new TrackPoint();
        point.copyFromFix(location);
        return new TrackPoint(point);
    }

    @Test
    public void recordsPointsAndStatisticsIntoTheDatabase() {
        long id = TrackManager.createTrack(true);
        // 0.001 degrees of latitude is 111 m; a stop of a minute lies between two legs of 10 s.
        TrackManager.addPoint(app, id, fix(50.000, 8.0, 100, T0), null);
        TrackManager.addPoint(app, id, fix(50.001, 8.0, 130, T0 + 10_000), null);
        TrackManager.addPoint(app, id, fix(50.001, 8.0, 110, T0 + 70_000), null);
        TrackManager.addPoint(app, id, fix(50.002, 8.0, 110, T0 + 80_000), null);
        // Stopping ends the track as the stop of an automatic recording does.
        TrackManager.startTrack(app, id, null);

        Track stored = TrackManager.database.findTrack(id);
        TrackManager.database.loadTrackPoints(stored, 0, false);
        assertEquals(4, stored.points.size());
        assertEquals(4, stored.pointCount);
        assertEquals(222, stored.stats.distance, 1);
        assertEquals(30, stored.stats.ascent, 1e-6);
        assertEquals(20, stored.stats.descent, 1e-6);
        assertEquals(130, stored.stats.altitudeRange.speed, 1e-6);
        assertEquals(50_002_000, stored.stats.getMaxLatitude(), 1);
        // Total time from the first to the last point, and the time in motion.
        assertEquals(80_000, stored.stats.duration);
        assertEquals(20_000, stored.stats.movingDuration);
        assertEquals(222 / 80.0, stored.stats.getAverageSpeed(), 0.05);
        assertEquals(222 / 20.0, stored.stats.getMovingAverageSpeed(), 0.05);
        try (Cursor row = TrackManager.database.queryTracks("_id=" + id)) {
            assertTrue(row.moveToFirst());
            assertEquals(222 / 80.0, row.getDouble(row.getColumnIndexOrThrow("avgspeed")), 0.05);
        }
        // A fix set from a stored point and then reset leaves the point's tags.
        stored.points.get(0).tags = new HashSet<>(Collections.singleton("photo.jpg"));
        ExtendedLocation reused = new ExtendedLocation("gps");
        reused.setFromPoint(stored.points.get(0));
        reused.reset();
        assertEquals(1, stored.points.get(0).tags.size());
    }
}
