/*
 * Serves one red PNG for any path from a local HTTP server that counts requests per path, and
 * points a maps.xml entry at it. show() builds a fresh tile layer and draws it until the layer
 * asks for a redraw, then waits for the cache writes. The test calls show() three times against
 * the same server and cache directory and reads the hit count after each to tell a server fetch
 * from a cache hit.
 */
package app.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.files.StoragePaths;
import app.geo.GeoPoint;
import app.track.MapList;
import app.track.MapManager;
import synovia.tiles.NetworkState;

/** Online tiles from maps.xml, fetched from a tile server on this machine, cached on disk and served again from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileProviderTest {

    HttpServer server;
    /**
     * Concurrent because the server's handler threads update it while the test thread reads it.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void serveTiles() throws Exception {
        byte[] png = MapList.redTile();
        // Port 0 lets the system choose a free port, read back when maps.xml is written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        File conf = new File(StoragePaths.confDir);
        conf.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(conf, "maps.xml"))) {
            // The %z%, %x% and %y% placeholders give request paths like /10/511/340.png, and
            // cache="local" names the cache subfolder checked in the test.
            out.write(("<maps><map label=\"Local\" path=\"/%z%/%x%/%y%.png\" host=\"127.0.0.1:" + server.getAddress().getPort()
                    + "\" minzoom=\"2\" maxzoom=\"18\" filetype=\"png\" cache=\"local\"/></maps>").getBytes("UTF-8"));
        }
        // The static network flag and the shadowed storage state are set before show() builds any
        // layer.
        NetworkState.connected = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Draws the map as MapView does until a tile has come; answers the redraws asked for. */
    private int show() throws InterruptedException {
        int[] drawn = {0};
        // Bound to the main looper, so redraw messages are counted only when the loop below idles
        // that looper.
        Handler redraw = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                drawn[0]++;
            }
        };
        MapTileLayer layer = new MapTileLayer(new ContextWrapper(RuntimeEnvironment.getApplication()),
                MapManager.getTileSource(0), redraw);
        // the provider's highest zoom is the source's maxzoom
        assertEquals(18, layer.tileCache.getMaxZoom());
        Canvas canvas = new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        // At most 200 passes of about 10 ms each, ending at the first redraw; the server fetch
        // runs off the main thread meanwhile.
        for (int i = 0; i < 200 && drawn[0] == 0; i++) {
            layer.setViewport(new GeoPoint(51500000, -100000));
            layer.getSampleSize(10);
            layer.setCenter(0, 0);
            layer.setBounds(256, 256);
            layer.drawTiles(canvas);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        layer.load();
        // the tiles are written to the cache after they are handed on
        layer.tileCache.pool.awaitTermination(5, TimeUnit.SECONDS);
        return drawn[0];
    }

    @Test
    public void fetchesCachesAndServesFromCache() throws Exception {
        assertTrue(show() > 0);
        // At zoom 10 the grid is 1024 tiles per side: x = (−0.1 + 180) / 360 · 1024 ≈ 511.7 gives
        // 511, and latitude 51.5 N maps to row 340.
        assertEquals(1, (int) hits.get("/10/511/340.png"));
        File cached = new File(TileProvider.cacheDir + "local/10_511_340.png.cache");
        assertTrue(cached.getPath(), cached.exists());

        // a new layer takes the tile from the disk cache, not from the server
        assertTrue(show() > 0);
        assertEquals(1, (int) hits.get("/10/511/340.png"));

        // with the cache kept one day, a tile of two days ago is fetched again
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cacheagetype", "1").commit();
        // Backdates the file by two of TileProvider's days, older than the one-day limit just set.
        cached.setLastModified(System.currentTimeMillis() - 2 * TileProvider.dayMillis);
        show();
        assertEquals(2, (int) hits.get("/10/511/340.png"));
    }
}
