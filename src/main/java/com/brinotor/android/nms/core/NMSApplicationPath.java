/*
 * Builds, once per process, the directory paths the app uses and creates those directories on
 * demand. The paths are derived from the app's external files directory and its disk cache
 * directory. getInstance lazily constructs the single instance and fills its public path fields
 * through init, which needs JNIHelper.getContext to resolve. checkAndCreateAppDirs then walks
 * those fields, parents before children, and stops at the first directory that cannot be made. The
 * static helpers choose storage locations, falling back to internal storage, and report the
 * external storage state.
 */
package com.brinotor.android.nms.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NMSApplicationPath {

    private static final String TAG = NMSApplicationPath.class.getSimpleName();

    private static NMSApplicationPath instance;

    /**
     * Public fields set once by init. Some paths end with a slash (regions, cache, bitmaps) and
     * some do not (rootPath, appPath, assets, res), so code appending names must account for which
     * is which.
     */
    public String appPath, regions, plotterRegions, basemap, cache, iconCache, plani, assets, rpd, textures, res, bitmaps,
            fonts, langDB;

    public Map<String, String> list = new HashMap<>();
    public String               rootPath;
    public String extPath;

    private NMSApplicationPath() {
    }

    /**
     * Returns true only if f ends up as an existing directory. An existing plain file at that path
     * is deleted first so a directory can take its place. Both mkdir and mkdirs are tried and a
     * failure of either is only logged, because the final check alone decides the result. For
     * example, if the parent is missing, mkdir fails and mkdirs creates the whole chain.
     */
    public static synchronized boolean checkAndCreateDir(File f) {
        Log.i(TAG, "Create folder:" + f.getAbsolutePath());
        if (f.exists() && f.isDirectory()) {
            Log.i(TAG, "Folder exists:" + f.getName());
            return true;
        } else if (f.exists()) {
            f.delete();
            Log.i(TAG, "Error folder is a file:" + f.getName());
        }
        if (!f.mkdir()) {
            Log.e(TAG, "Cannot create directory structure for:" + (f != null ? f.getName() : "null folder"));
        } else {
            Log.i(TAG, "Created folder:" + f.getName());
        }
        if (!f.mkdirs()) {
            Log.e(TAG, "Cannot create directory structure for:" + (f != null ? f.getName() : "null folder"));
        } else {
            Log.i(TAG, "Created folder:" + f.getName());
        }
        if(f.exists() && f.isDirectory() ) {
            // do nothing
        } else {
            Log.e(TAG, "Creation failed for " + f.getName());
        }
        // Equivalent to f.exists() && f.isDirectory().
        return !f.exists() || !f.isDirectory() ? false : true;
    }

    /**
     * Prefers the external cache directory and falls back to the internal cache when it is absent.
     * If the chosen directory is not writable, it falls back again to getExternalStorageDirectory.
     */
    public static File getDiskCacheDir(Context context) {
        File mFile = context.getExternalCacheDir();
        if (mFile == null || !mFile.exists()) {
            mFile = context.getCacheDir();
        }
        Log.d(TAG, "getDiskCacheDir: " + mFile.getName());
        if (!mFile.canWrite()) {
            mFile = getExternalStorageDirectory(context);
        }
        return mFile;
    }

    /**
     * Passing null requests the root of the app's external files directory; when external storage
     * is unavailable it is null, and internal files storage is used instead.
     */
    public static File getExternalStorageDirectory(Context context) {
        File mFile = context.getExternalFilesDir(null);
        if (mFile == null) {
            mFile = context.getFilesDir();
        }
        Log.d(TAG, "getExternalStorageDirectory: " + mFile.getName());
        return mFile;
    }

    /**
     * Only the first call creates and fills the instance; later calls return the same object with
     * unchanged paths.
     */
    public static NMSApplicationPath getInstance() {

        if (instance == null) {

            instance = new NMSApplicationPath();
            init(instance);
        }
        return instance;
    }

    /**
     * Example: with files directory F and package P, appPath is F/P/Brinotor/Charts and regions
     * is F/P/Brinotor/Charts/Regions/. The cache, res and asset paths hang off the disk cache
     * directory instead.
     */
    private static void init(NMSApplicationPath mInstance) {

        Context context = JNIHelper.getContext();

        String packageName = context.getPackageName();
        mInstance.extPath = getExternalStorageDirectory(context) + "/" + packageName;
        mInstance.rootPath = mInstance.extPath + "/Brinotor";
        mInstance.appPath = mInstance.rootPath + "/Charts";
        mInstance.regions = mInstance.appPath + "/Regions/";
        mInstance.plotterRegions = mInstance.appPath + "/PlotterRegions/";
        mInstance.basemap = mInstance.appPath + "/MBM/";
        // getDiskCacheDir is re-evaluated for each field, so every cache-side path goes through
        // the same fallback chain.
        mInstance.cache = getDiskCacheDir(context).getAbsolutePath() + "/Brinotor/";
        mInstance.iconCache = mInstance.cache + "icons/";
        mInstance.rpd = getDiskCacheDir(context).getAbsolutePath() + "/rpd/";
        mInstance.plani = getDiskCacheDir(context).getAbsolutePath() + "/plani/";
        mInstance.assets = getDiskCacheDir(context).getAbsolutePath();
        mInstance.textures = mInstance.assets + "/textures/";
        // Reassigns plani from assets; since assets is the disk cache path, the result again is
        // that directory plus /plani/.
        mInstance.plani = mInstance.assets + "/plani/";
        mInstance.res = getDiskCacheDir(context).getAbsolutePath() + "/res";
        mInstance.bitmaps = mInstance.res + "/bitmaps/";
        mInstance.fonts = mInstance.res + "/fonts/";
        mInstance.langDB = mInstance.res + "/langDB/";
        // The storage state is only logged; the paths are set regardless.
        if (!isExternalStorageWritable()) {
            Log.w(TAG, "External Storage Not Writable");
        }
        if (!isExternalStorageReadable()) {
            Log.w(TAG, "External Storage Not Readable");
        }
    }

    /**
     * A read-only mount counts as readable; isExternalStorageWritable accepts only MEDIA_MOUNTED.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The order creates parents first: extPath, rootPath and appPath come before regions, and
     * cache before iconCache. It returns false at the first failure, and the directories after it
     * are not attempted.
     */
    public synchronized boolean checkAndCreateAppDirs() {
        boolean       result = true;
        ArrayList<File> list   = new ArrayList<>(30);

        list.add(new File(extPath));
        list.add(new File(rootPath));
        list.add(new File(appPath));
        list.add(new File(assets));
        list.add(new File(regions));
        list.add(new File(plotterRegions));
        list.add(new File(basemap));
        list.add(new File(plani));
        list.add(new File(rpd));
        list.add(new File(res));
        list.add(new File(bitmaps));
        list.add(new File(textures));
        list.add(new File(cache));
        list.add(new File(iconCache));
        list.add(new File(assets));
        for (File mFile : list) {
            if (!checkAndCreateDir(mFile)) {
                result = false;
                Log.e(TAG, "Error creating folder:" + mFile.getName());
                break;
            }
        }
        return result;
    }
}
