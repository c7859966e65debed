package app.gps;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.dock.DockView;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.gps.GPSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The replay of a log file, chosen in the picker that SynoVia opens under request 104. */
@RunWith(RobolectricTestRunner.class)
public class NmeaFileReaderTest {

    /**
     * From the start: the log is replayed into GpsState, the map centre and the dock's position
     * follow it, and lines added to it later are read on (here gpsd JSON).
     */
    @Test
    public void pickedLogIsReplayedAndFollowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "trip.nmea");
        Files.write(log.toPath(), "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\n".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "6").putString("nonedockmode", "2").commit();
        SynoVia activity = (SynoVia) LaunchApp.launch();
        activity.onActivityResult(104, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", log.getPath()));
        // the sentence read, no longer the saved position
        waitFor(() -> Math.abs(MapFragmentBase.getMapCenterLocation().getLatitude() - 48.1173) < 1e-4 ? true : null);
        assertEquals(11.5167, MapFragmentBase.getMapCenterLocation().getLongitude(), 1e-4);
        assertTrue(SynoVia.gpsService.fileReader.running);
        DockFragment.showDock();
        assertEquals("48.117300 N\n11.516667 E", DockView.positionText.getText().toString());

        Thread.sleep(1200); // the reader is at the end of the file
        try (FileWriter more = new FileWriter(log, true)) {
            more.write("{\"class\":\"TPV\",\"mode\":3,\"lat\":54.3,\"lon\":10.1,\"alt\":12.0,\"speed\":2.5,\"track\":90,\"time\":\"2024-05-01T10:00:00\"}\n");
        }
        waitFor(() -> Math.abs(MapFragmentBase.getMapCenterLocation().getLongitude() - 10.1) < 1e-6 ? true : null);
        assertEquals(54.3, GPSService.sensorData.latitude, 1e-9);
        assertEquals(1, GPSService.sensorData.fixState);
        SynoVia.gpsService.onDestroy();
        SynoVia.gpsService = null;
        GPSService.uiHandler = null;
    }

    /** A log that can't be read: the service asks the activity for another one (1004). */
    @Test
    public void missingLogAsksForAnother() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "6").commit();
        List<Integer> messages = new ArrayList<>();
        GPSService.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        service.logFile = new File(app.getFilesDir(), "gone.nmea").getPath();
        service.restartForGpsMode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1004, 1004), messages);
        GPSService.uiHandler = null;
    }
}
