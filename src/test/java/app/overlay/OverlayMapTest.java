/*
 * Checks that an overlay map fetched from a local HTTP server is blended over the base map. The
 * test rewrites the shipped overlays.xml so every host points at that server, strips the https
 * attribute and lowers minzoom from 9 to 2. It then picks the first overlay in the overlay menu,
 * and finally sets the transparency to half. pixel polls the screen until overlay tiles arrive,
 * and each asserted colour follows from magenta tiles lying over the base colour.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.export.TransparencyOverlay;
import app.files.StoragePaths;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

/** An overlay map chosen in the overlay button's menu lies over the map, as transparent as its panel sets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayMapTest {

    /** An overlay tile server on 127.0.0.1: every tile solid magenta. */
    static String startOverlayServer() throws Exception {
        // Port 0 lets the OS pick a free port; the returned host:port string reads that port back
        // from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request, whatever its path, gets the same 256 x 256 magenta PNG, so the
            // overlay colour is known for any tile coordinates.
            Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            tile.eraseColor(Color.MAGENTA);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            tile.compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The map's pixel at a point, once the overlay's tiles have come in (its green falls). */
    static int pixel(int x, int y, int greenBelow) throws Exception {
        int p = 0;
        // Always takes at least one sample, then stops once green falls below greenBelow or after
        // 50 tries. With 256 the condition can never hold, so exactly one sample is taken; with 3
        // it waits for near-pure magenta.
        for (int i = 0; i < 50 && (i == 0 || Color.green(p) >= greenBelow); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            p = LaunchApp.drawScreen(SynoVia.mapFragment.getActivity()).getPixel(x, y);
            // idleFor only advances the looper clock, so the real sleep gives background tile
            // loads time to finish.
            Thread.sleep(100);
        }
        return p;
    }

    @Test
    public void anOverlayMapLiesOverTheMapAsTransparentAsItsPanelSets() throws Exception {
        LaunchApp.launch();
        // The user's overlay list (the shipped one, its host on this machine).
        String shipped = new String(Files.readAllBytes(new File(StoragePaths.confDir, "overlays.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(shipped.contains("label=\"Seamarks\""));
        // The regex replaces every host attribute in the file, not just the Seamarks entry.
        Files.write(new File(StoragePaths.confDir, "overlays.xml").toPath(), shipped.replaceAll("host=\"[^\"]*\"", "host=\"" + startOverlayServer() + "\"")
                .replace("http=\"https\"", "").replace("minzoom=\"9\"", "minzoom=\"2\"").getBytes(StandardCharsets.UTF_8));
        int[] at = new int[2];
        MapFragmentBase.mapView.getLocationInWindow(at);
        int x = at[0] + 20, y = at[1] + MapFragmentBase.mapView.getHeight() - 20;

        int base = pixel(x, y, 256);

        // "Overlay map", its first entry.
        AlertDialog list = LayerTogglesTest.overlayMenu(1);
        assertEquals("Seamarks", list.getListView().getAdapter().getItem(0).toString());
        shadowOf(list).clickOnItem(0);
        // At full opacity the pixel must be pure magenta within 2: red 255, green 0.
        int full = pixel(x, y, 3);
        assertEquals(255, Color.red(full), 2);
        assertEquals(0, Color.green(full), 2);

        // "Transparency": half of it, and the panel closed.
        LayerTogglesTest.overlayMenu(2);
        View panel = ((TransparencyOverlay) MapFragmentBase.mapContainer).panel;
        ((SeekBar) panel.findViewById(R.id.seekTrans)).setProgress(50);
        panel.findViewById(R.id.closewptfrommap).performClick();
        int half = pixel(x, y, 256);
        // Progress 50 mixes the two evenly, so green halves (magenta has none) and red averages
        // with 255; e.g. a base red of 170 gives 212.
        assertEquals(Color.green(base) / 2, Color.green(half), 3);
        assertEquals((Color.red(base) + 255) / 2, Color.red(half), 3);
    }
}
