/*
 * Holds pressure-reading settings, chiefly noiseLevel, which defaults to 0.05. The constructor
 * asks the app context's SensorManager for the default pressure sensor. If that sensor's name is
 * listed in sensorOffsets, noiseLevel takes the listed value. Without a context, without a
 * pressure sensor, or for an unlisted name, the default stays.
 */
package app.track;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.dortetia.synovia.SynoVia;

import app.geo.DoubleBuffer;
import app.geo.RollingAverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PressureSensorConfig {

    /**
     * Keys must match Sensor.getName() exactly, because the lookup is a plain map get.
     */
    public static final Map<String, Float> sensorOffsets = new HashMap<String, Float>() {
        {
            put("BMP180 Pressure sensor", 0.05f);
            put("BMP280 pressure", 0.05f);
        }
    };


    public int windowSize;
    public float lastPressure;
    public double referenceAltitude;
    public float noiseLevel;

    public PressureSensorConfig() {
        new RollingAverage(5);
        new RollingAverage(5);
        windowSize = 3;
        new RollingAverage(windowSize);
        new DoubleBuffer(windowSize);
        lastPressure = -1;
        referenceAltitude = -9999;
        new ArrayList<>(5);
        new ArrayList<>(5);
        new ArrayList<>(5);
        noiseLevel = 0.05f;
        try {
            if (SynoVia.getAppContext() != null) {
                SensorManager sensorManager = (SensorManager) SynoVia.getAppContext().getSystemService(Context.SENSOR_SERVICE);
                Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

                if (pressureSensor != null) {
                    String sensorName = pressureSensor.getName();
                    Float offset = sensorOffsets.get(sensorName);
                    if (offset != null) {
                        noiseLevel = offset;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the sensor lookup is only printed, so construction still finishes
            // with the defaults.
            e.printStackTrace();
        }
    }
}
