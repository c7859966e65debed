/*
 * Static getters and setters over the app's default SharedPreferences, one fixed key per method,
 * so any Context reaches the same store. Writes go through the helpers IntPrefSaver,
 * StringPrefSaver and PreferenceUtils, through EditorCompat.applyEditor, or through apply()
 * directly. Reads supply a default when the key is absent. Several values are kept as text and
 * parsed on read: most parsers keep a default on bad text, a few throw. Each getter reads its key
 * with one fixed type, so a key stored under another type makes SharedPreferences throw
 * ClassCastException.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.files.StoragePaths;
import app.geo.BitmapCache;
import app.track.MapManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.IntPrefSaver;
import app.ui.StringPrefSaver;
import synovia.services.PreferenceUtils;

public class AppSettings {

    /**
     * Falls back to StoragePaths.rootDir until a directory has been stored under "importdir" by
     * setImportDir.
     */
    public static String getImportDir(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getString("importdir", StoragePaths.rootDir);
    }

    public static void setImportDir(Context ctx, String saveDir) {
        StringPrefSaver.saveString(ctx, "importdir", saveDir);
    }

    /**
     * Stored as a long under "lasttrackid", the key getLastTrackId reads.
     */
    public static void setLastTrackId(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lasttrackid", saveId);
        EditorCompat.applyEditor(ed);
    }

    /**
     * Returns 1 until setLastTrackId has stored an id.
     */
    public static long getLastTrackId(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong("lasttrackid", 1L);
    }

    public static void setWptSortId(Context ctx, int saveId) {
        IntPrefSaver.saveInt(ctx, "wptsortid", saveId);
    }

    public static void setLastTrackSelection(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lasttrackselection", saveId);
        EditorCompat.applyEditor(ed);
    }

    public static void setLastWpt(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastwpt", saveId);
        EditorCompat.applyEditor(ed);
    }

    /**
     * storeRoutes also calls this to record the last imported waypoint.
     */
    public static void setLastWptId(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastwptid", saveId);
        EditorCompat.applyEditor(ed);
    }

    public static void setRunTrackForWpt(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("runtrackforwpt", saveId);
        EditorCompat.applyEditor(ed);
    }

    /**
     * Returns 0 when nothing was saved; this class has no setter for "wpttabselection".
     */
    public static int getWptTabSelection(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("wpttabselection", 0);
    }

    /**
     * SharedPreferences has no double type, so both coordinates are stored as decimal strings to
     * keep double precision; getLastLatD and getLastLonD parse them back.
     */
    public static void setLastLatLon(Context ctx, double saveLat, double saveLon) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("lastlatd", saveLat + "");
        ed.putString("lastlond", saveLon + "");
        EditorCompat.applyEditor(ed);
    }

    /**
     * Falls back to the text "53.56" when unset; stored text that does not parse makes
     * Double.valueOf throw NumberFormatException, which is not caught here.
     */
    public static double getLastLatD(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lastlatStr = prefs.getString("lastlatd", "53.56");
        return Double.valueOf(lastlatStr);
    }

    /**
     * Same as getLastLatD for "lastlond", with "10.0" as the unset fallback.
     */
    public static double getLastLonD(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lastlonStr = prefs.getString("lastlond", "10.0");
        return Double.valueOf(lastlonStr);
    }

    public static void setLastRouteId(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastrouteid", saveId);
        EditorCompat.applyEditor(editor);
    }

    /**
     * Anchor coordinates are read as floats and give 0.0 when unset; no method in this class
     * writes them.
     */
    public static float getLastAnchorLat(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("lastanchorlat", 0.0f);
    }

    /**
     * apply() updates the in-memory value at once and writes it to disk asynchronously.
     */
    public static void setStHash(Context ctx, String stHash) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("st_hash", stHash);
        ed.apply();
    }

    /**
     * Returns an empty string until setStHash has run.
     */
    public static String getStHash(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("st_hash", "");
    }

    public static float getLastAnchorLon(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("lastanchorlon", 0.0f);
    }

    public static boolean isRunTrack(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("runtrack", false);
    }

    /**
     * Writes the key that isRunTrack reads with default false.
     */
    public static void setRunTrack(Context ctx, boolean warm) {
        PreferenceUtils.saveBoolean(ctx, "runtrack", warm);
    }

    public static void setTrackVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "trackvisible", visible);
    }

    /**
     * Visibility defaults differ by layer: tracks, waypoints, routes, areas, AIS and the map
     * default to shown, while waypoint groups and single-area mode default to hidden.
     */
    public static boolean isTrackVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("trackvisible", true);
    }

    public static void setViewMode(Context ctx, int mode) {
        IntPrefSaver.saveInt(ctx, "viewmode", mode);
    }

    public static int getViewMode(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("viewmode", 0);
    }

    /**
     * Serialises the list as JSON array text, so ids 12 and 40 become "[12,40]", which
     * getWptFavorites parses back.
     */
    public static void setWptFavorites(Context ctx, ArrayList<Long> favorites) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String val_str = new JSONArray(favorites).toString();

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("wptfavorites", val_str).apply();
    }

    /**
     * Builds a new list on each call; an unset key parses as "[]" and yields an empty list.
     */
    public static ArrayList<Long> getWptFavorites(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String val_str = prefs.getString("wptfavorites", "[]");

        ArrayList<Long> val = new ArrayList<Long>();
        // On malformed text the JSONException is printed and the method returns whatever entries
        // were read before the failure, so the exception does not reach the caller.
        try {
            JSONArray arr = new JSONArray(val_str);

            // Example: "[5,9]" gives [5, 9], while "[5,"x"]" gives [5] because getLong fails on
            // the second entry.
            for (int i = 0; i < arr.length(); i++) {
                val.add(arr.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public static void setLastAreaId(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastareaid", saveId);
        EditorCompat.applyEditor(ed);
    }

    public static void setLastAreaSelection(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastareaselection", saveId);
        EditorCompat.applyEditor(ed);
    }

    public static void setLastRouteSelection(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastrouteselection", saveId);
        EditorCompat.applyEditor(ed);
    }

    public static void setLayoutTheme(Context ctx, String val) {
        StringPrefSaver.saveString(ctx, "layouttheme", val);
    }

    /**
     * Returns "default" when no theme has been saved.
     */
    public static String getLayoutTheme(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("layouttheme", "default");
    }

    public static void setWptMode(Context ctx, int val) {
        IntPrefSaver.saveInt(ctx, "wptmode", val);
    }

    /**
     * Returns 0 until setDockMode writes a value.
     */
    public static int getDockMode(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("dockmode", 0);
    }

    public static void setDockMode(Context ctx, int mode) {
        IntPrefSaver.saveInt(ctx, "dockmode", mode);
    }

    public static boolean isWptVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("wptvisible", true);
    }

    public static void setWptGrpVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "wptgrpvisible", visible);
    }

    public static boolean isWptGrpVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("wptgrpvisible", false);
    }

    public static void setRouteVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "routevisible", visible);
    }

    public static boolean isRouteVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("routevisible", true);
    }

    public static void setAreaVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "areavisible", visible);
    }

    public static boolean isAreaVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("areavisible", true);
    }

    public static void setAreaSingleVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "areasinglevisible", visible);
    }

    public static boolean isAreaSingleVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("areasinglevisible", false);
    }

    public static boolean isAisVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("aisvisible", true);
    }

    /**
     * Stored as text. "1.5" gives 1.5f, while unset or unparsable text such as "abc" gives 0f.
     */
    public static float getAisAlarmDistance(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String dist = prefs.getString("ais_alarmdistance", "0");
        float distF = 0f;
        try {
            distF = Float.valueOf(dist);
        } catch (NumberFormatException nfe) {
        }
        return distF;
    }

    public static boolean isAisDontShowMooring(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("aisdontshowmooring", false);
    }

    public static boolean isShowLayLineOnWpt(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("showlaylineonwpt", false);
    }

    public static void setMapVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "mapvisible", visible);
    }

    /**
     * Defaults to true when setMapVisible has never run.
     */
    public static boolean isMapVisible(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("mapvisible", true);
    }

    public static void setMapTabSelection(Context ctx, int selection) {
        IntPrefSaver.saveInt(ctx, "maptabselection", selection);
    }

    public static int getMapTabSelection(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("maptabselection", 0);
    }

    /** The map added from this file is the offline map the map screen opens ("offlinemapid"). */
    public static void storeMap(Context ctx, String path) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putLong("offlinemapid", MapManager.getMapIdByPath(path));
        EditorCompat.applyEditor(editor);
    }

    public static void setOfflineMapSelection(Context ctx, long saveId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("offlinemapselection", saveId);
        EditorCompat.applyEditor(editor);
    }

    /**
     * Writes any boolean key through the same PreferenceUtils helper that the named boolean
     * setters use.
     */
    public static void setBoolean(Context ctx, String key, boolean val) {
        PreferenceUtils.saveBoolean(ctx, key, val);
    }

    /**
     * Stored with apply() under "st_mappkg"; no getter for it exists in this class.
     */
    public static void setStMapPkg(Context ctx, String stPkg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("st_mappkg", stPkg).apply();
    }

    public static void setOverlayMapSelection(Context ctx, int saveId) {
        IntPrefSaver.saveInt(ctx, "overlaymapselection", saveId);
    }

    /**
     * Returns 0 when unset; no method in this class writes "onlinemapselection".
     */
    public static long getOnlineMapSelection(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong("onlinemapselection", 0L);
    }

    public static void setWptVisible(Context ctx, boolean visible) {
        PreferenceUtils.saveBoolean(ctx, "wptvisible", visible);
    }

    /**
     * Defaults to true, unlike most of the boolean options read below.
     */
    public static boolean isAutoMap(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("automap", true);
    }

    public static boolean isShowRouteHints(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("showroutehints", false);
    }

    public static boolean isAnchorAlarm(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("anchoralarm", false);
    }

    /**
     * Returns 10 when unset; this class never writes "zoomlevel".
     */
    public static int getZoomLevel(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("zoomlevel", 10);
    }

    public static boolean isAnchorAlarmFromWpt(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("anchoralarmfromwpt", false);
    }

    public static boolean isWorkAsSmsProvider(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("workassmsprovider", false);
    }

    /**
     * Unset text falls back to "3.0", and text that fails Float.parseFloat keeps 3.0f, so both
     * give the same result.
     */
    public static float getCalculateSpeed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String speedStr = prefs.getString("calculatespeed", "3.0");
        float speed = 3.0f;
        try {
            speed = Float.parseFloat(speedStr);
        } catch (NumberFormatException nfe) {
        }
        return speed;
    }

    /**
     * Maps the unit text, ignoring case, to a code: kn 0, mph 1, km/h 2, m/s 3, minkm 4, minmi 5.
     * Any other text returns 2, the same code as km/h, although the unset default "kn" returns 0.
     */
    public static int getSpeedFormat(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String speedFormat = prefs.getString("calculatespeedformat", "kn");
        if (speedFormat.equalsIgnoreCase("kn")) return 0;
        if (speedFormat.equalsIgnoreCase("mph")) return 1;
        if (speedFormat.equalsIgnoreCase("km/h")) return 2;
        if (speedFormat.equalsIgnoreCase("m/s")) return 3;
        if (speedFormat.equalsIgnoreCase("minkm")) return 4;
        if (speedFormat.equalsIgnoreCase("minmi")) return 5;
        return 2;
    }

    /**
     * Same mapping as getSpeedFormat, read from "speedlimitformat": "MPH" gives 1 and "knots"
     * gives 2.
     */
    public static int getSpeedLimitFormat(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String speedFormat = prefs.getString("speedlimitformat", "kn");
        if (speedFormat.equalsIgnoreCase("kn")) return 0;
        if (speedFormat.equalsIgnoreCase("mph")) return 1;
        if (speedFormat.equalsIgnoreCase("km/h")) return 2;
        if (speedFormat.equalsIgnoreCase("m/s")) return 3;
        if (speedFormat.equalsIgnoreCase("minkm")) return 4;
        if (speedFormat.equalsIgnoreCase("minmi")) return 5;
        return 2;
    }

    /**
     * Converts the size name to a number in steps of 3 from 12 (tiny) to 24 (big); unknown names
     * give 18, the same as "medium".
     */
    public static int getWptViewLabelSize(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String size = prefs.getString("wptviewlabel_list", "medium");
        if (size.equalsIgnoreCase("tiny")) return 12;
        if (size.equalsIgnoreCase("small")) return 15;
        if (size.equalsIgnoreCase("medium")) return 18;
        if (size.equalsIgnoreCase("large")) return 21;
        if (size.equalsIgnoreCase("big")) return 24;
        return 18;
    }

    public static boolean isWindRouting(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("windrouting", true);
    }

    public static void setWindType(Context ctx, int val) {
        IntPrefSaver.saveInt(ctx, "windtype", val);
    }

    /**
     * Stored as text. Unset and unparsable text both give 2, and "5" gives 5.
     */
    public static int getZoomLevelLimit(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String zoomLevelLimitStr = prefs.getString("zoomlevellimit", "2");
        int zoomLevelLimit = 2;
        try {
            zoomLevelLimit = Integer.valueOf(zoomLevelLimitStr);
        } catch (NumberFormatException nfe) {
        }
        return zoomLevelLimit;
    }

    public static boolean isShowBearing(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("showbearing_toggle", true);
    }

    public static boolean isUsePolarData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("usepolardata", false);
    }

    public static String getPolarFile(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("polarfile", "default.csv");
    }

    /**
     * Parsed with Long.parseLong and no catch, so stored text that is not a whole number throws
     * NumberFormatException; unset gives -1.
     */
    public static long getWorldMapId(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return Long.parseLong(prefs.getString("worldmapid", "-1"));
    }

    /**
     * The boat getters read float-typed keys with fixed defaults; no method in this class writes
     * them.
     */
    public static float getBoatBestSpeed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boatbestspeed", 5.0f);
    }

    public static float getBoatBestAngle(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boatbestangle", 50.0f);
    }

    public static float getBoatLength(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boat_length", 7.0f);
    }

    public static float getBoatWidth(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boat_width", 2.2f);
    }

    public static float getBoatHeight(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boat_height", 2.5f);
    }

    public static float getBoatDraft(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boat_draft", 1.2f);
    }

    public static float getBoatEngineLiter(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getFloat("boat_engineliter", 1.0f);
    }

    /**
     * Read as an int with default 100, unlike the line sizes below, which are stored as text.
     */
    public static int getOvlTrans(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("ovltrans", 100);
    }

    /**
     * Stored as text and parsed with Integer.parseInt and no catch; unset gives 0, while
     * non-numeric text throws NumberFormatException.
     */
    public static int getMigrationState(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String migrationStateStr = prefs.getString("migration_state", "0");
        return Integer.parseInt(migrationStateStr);
    }

    /**
     * Unset and unparsable text both give 5, and "8" gives 8.
     */
    public static int getTrackLineSize(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sizeStr = prefs.getString("tracklinesize", "5");
        int size = 5;
        try {
            size = Integer.valueOf(sizeStr);
        } catch (NumberFormatException nfe) {
        }
        return size;
    }

    /**
     * Colours are packed ARGB ints; the defaults are opaque red here and opaque green in
     * getRouteColor.
     */
    public static int getTrackColor(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("trackcolor2", 0xffff0000);
    }

    public static int getRouteColor(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("routecolor2", 0xff00ff00);
    }

    /**
     * Same parsing and default as getTrackLineSize, but read from "routelinesize".
     */
    public static int getRouteLineSize(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sizeStr = prefs.getString("routelinesize", "5");
        int size = 5;
        try {
            size = Integer.valueOf(sizeStr);
        } catch (NumberFormatException nfe) {
        }
        return size;
    }

    /**
     * Example: "40" returns 40. "6" is rewritten to "25" in the store and returns 25. "abc"
     * returns 25 and leaves the store unchanged.
     */
    public static int getRouteProximity(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sizeStr = prefs.getString("routeproximity", "25");
        int size = 25;
        try {
            size = Integer.valueOf(sizeStr);
            // values below 10 are reset to the default
            if (size < 10) {
                // Storing the default means later reads return 25 without going through the reset
                // again.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("routeproximity", "25");
                EditorCompat.applyEditor(ed);
                size = 25;
            }
        } catch (NumberFormatException nfe) {
        }
        return size;
    }

    public static int getVirtualPositionRadius(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sizeStr = prefs.getString("virtualpositionradius", "5");
        // stored in km, returned in metres
        int size = 5000;
        // Example: "3" gives 3000; unparsable text keeps 5000, which is also the unset result.
        try {
            size = Integer.valueOf(sizeStr) * 1000;
        } catch (NumberFormatException nfe) {
        }
        return size;
    }

    public static boolean isKeepLight(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("keeplight", false);
    }

    public static boolean isRouteCenter(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("routecenter",false);
    }

    /**
     * Kept apart from getImportDir but with the same StoragePaths.rootDir fallback.
     */
    public static String getMapImportDir(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("mapimportdir", StoragePaths.rootDir);
    }

    public static boolean isShowDistanceRing(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("showdistancering", false);
    }

    /**
     * The three distance-ring values are plain ints with fixed defaults (930, 3 and 0); no method
     * in this class writes them.
     */
    public static int getDistanceRingDistance(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("distanceringdistance", 930);
    }

    public static int getDistanceRingSize(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("distanceringsize", 3);
    }

    public static int getDistanceRingUnit(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("distanceringunit", 0);
    }

    /**
     * Integer.decode also accepts hex such as "0x10" (16) and leading-zero octal such as "010"
     * (8); text it cannot parse throws NumberFormatException.
     */
    public static int getNoneDockMode(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String val = prefs.getString("nonedockmode", "0");
        return Integer.decode(val);
    }

    /**
     * Unlike most getters here, this returns null when the key is unset.
     */
    public static String getExtraLayoutTheme(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("extralayouttheme", null);
    }

    public static boolean isNeverOnline(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("neveronline", false);
    }

    /**
     * Only the exact strings "0" to "7" map to their number; anything else, such as "8" or " 1",
     * returns 0, the same as unset.
     */
    public static int getProfileViewPosition(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String posStr = prefs.getString("profileview_list", "0");
        if (posStr.equalsIgnoreCase("0")) return 0;
        if (posStr.equalsIgnoreCase("1")) return 1;
        if (posStr.equalsIgnoreCase("2")) return 2;
        if (posStr.equalsIgnoreCase("3")) return 3;
        if (posStr.equalsIgnoreCase("4")) return 4;
        if (posStr.equalsIgnoreCase("5")) return 5;
        if (posStr.equalsIgnoreCase("6")) return 6;
        if (posStr.equalsIgnoreCase("7")) return 7;
        return 0;
    }

    public static boolean isGenPolarData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("genpolardata", false);
    }

    /**
     * Generic accessors for any key. getInt throws ClassCastException when the key holds a non-int
     * value, such as the keys that this class stores as text.
     */
    public static void setInt(Context ctx, String key, int val) {
        IntPrefSaver.saveInt(ctx, key, val);
    }

    public static int getInt(Context ctx, String key, int defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt(key, defValue);
    }

    public static void setString(Context ctx, String key, String val) {
        StringPrefSaver.saveString(ctx, key, val);
    }

    /**
     * Returns defValue, which may be null, when the key is absent.
     */
    public static String getString(Context ctx, String key, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(key, defValue);
    }

    // Members that callers elsewhere use.

    public static void setAisVisible(Context ctx, boolean visible) { PreferenceUtils.saveBoolean(ctx, "aisvisible", visible); }

    /**
     * Defaults to true when "showtarget" has never been written.
     */
    public static boolean isShowTarget(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showtarget", true);
    }

    /** 1 draws the crosshair at the map centre, 0 not (setting "showcrosshair"). */
    public static int getCrosshairMode(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showcrosshair", false) ? 1 : 0;
    }

    /** Creates the cache of the waypoint icons when there is none yet. */
    public static void loadIcons(Context ctx) {
        // Lazy creation of a static cache shared through WaypointManager: the first call builds
        // it, and later calls keep the existing cache.
        if (WaypointManager.imageCache == null)
            WaypointManager.imageCache = new BitmapCache(50, StoragePaths.iconDir);
    }

    /** After an import the last of the waypoints becomes the last waypoint. */
    public static void storeRoutes(Context ctx, List<Waypoint> waypoints) {
        // An empty list leaves "lastwptid" unchanged; otherwise the id of the final element is
        // stored, so ids 4, 9, 12 store 12.
        if (!waypoints.isEmpty())
            setLastWptId(ctx, waypoints.get(waypoints.size() - 1).wayPointId);
    }
}
