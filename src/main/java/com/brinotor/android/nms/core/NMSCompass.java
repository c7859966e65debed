/*
 * Smooths each accelerometer and magnetometer reading with a low-pass filter and turns the two
 * readings into a heading corrected for screen rotation. It reports changes of at least
 * MOVE_TRESHOLD degrees to a single CompassInterface listener. Sensor callbacks are queued on one
 * static worker thread, so the work of all instances runs in order, off the caller's thread.
 * registListener sets the listener, resets oldAngle and subscribes both sensors;
 * unregisterListener unsubscribes and clears the filters and matrices, so a new registration
 * starts from fresh readings. The activity captured at construction supplies the display rotation,
 * and without one the first event unregisters the compass.
 */
package com.brinotor.android.nms.core;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/*
 * Computes the compass azimuth from the accelerometer and magnetic field sensors.
 */
public class NMSCompass implements SensorEventListener {

    /**
     * Each new reading moves the filtered value 15% of the way toward it; for example, filtered 10
     * and input 20 give 11.5.
     */
    public final static float ALPHA = 0.15f;
    /**
     * In degrees; smaller heading changes are not reported.
     */
    private final static int MOVE_TRESHOLD = 5;

    // Thread factory naming the compass worker thread
    private static final ThreadFactory fact = new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("NMSCompass");
            return thread;
        }
    };

    // Single-thread executor processing sensor events
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(fact);

    private final SensorManager mSensorManager;
    private final Sensor sensorMag;
    private final Sensor sensorGrav;
    private final float[] R = new float[9];
    private final float[] I = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Filtered sensor vectors, null until the first reading of each type; a heading is computed
     * only once both exist.
     */
    private float[] grav;
    private float[] mag;
    private double currentAngle = 0;
    private double oldAngle     = 0;
    public double sum = 0;
    private Activity activity;

    private CompassInterface listener;
    /**
     * If the activity lookup fails, the error is logged and activity stays null, and the first
     * sensor event then unregisters the compass.
     */
    public NMSCompass(SensorManager mSensorManager) {
        this.mSensorManager = mSensorManager;
        sensorMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorGrav = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        try {
            activity = JNIHelper.getActivity();
        } catch (Exception e) {
            Log.e(NMSCompass.class.getSimpleName(), "Cannot retrieve activity:" + e.toString(), e);
        }
    }

    public double getOldAngle() {
        return oldAngle;
    }

    /**
     * Basic Low Pass Filter.
     *
     * @param input Input Coordinates
     * @return output Output Coordinates
     */
    public float[] lowPass(float[] input, float[] output) {
        // On the first reading, output is null and the input array itself becomes the filter
        // state, which is why callers pass a clone of the event values.
        if (output == null)
            return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent evt) {

        Runnable r = new Runnable() {
            @Override
            public void run() {

                if(activity == null) {
                    Log.e(NMSCompass.class.getSimpleName(), "Invalid activity - removing sensor listener");
                    unregisterListener();
                    return;
                }
                try {
                    // Starting from the last reported angle means that an event which cannot yield
                    // a heading leaves currentAngle equal to oldAngle.
                    currentAngle = oldAngle;

                    if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        grav = lowPass(evt.values.clone(), grav);
                    } else if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        mag = lowPass(evt.values.clone(), mag);
                    }
                    if (grav != null && mag != null) {
                        SensorManager.getRotationMatrix(R, I, grav, mag);
                        SensorManager.getOrientation(R, orientation);
                        // orientation[0] is the azimuth in radians within -π..π, giving -180..180
                        // degrees.
                        currentAngle = Math.toDegrees(orientation[0]);

                        Display display = activity.getWindowManager().getDefaultDisplay();
                        int angle = 0;

                        if (display != null) {
                            angle = display.getRotation();
                        }

                        // ROTATION_90 adds 90 and ROTATION_270 subtracts 90; ROTATION_0 and
                        // ROTATION_180 leave the angle unchanged.
                        if (angle == Surface.ROTATION_90) {
                            currentAngle = currentAngle + 90;
                        } else if (angle == Surface.ROTATION_270) {
                            currentAngle = currentAngle - 90;
                        }

                        // Maps into 0..360: negative values gain 360, so -30 becomes 330.
                        currentAngle = currentAngle < 0 ? currentAngle + 360 : Math.abs(currentAngle);

                        // Folds into -180..180 with the sign reversed: 90 becomes -90 and 330
                        // becomes 30.
                        if (currentAngle <= 180) {
                            currentAngle = -currentAngle;
                        } else {
                            currentAngle = 360 - currentAngle;
                        }
                        // The second clause handles wraparound. For example, oldAngle 179 and
                        // currentAngle -178 differ by 357, which is more than 355, and 179 - 178 =
                        // 1 < 5, so the change is ignored.
                        if (Math.abs(oldAngle - currentAngle) < MOVE_TRESHOLD ||
                                (Math.abs(oldAngle - currentAngle) > 360 - MOVE_TRESHOLD &&
                                        Math.abs(oldAngle) - Math.abs(currentAngle) < MOVE_TRESHOLD)) {
                            // change below the threshold: ignored
                        } else {
                            // oldAngle advances only when a listener is notified. The listener
                            // receives oldAngle as stored and the current angle negated, so -90 is
                            // delivered as 90.
                            if (listener != null) {
                                listener.onAzimuthChanged((float) oldAngle, -1 * (float) currentAngle);
                                oldAngle = currentAngle;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure drops only this event; the worker thread keeps processing later
                    // ones.
                    e.printStackTrace();
                }
            }
        };

        EXECUTOR.execute(r);

    }

    /**
     * Resetting oldAngle to 0 means the first heading at least 5 degrees from 0 is reported. Both
     * sensors are delivered at the UI rate.
     */
    public void registListener(CompassInterface mListener) {
        listener = mListener;
        setOldAngle(0);
        int compassSpeed = SensorManager.SENSOR_DELAY_UI;
        mSensorManager.registerListener(this, sensorMag, compassSpeed);
        mSensorManager.registerListener(this, sensorGrav, compassSpeed);
    }

    public void setOldAngle(double mOldAngle) {
        oldAngle = mOldAngle;
    }

    public void unregisterListener() {
        mSensorManager.unregisterListener(this);
        listener = null;
        grav = null;
        mag = null;
        for (int i = 0; i < orientation.length; i++) {orientation[i] = 0;}
        for (int i = 0; i < R.length; i++) {R[i] = 0; I[i] = 0;}
    }

    public interface CompassInterface {
        void onAzimuthChanged(float oldAngle, float currentAngle);

    }
}
