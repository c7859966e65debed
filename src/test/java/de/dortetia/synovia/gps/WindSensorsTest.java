package de.dortetia.synovia.gps;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.track.GpsState;
import de.dortetia.synovia.SynoVia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The wind of the SailTimer app and of the wind app's broadcasts, and the barometer, read by GPSService. */
@RunWith(RobolectricTestRunner.class)
public class WindSensorsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A value as the SailTimer app sends it: DES with the account's hash, in Base64. */
    private static String encrypted(String value, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /**
     * With the SailTimer app installed, its apparent wind direction and speed become an
     * MWV sentence of the service; the wind app's sentences take over until it cancels,
     * and the barometer gives the sensor altitude.
     */
    @Test
    public void windAndPressureReachGpsState() throws Exception {
        GPSService.sensorData = new GpsState();
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(barometer);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "0").putString("st_hash", "k3yH4sh9").commit();
        SynoVia.companionInstalled = true; // as SynoVia finds the SailTimer app installed
        GPSService service = Robolectric.buildService(GPSService.class).create().get();

        app.sendBroadcast(new Intent("com.ST.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.ST.bluetooth.le.AWD_DATA", encrypted("45.0", "k3yH4sh9"))
                .putExtra("com.ST.bluetooth.le.AWS_DATA", encrypted("12.5", "k3yH4sh9")));
        waitFor(() -> GPSService.sensorData.windUpdated ? true : null);
        assertEquals(45.0, GPSService.sensorData.sensorBearingDeg, 1e-9);
        assertEquals(12.5 * 0.51444, GPSService.sensorData.sensorSpeedMs, 1e-9);

        app.sendBroadcast(new Intent("de.dortetia.windis.new_data").putExtra("data", "$WIMWV,300.0,R,8.0,N,A*28"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-60.0, GPSService.sensorData.sensorBearingDeg, 1e-9);
        assertEquals(8.0 * 0.51444, GPSService.sensorData.sensorSpeedMs, 1e-9);
        // While the wind app sends, the SailTimer app's values are ignored.
        app.sendBroadcast(new Intent("com.ST.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.ST.bluetooth.le.AWS_DATA", encrypted("20.0", "k3yH4sh9")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8.0 * 0.51444, GPSService.sensorData.sensorSpeedMs, 1e-9);
        app.sendBroadcast(new Intent("de.dortetia.windis.data_cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, SynoVia.windInstrumentActive);

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[] {1001.25f}).build());
        assertEquals(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1001.25f), GPSService.sensorData.sensorAltitude, 1e-3);
        service.onDestroy();
        SynoVia.companionInstalled = false;
    }
}
