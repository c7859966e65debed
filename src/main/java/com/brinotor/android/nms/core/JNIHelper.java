/*
 * Loads the "nmsdk" native library and gives static access to the application context and the
 * foreground activity, both found by reflection on android.app.ActivityThread. init() creates
 * directories through NMSApplicationPath, unpacks bundled archives through NMSBasemapUtils,
 * registers a network-change receiver and then calls native setup, in that order. It marks itself
 * done only when every step succeeds. getConnectionStatus, initServices, startGPS and stopGPS all
 * resolve the context through getContext, so they need the current application to be available.
 * The GPS pair starts and stops NMSLocationProvider as a service.
 */
package com.brinotor.android.nms.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.brinotor.android.nms.core.util.NMSBasemapUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class JNIHelper {

    private static final String  TAG    = JNIHelper.class.getSimpleName();
    private static final boolean TABLET = false;

    private static boolean initialized = false;

    static {
        // The static block runs once when the class loads, so native methods such as setup are
        // bound before any static method can call them. If the library is missing, class loading
        // fails with an UnsatisfiedLinkError.
        System.loadLibrary("nmsdk");
    }

    public static void check() {

    }


    /**
     * Reads the hidden mActivities map of the current ActivityThread and returns the activity of
     * the first record whose paused field is false. When several records are unpaused, the map's
     * iteration order decides which one is returned. Returns null when the map is null or every
     * record is paused, and reflection failures propagate as the declared exceptions.
     */
    @SuppressLint("PrivateApi")
    public static Activity getActivity() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        Class activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);

        Map<Object, Object> activities = (Map<Object, Object>)activitiesField.get(activityThread);
        if(activities == null) {
            return null;
        }
        for(Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if(!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(activityRecord);
            }
        }
        return null;
    }

    /**
     * Calls the static currentApplication method reflectively; any failure, including a missing
     * class or method, is swallowed and yields null.
     */
    public static Application getApplicationUsingReflection() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 1 when the active network is connected or connecting, and 0 otherwise, including
     * when no active network is reported.
     */
    public static int getConnectionStatus() {
        ConnectivityManager cm          = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return 1;
        }
        return 0;
    }

    /**
     * getApplicationUsingReflection can return null, and then this call throws a
     * NullPointerException, as does every helper that goes through it.
     */
    public static Context getContext() {
        return getApplicationUsingReflection().getApplicationContext();
    }

    /**
     * Same walk as getActivity, but the found activity is cast to FragmentActivity, so a
     * ClassCastException results if the first unpaused activity is of another type. A failed class
     * lookup arrives as NoSuchMethodException through activityThreadClass.
     */
    @SuppressLint("PrivateApi")
    public static FragmentActivity getFragmentActivity() throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        Class activityThreadClass = activityThreadClass();
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);

        Map<Object, Object> activities = (Map<Object, Object>)activitiesField.get(activityThread);
        if(activities == null) {
            return null;
        }
        for(Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if(!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (FragmentActivity) activityField.get(activityRecord);
            }
        }
        return null;
    }

    /**
     * Rethrows ClassNotFoundException as NoSuchMethodException with the same message, so
     * getFragmentActivity need not declare it.
     */
    private static Class activityThreadClass() throws NoSuchMethodException {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    /**
     * The singleton is built on the first call, which resolves the context and fixes all paths at
     * that moment.
     */
    public static NMSApplicationPath getPaths() {
        return NMSApplicationPath.getInstance();
    }

    /**
     * Runs the steps only once. Directories must exist before assets are unpacked into them, and
     * native setup runs last. The first exception skips all later steps and leaves initialized
     * unset, so a later call retries.
     */
    public static void init() {

        if(!initialized) {
            try {

                initPath();
                initAssets(getContext());
                initServices();

                setup();
                initialized = true;

            } catch (Exception e) {
                Log.e(TAG, "Initialization failed", e);
            }
        }
    }

    /**
     * Unpacks bundled archives into directories taken from NMSApplicationPath; several archives
     * share the bitmaps directory. The target directories must already exist, which initPath
     * ensures.
     */
    private static void initAssets(Context c) throws IOException {
        Log.i(TAG, "Installing basemaps");
        NMSBasemapUtils.copyRawProtoPlani(getContext(), true);
        NMSBasemapUtils.initBasemaps(getContext(), false);
        NMSBasemapUtils.unzipBasemaps();
        NMSBasemapUtils.install(c, "tcicon.zip", NMSApplicationPath.getInstance().bitmaps);
        // TABLET is fixed at false, so this branch installs the phone buoy icon set.
        if (JNIHelper.isTablet()) {
            NMSBasemapUtils.install(c, "buoysIconsTablet.zip", NMSApplicationPath.getInstance().bitmaps);
        } else {
            NMSBasemapUtils.install(c, "buoysIcons.zip", NMSApplicationPath.getInstance().bitmaps);
        }
        NMSBasemapUtils.install(c, "textures.zip", NMSApplicationPath.getInstance().textures);
        NMSBasemapUtils.install(c, "weatherIcons.zip", NMSApplicationPath.getInstance().bitmaps);
        NMSBasemapUtils.install(c, "fonts.zip", NMSApplicationPath.getInstance().fonts);
        NMSBasemapUtils.install(c, "langDB.zip", NMSApplicationPath.getInstance().langDB);
    }

    private static void initPath() {
        getPaths().checkAndCreateAppDirs();
    }

    /**
     * Each call registers a new receiver for CONNECTIVITY_ACTION on the application context, so
     * calling it more than once adds more receivers.
     */
    public static void initServices() {
        getContext().registerReceiver(new NMSNetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True only after one init() call has completed every step; a failed attempt leaves it false.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isTablet() {
        return TABLET;
    }

    /**
     * Native entry point; init calls it only after the directories and assets are in place.
     */
    private static native void setup();

    /**
     * Finishes the context when it is an activity, then terminates the process with exit status 0.
     */
    private static void shutdown() {
        if (JNIHelper.getContext() instanceof Activity) {
            Activity activity = (Activity) JNIHelper.getContext();
            activity.finish();
        } else if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) JNIHelper.getContext();
            activity.finish();
        }
        System.exit(0);
    }

    /**
     * Starting the service runs its onCreate, which begins GPS and compass updates; a repeated
     * start does not recreate a running service.
     */
    public static void startGPS() {
        getContext().startService(new Intent(getContext(), NMSLocationProvider.class));
    }

    /**
     * Stopping the service triggers its onDestroy, which removes location updates and unregisters
     * the compass.
     */
    public static void stopGPS() {
        getContext().stopService(new Intent(getContext(), NMSLocationProvider.class));
    }
}
