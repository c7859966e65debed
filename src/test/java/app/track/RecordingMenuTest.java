package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.settings.AppSettings;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.gps.GPSServiceTest;
import de.dortetia.synovia.sailtimer.R;

/** Recording started and stopped from the main screen's menu, with the GPS service's positions logged. */
@RunWith(RobolectricTestRunner.class)
public class RecordingMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Track stored(long id) {
        Track track = TrackManager.database.findTrack(id);
        TrackManager.database.loadTrackPoints(track, 0, false);
        return track;
    }

    /** A fix of the GPS service, and the recorded track's points once the logger has stored it. */
    private static Track logged(long id) throws InterruptedException {
        Location location = new Location("gps");
        location.setLatitude(50.1);
        location.setLongitude(8.6);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix counts once the receiver has warmed up (five reports).
        for (int i = 0; i < 6; i++)
            SynoVia.gpsService.onLocationUpdate(location);
        for (int i = 0; i < 100 && stored(id).points.isEmpty(); i++)
            Thread.sleep(50);
        return stored(id);
    }

    @Test
    public void newTrackFromTheMenuRecordsThePositions() throws Exception {
        SynoVia main = (SynoVia) LaunchApp.launch();
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_newtrackstart));
        long id = TrackManager.getCurrentTrack().id;
        assertTrue(AppSettings.isRunTrack(app));
        assertTrue(SynoVia.gpsService.isRecording());
        // While recording, the track colour command offers "none" and the colours of the shipped osm.txt.
        assertEquals(6, SynoVia.navigationState.colorEntries.size());
        // Turning the screen saves and restores the activity's state: recording goes on.
        Bundle state = new Bundle();
        main.onSaveInstanceState(state);
        main.onRestoreInstanceState(state);
        assertTrue(AppSettings.isRunTrack(app));

        logged(id);
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_trackstart));
        assertFalse(AppSettings.isRunTrack(app));
        assertFalse(SynoVia.gpsService.isRecording());
        assertEquals(50.1, stored(id).points.get(0).latitude, 1e-6);
    }

    /** Auto-start with the app, which records the positions, and a new track when recording resumes after a pause longer than "trackreset" minutes. */
    @Test
    public void startsWithTheAppAndSplitsAfterALongPause() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("runtrackonstart", true).putString("trackreset", "60").commit();
        // A new process: no service bound and no fix yet.
        SynoVia.gpsService = null;
        GPSService.sensorData = new GpsState();
        SynoVia main = (SynoVia) LaunchApp.launch();
        assertTrue(SynoVia.trackRecording);
        long first = TrackManager.getCurrentTrack().id;
        // The service records the positions into the auto-started track.
        assertEquals(50.1, logged(first).points.get(0).latitude, 1e-6);
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_trackstart));

        // The last point 30 minutes ago: recording goes on in the same track.
        long now = System.currentTimeMillis();
        TrackManager.getCurrentTrack().addPoint(TrackRecorderTest.fix(50, 8, 0, now - 30 * 60_000));
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_trackstart));
        assertEquals(first, TrackManager.getCurrentTrack().id);
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_trackstart));

        // Two hours ago: a new track.
        ArrayList<TrackPoint> points = TrackManager.getCurrentTrack().points;
        points.get(points.size() - 1).timestamp = now - 120 * 60_000;
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_trackstart));
        assertNotEquals(first, TrackManager.getCurrentTrack().id);
        assertTrue(SynoVia.trackRecording);
    }

    /**
     * Recording from the start through the internal GPS, climbing from 300 to 350 m: the track read
     * back from the database has the altitudes of the fixes it stored, geoid-corrected and averaged
     * as the stored settings say ("altcorrect", "filteruse", on by default).
     */
    @Test
    public void recordsTheAltitudesFromTheStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastlatd", "50.1").putString("lastlond", "8.6")
                .putString("logmode", "seconds").putString("logsecond", "1").commit();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A new process: no service bound, no fix and no placeholder yet.
        SynoVia.gpsService = null;
        GPSService.sensorData = new GpsState();
        MainTabActivity.locationHelper = null;
        SynoVia main = (SynoVia) LaunchApp.launch();
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_newtrackstart));
        long id = TrackManager.getCurrentTrack().id;
        GpsState gps = GPSService.sensorData;
        double geoid = GPSServiceTest.waitFor(() -> gps.altitudeOffset != 0 ? gps.altitudeOffset : null);
        Map<Long, Double> altitudes = new HashMap<>();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(50.1 + 0.0001 * i);
            fix.setLongitude(8.6);
            fix.setAccuracy(5);
            fix.setAltitude(300 + 10 * i);
            fix.setTime(time + 5000 * i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            altitudes.put(fix.getTime(), gps.getAltitude());
            // The logger stores the current fix once a second.
            Thread.sleep(1100);
        }
        for (int i = 0; i < 100 && stored(id).points.isEmpty(); i++)
            Thread.sleep(50);
        // Recording ends, and its logger with it.
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_trackstart));
        ArrayList<TrackPoint> points = stored(id).points;
        assertFalse(points.isEmpty());
        for (TrackPoint point : points)
            assertEquals(altitudes.get(point.timestamp), point.altitude, 1e-3);
        // The altitude is taken from the fourth fix on (330 m): the last is the average of 330, 340 and 350 m.
        assertEquals(340 - geoid, altitudes.get(time + 25000), 1e-6);
    }
}
