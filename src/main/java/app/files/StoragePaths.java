/*
 * Holds the app-wide directory and file paths as mutable statics. At class load it picks between a
 * public external tree and the app-specific external files directory, based on API level and, on
 * API 29, a stored migration state. On API 21 and above the static block runs initStoragePaths,
 * which sets rootDir and useInternalStorage and creates map, layout and export folders. It then
 * rebuilds every derived path from the new rootDir. Below API 21 the field initialisers' values
 * under the public external root stay in place. Other code, such as Logger2, reads these fields at
 * call time.
 */
package app.files;

import android.os.Build;
import android.os.Environment;

import androidx.annotation.RequiresApi;

import de.dortetia.synovia.SynoVia;

import java.io.File;

import app.settings.AppSettings;

import app.geo.FileUriUtil;

public class StoragePaths {

    /**
     * Evaluated when the class loads, so the application context from SynoVia must already exist
     * before this class is first touched.
     */
    public static final String appDataDir = SynoVia.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/data/synovia/";
    /**
     * Public location used when the app keeps its data outside its own storage; appDataDir is the
     * per-app alternative.
     */
    public static final String externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/synovia/";
    /**
     * Initial value only; the derived fields below captured this value when they were initialised,
     * so initStoragePaths must reassign each of them after changing rootDir.
     */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/synovia/";
    public static String mapsDir = rootDir + "maps/";
    public static String mapsRootDir = rootDir + "maps/";
    public static String mapsLayoutDir   = rootDir + "maps/layout/";
    public static String cacheDir = rootDir + "cache/";
    public static String srtmDir = rootDir + "srtm/";
    public static String dbDir = rootDir + "db/";
    public static String iconDir = rootDir + "icon/";
    public static String exportDir = rootDir + "export/";
    public static String polarDir = rootDir + "polar/";
    public static String confDir = rootDir + "conf/";
    public static String waterwayProfile = rootDir + "profiles2/waterway.brf";
    public static String riverCanoeProfile = rootDir + "profiles2/river_canoe.brf";
    public static String remoteProfile = rootDir + "profiles2/remote.brf";
    /**
     * Reassigned together with rootDir in every branch of initStoragePaths; below API 21 nothing
     * reassigns it, so it stays true while rootDir keeps the public path.
     */
    public static boolean useInternalStorage = true;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initStoragePaths();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void initStoragePaths() {
        // API 30 and above always use appDataDir. API 29 uses the public tree only when the
        // migration state is 11 or 0 and that tree already exists on disk. APIs 21 to 28 always
        // use the public tree.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                int whichStorage = AppSettings.getMigrationState(SynoVia.getAppContext());
                if (whichStorage == 11 || whichStorage == 0) {
                    File testDir = new File(externalRootDir);
                    if (testDir.exists()) {
                        rootDir = externalRootDir;
                        useInternalStorage = false;
                    } else {
                        rootDir = appDataDir;
                        useInternalStorage = true;
                    }
                } else {
                    rootDir = appDataDir;
                    useInternalStorage = true;
                }
            } else {
                rootDir = externalRootDir;
                useInternalStorage = false;
            }
        } else {
            rootDir = appDataDir;
            useInternalStorage = true;
        }

        // With internal storage, maps, layouts, export and srtm live under the external media
        // directory that FileUriUtil returns for index 0, not under rootDir.
        if (useInternalStorage) {
            // Folders under the index-1 directory are created only when that directory exists, and
            // no path field points at them; only the index-0 directory feeds the fields assigned
            // below.
            if (FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 1) != null) {
                File mapsDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 1), "Maps");
                mapsDirF.mkdirs();
                File mapsLayoutDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 1), "Maps/layout");
                mapsLayoutDirF.mkdirs();
                File exportDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 1), "Export");
                exportDirF.mkdirs();
                File srtmDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 1), "srtm/");
                srtmDirF.mkdirs();
            }
            File mapsDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0), "Maps");
            mapsDirF.mkdirs();
            File mapsLayoutDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0), "Maps/layout");
            mapsLayoutDirF.mkdirs();
            File exportDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0), "Export");
            exportDirF.mkdirs();
            File srtmDirF = new File(FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0), "srtm/");
            srtmDirF.mkdirs();
            // Example: if the index-0 media directory is /m, mapsDir becomes /m/Maps/,
            // mapsLayoutDir /m/Maps/layout/ and srtmDir /m/srtm/.
            mapsRootDir = FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0).getAbsolutePath() + "/Maps/";
            mapsDir = FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0).getAbsolutePath() + "/Maps/";
            mapsLayoutDir   = FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0).getAbsolutePath() + "/Maps/layout/";
            exportDir = FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0).getAbsolutePath() + "/Export/";
            srtmDir = FileUriUtil.getExternalMediaDir(SynoVia.getAppContext(), 0).getAbsolutePath() + "/srtm/";
        } else {
            // use public path to access all data files
            File mapsDirF = new File(rootDir, "Maps");
            // In this branch no srtm folder is created, and srtmDir simply becomes rootDir plus
            // "srtm/".
            mapsDirF.mkdirs();
            File mapsLayoutDirF = new File(rootDir, "Maps/layout");
            mapsLayoutDirF.mkdirs();
            File exportDirF = new File(rootDir, "Export");
            exportDirF.mkdirs();
            mapsRootDir = rootDir + "Maps/";
            mapsDir = rootDir + "Maps/";
            mapsLayoutDir   = rootDir + "Maps/layout/";
            exportDir = rootDir + "Export/";
            srtmDir = rootDir + "srtm/";
        }
        // These paths always hang off the chosen rootDir, whichever branch ran; for example a
        // rootDir ending in /data/synovia/ gives a dbDir ending in /data/synovia/db/.
        cacheDir = rootDir + "cache/";
        dbDir = rootDir + "db/";
        iconDir = rootDir + "icon/";
        polarDir = rootDir + "polar/";
        confDir = rootDir + "conf/";
        waterwayProfile = rootDir + "profiles2/waterway.brf";
        riverCanoeProfile = rootDir + "profiles2/river_canoe.brf";
        remoteProfile = rootDir + "profiles2/remote.brf";
    }

    /**
     * Each list is one space-separated string of dotted extensions.
     */
    public static String mapFileExtensions = ".osz .png .jpg .bmp .tif .tiff .mbtiles .sqlitedb .kmz .map .kap .eap .mph .navipack";
    public static String imageMapExtensions = ".png .jpg .bmp .tif .tiff .map";
    public static String chartFileExtensions = " .000 .031 .s57map";

    public static String channelOneName = "synovia_channel_01";
    public static String channelTwoName = "synovia_channel_02";

}
