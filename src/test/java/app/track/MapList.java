package app.track;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;

/** The map list and map view as the main screen joins them: maps imported, chosen and drawn. */
public final class MapList {

    private MapList() {
    }

    /** The map manager as the main screen creates it, with the list loaded from the database. */
    public static void start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a later start waits for its own load, not the flag an earlier one left set
        MapManager.scanned = false;
        new MapManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        for (int i = 0; i < 500 && !MapManager.scanned; i++) {
            Thread.sleep(10);
        }
        assertTrue(MapManager.scanned);
    }

    /** A picked file imported into the list, as the list's import does. */
    public static RouteArea importMap(String path) {
        assertTrue(path, MapManager.addMapPath(path));
        return MapManager.maps.get(MapManager.maps.size() - 1);
    }

    /**
     * The map chosen in the list, shown at a position on a 256 pixel view; drawn until the pixel
     * in the middle has the expected colour (tiles load in the background), or for three seconds.
     */
    public static Bitmap show(RouteArea map, int latE6, int lonE6, int zoom, int expected) throws InterruptedException {
        SynoVia.mapFragment = new MapFragmentBase();
        SynoVia.resumed = true;
        MapView view = new MapView(RuntimeEnvironment.getApplication(), SynoVia.mapFragment);
        view.layout(0, 0, 256, 256);
        view.switchMapSource(zoom, map.routeId, 0);
        view.setCenter(latE6, lonE6, zoom);
        Bitmap shown = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 300 && shown.getPixel(128, 128) != expected; i++) {
            view.draw(new Canvas(shown));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shown;
    }

    /**
     * The map chosen in the maps list and Back pressed: the main screen shows it, here centred on a
     * position at a zoom; its map view is drawn until the pixel in the middle has the expected
     * colour (tiles load in the background), or for three seconds. Returns that pixel.
     */
    public static int showOnMainScreen(SynoVia main, RouteArea map, int latE6, int lonE6, int zoom, int expected) throws InterruptedException {
        main.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("map", "new").putExtra("maptype", "offline").putExtra("id", map.routeId));
        SynoVia.mapFragment.setZoomLevel(zoom);
        SynoVia.mapFragment.centerOn(latE6 / 1e6, lonE6 / 1e6);
        return mainScreenCentre(expected);
    }

    /** The main screen's map view drawn until the pixel in the middle has the expected colour, or for three seconds; returns that pixel. */
    public static int mainScreenCentre(int expected) throws InterruptedException {
        MapView view = MapFragmentBase.mapView;
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 300 && shown.getPixel(view.getWidth() / 2, view.getHeight() / 2) != expected; i++) {
            view.draw(new Canvas(shown));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The main screen's map view, drawn once. */
    public static Bitmap mainScreen() {
        MapView view = MapFragmentBase.mapView;
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    /** A red 256 pixel tile as PNG, the tile that the map tests serve and look for. */
    public static byte[] redTile() {
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** lake.mbtiles in folder: metadata Lake over 8.4–8.8 E, 47.4–47.9 N, and the tile 10/536/666 when one is given. */
    public static File lakeMbtiles(File folder, byte[] tile) {
        File file = new File(folder, "lake.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('name', 'Lake'), ('format', 'png'), ('bounds', '8.4,47.4,8.8,47.9')");
        if (tile != null) {
            db.execSQL("INSERT INTO tiles VALUES (10, 536, 666, ?)", new Object[]{tile});
        }
        db.close();
        return file;
    }
}
