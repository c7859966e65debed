package de.dortetia.synovia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationResult;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.gps.BluetoothGpsLink;
import app.gps.GooglePlayGps;
import app.gps.InternalGnssSource;
import app.track.GeoidOffsetLoader;
import app.track.GpsState;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.plugin.gps.IPluginCommandHandler;
import de.dortetia.synovia.plugin.gps.ISensorOp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GPSService started as SynoVia starts it, with the source that "gpsmode" picks. */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void activityBound() {
        GPSService.sensorData = new GpsState();
        GPSService.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private GPSService start(String mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", mode).commit();
        return Robolectric.buildService(GPSService.class).create().get();
    }

    /** The device's NMEA sentences give the position and fix, and the activity hears of it. */
    @Test
    public void internalGpsNmeaReachesTheActivity() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSService service = start("2");
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1173, GPSService.sensorData.latitude, 1e-4);
        assertEquals(11.5167, GPSService.sensorData.longitude, 1e-4);
        assertEquals(1, GPSService.sensorData.fixState);
        assertTrue(messages.contains(1000));
        // A multi-GNSS receiver's GGA (talker GN) with a GPS fix is a fix as well.
        GPSService.sensorData.fixState = 0;
        shadowOf(locationManager).simulateNmeaMessage("$GNGGA,123520,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*53", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GPSService.sensorData.fixState);
        service.onDestroy();
    }

    /**
     * Without Play services (SynoVia.gpsReady false, as here) mode 1 falls back to the
     * device's GPS fixes; with them, the fused provider's results reach GpsState.
     */
    @Test
    public void fusedLocationAndItsFallback() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SynoVia.gpsReady = false;
        GPSService service = start("1");
        assertTrue(service.provider instanceof InternalGnssSource);
        shadowOf(locationManager).simulateLocation(location(52.5, 13.4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5, GPSService.sensorData.latitude, 1e-9);
        assertTrue(messages.contains(1000));
        service.onDestroy();

        SynoVia.gpsReady = true;
        service = start("1");
        GooglePlayGps fused = (GooglePlayGps) service.provider;
        fused.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location(47.1, 8.2))));
        assertEquals(47.1, GPSService.sensorData.latitude, 1e-9);
        assertEquals(8.2, GPSService.sensorData.longitude, 1e-9);
        SynoVia.gpsReady = false;
    }

    /**
     * Mode 3 connects the chosen Bluetooth GPS once the activity is bound, asks it for
     * all sentences ($PMTK314) and reads its NMEA into GpsState.
     */
    @Test
    public void bluetoothGpsIsReadOnceConnected() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsbtdevice", "00:11:22:33:44:55").commit();
        GPSService service = start("3");
        BluetoothGpsLink.ConnectedThread link = waitFor(() -> BluetoothGpsLink.connectedThread);
        byte[] request = new byte[16];
        new DataInputStream(shadowOf(link.socket).getOutputStreamSink()).readFully(request);
        assertEquals("$PMTK314,-1*04\r\n", new String(request, StandardCharsets.US_ASCII));
        shadowOf(link.socket).getInputStreamFeeder().write(
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> Math.abs(GPSService.sensorData.latitude - 48.1173) < 1e-4 ? true : null); // the sentence read, no longer the saved position
        assertEquals(48.1173, GPSService.sensorData.latitude, 1e-4);
        assertEquals(22.4, GPSService.sensorData.speed, 1e-9);
        service.onDestroy();
    }

    /**
     * A GPS plugin app, found by the main screen among the PICK_PLUGIN apps, is bound by
     * the service; its sentences, sent through the callback that the service hands it, reach GpsState.
     */
    @Test
    public void gpsPluginSentencesReachGpsState() throws Exception {
        ComponentName pick = new ComponentName("com.example.gpsplugin", "com.example.gpsplugin.Settings");
        IntentFilter filter = new IntentFilter("synovia.intent.action.PICK_PLUGIN");
        filter.addCategory(GPSService.GPS_PLUGIN);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pick);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pick, filter);
        IBinder[] callback = new IBinder[1];
        // The plugin app's side of ISensorOp: sensor type 1, in use, and it keeps the callback.
        Binder plugin = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(ISensorOp.DESCRIPTOR);
                reply.writeNoException();
                if (code == IBinder.FIRST_CALL_TRANSACTION + 3)
                    callback[0] = data.readStrongBinder();
                else
                    reply.writeInt(1);
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.example.gpsplugin", "com.example.gpsplugin.PluginService"), plugin);
        Robolectric.buildActivity(SynoVia.class).get().loadPlugins();
        GPSService service = start("0");
        waitFor(() -> callback[0]);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(IPluginCommandHandler.DESCRIPTOR);
        data.writeInt(1);
        data.writeInt(0);
        data.writeString("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        callback[0].transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0);
        waitFor(() -> GPSService.sensorData.longitude != 0 ? true : null);
        assertEquals(48.1173, GPSService.sensorData.latitude, 1e-4);
        assertTrue(messages.contains(1000));
        service.onDestroy();
    }

    /**
     * The activity binds the service; recording puts it in the foreground with its
     * notification, and a change of "gpsmode" in the settings restarts it on the new source.
     */
    @Test
    public void boundServiceFollowsRecordingAndTheSettings() {
        GPSService service = ((GPSService.LocalBinder) start("0").onBind(new Intent())).getService();
        assertNull(service.provider);
        service.setLoggingEnabled(true);
        assertEquals("Recording track", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "2").commit();
        assertTrue(service.provider instanceof InternalGnssSource);
        service.setLoggingEnabled(false);
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onDestroy();
    }

    /**
     * A GGA sentence without the geoid separation has the geoid height looked up in the
     * grid of wgs84.bin (a stand-in: 50 m x sin(latitude) x cos(longitude), see README) and
     * interpolated between the four corners around the position, also south and west and on a
     * whole degree.
     */
    @Test
    public void geoidHeightFromTheGrid() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSService service = start("2");
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,123519,4830.000,N,01130.000,E,1,08,0.9,545.4,M,,M,,*5C", 1);
        double expected = 50 * Math.sin(Math.toRadians(48.5)) * Math.cos(Math.toRadians(11.5));
        waitFor(() -> Math.abs(GPSService.sensorData.altitudeOffset - expected) < 0.02 ? true : null);
        service.onDestroy();

        for (double[] at : new double[][] {{-33.9, 151.2}, {-33.1, -70.6}, {40.4, -3.7}, {50.0, 8.5}}) {
            GpsState state = new GpsState();
            new GeoidOffsetLoader(state, "test", at[0], at[1]).run();
            assertEquals(50 * Math.sin(Math.toRadians(at[0])) * Math.cos(Math.toRadians(at[1])), state.altitudeOffset, 0.3);
        }
    }

    /** Polls for up to 10 s for what a source's thread delivers, running the main looper meanwhile. */
    public static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null)
                return result;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing arrived");
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
