package app.map5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.render3.ZoomAnimator;
import app.settings.AppSettings;
import app.settings.SettingsTest;
import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;

/** A vector map is imported, chosen and drawn on the main screen through the renderer stand-in, with the render theme chosen or a built-in one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void drawsMapWithChosenAndBuiltInThemes() throws Exception {
        File file = lake(folder.getRoot(), "lake.map");
        File theme = new File(folder.getRoot(), "blue.xml");
        Files.write(theme.toPath(), ("<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#ff0000ff\">"
                + "<stylemenu id=\"menu\" defaultvalue=\"base\" defaultlang=\"en\"><layer id=\"base\" visible=\"true\"><name lang=\"en\" value=\"Base\"/></layer></stylemenu>"
                + "</rendertheme>").getBytes(StandardCharsets.UTF_8));
        AppSettings.setLayoutTheme(RuntimeEnvironment.getApplication(), theme.getPath());

        SynoVia main = (SynoVia) LaunchApp.launch();
        RouteArea area = MapList.importMap(file.getPath());
        // the list holds the file's bounds
        assertEquals(47460000, area.minLat);
        assertEquals(47510000, area.maxLat);
        assertEquals(8440000, area.minLon);
        assertEquals(8520000, area.maxLon);

        // chosen in the map list: the main screen's map shows it on the theme's background, the lake's north-west
        // corner 29 pixels east and 43 south of the centre
        assertEquals(0xff0000ff, MapList.showOnMainScreen(main, area, 47510000, 8490000, 12, 0xff0000ff));
        Bitmap shown = MapList.mainScreen();
        int x = shown.getWidth() / 2 + 29, y = shown.getHeight() / 2 + 43;
        assertNotEquals(0xff0000ff, shown.getPixel(x + 4, y + 4));
        assertEquals(0xff0000ff, shown.getPixel(x - 4, y + 4));
        assertEquals(0xff0000ff, shown.getPixel(x + 4, y - 4));
        assertEquals("menu", MapManager.mapLayer.cachedLayer.prefKey);
        // the wood, a closed triangle whose last point the reader sums to 8.449999999999998 against its first 8.45, is
        // filled as the lake is
        assertEquals(shown.getPixel(x + 4, y + 4), shown.getPixel(shown.getWidth() / 2 - 92, shown.getHeight() / 2 + 72));

        // the map settings' Load layout on a theme file of the user's while the map is shown: the main screen takes its
        // background
        File sand = new File(folder.getRoot(), "sand.xml");
        Files.write(sand.toPath(), new String(Files.readAllBytes(theme.toPath()), StandardCharsets.UTF_8).replace("#ff0000ff", "#FFFF00").getBytes(StandardCharsets.UTF_8));
        SettingsTabFragmentActivity settings = SettingsTest.openPane(main, 3);
        SettingsTest.choose(settings.currentFragment.findPreference("selecttheme"), "2");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", sand.getPath()));
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(0xffffff00, MapList.mainScreenCentre(0xffffff00));

        // the built-in themes of the map settings, Default and Osmarender: each gives its background, #F8F8F8 (as a
        // 565 tile holds it), to the map chosen next
        for (String builtIn : new String[]{"default", "osmarender"}) {
            AppSettings.setLayoutTheme(RuntimeEnvironment.getApplication(), builtIn);
            area = MapList.importMap(lake(folder.getRoot(), builtIn + ".map").getPath());
            assertEquals(0xfff7f7f7, MapList.showOnMainScreen(main, area, 47510000, 8490000, 12, 0xfff7f7f7));
        }
    }

    @Test
    public void importsFolderOfMapsWithLabelsApart() throws Exception {
        // with labels drawn apart from the tiles, the map list takes in a folder of maps under its name
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("drawmaplabelextra", true).commit();
        lake(folder.newFolder("lakes"), "lake.map");
        MapList.start();
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        assertEquals("lakes", MapList.importMap(new File(folder.getRoot(), "lakes.multimap").getPath()).name);
        // the renderer that read the folder ends its zoom animation thread with it
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ZoomAnimator.AnimationTask && !running.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /**
     * A .map file (format version 3), written here as the format defines it, over 47.46 to 47.51 N and 8.44 to
     * 8.52 E, within the tile 2144/1432 at zoom 12: a lake (natural=water, a closed way) from 47.5 N 8.5 E to
     * 47.47 N 8.52 E, a track (highway=track), a wood (landuse=forest, a closed triangle) from 47.5 N 8.45 E to
     * 47.48 N 8.47 E and a spring (natural=spring).
     */
    static File lake(File folder, String name) throws IOException {
        double top = MercatorProjection.tileYToLatitude(1432, (byte) 12);
        double left = MercatorProjection.tileXToLongitude(2144, (byte) 12);
        // the tile: zoom table (1 point, 2 ways), offset of the first way, the point, then the ways
        ByteArrayOutputStream point = new ByteArrayOutputStream();
        coords(point, top, left, 47480000, 8470000);
        point.write(new byte[]{0x51, 0, 0}); // layer 5, one tag: tag 0; no name
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        tile.write(new byte[]{1, 3, (byte) point.size()});
        point.writeTo(tile);
        way(tile, top, left, 0, 47500000, 8500000, 47500000, 8520000, 47470000, 8520000, 47470000, 8500000, 47500000, 8500000);
        way(tile, top, left, 1, 47510000, 8440000, 47460000, 8450000);
        way(tile, top, left, 2, 47500000, 8450000, 47500000, 8470000, 47480000, 8455000, 47500000, 8450000);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3);
        h.writeLong(0); // file size, set below
        h.writeLong(1700000000000L);
        h.writeInt(47460000);
        h.writeInt(8440000);
        h.writeInt(47510000);
        h.writeInt(8520000);
        h.writeShort(256);
        string(h, "Mercator");
        h.writeByte(0x40); // a start position
        h.writeInt(47500000);
        h.writeInt(8500000);
        h.writeShort(1);
        string(h, "natural=spring");
        h.writeShort(3);
        string(h, "natural=water");
        string(h, "highway=track");
        string(h, "landuse=forest");
        h.writeByte(1); // one zoom interval: base zoom 12, zooms 12 to 12
        h.write(new byte[]{12, 12, 12});
        int start = 24 + header.size() + 16;
        h.writeLong(start);
        h.writeLong(5 + tile.size());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(bytes);
        map.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        map.writeInt(header.size());
        header.writeTo(map);
        map.write(new byte[]{0, 0, 0, 0, 5}); // index: the tile's data at 5
        tile.writeTo(map);
        byte[] all = bytes.toByteArray();
        long size = all.length;
        for (int i = 0; i < 8; i++) {
            all[28 + i] = (byte) (size >>> (56 - 8 * i));
        }
        File file = new File(folder, name);
        Files.write(file.toPath(), all);
        return file;
    }

    /** A way of one tag: its size, sub-tiles, layer 5 and tag, no name, one block of the nodes (latitude, longitude pairs in microdegrees). */
    private static void way(ByteArrayOutputStream tile, double top, double left, int tag, int... nodes) throws IOException {
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(new byte[]{(byte) 0xff, (byte) 0xff, 0x51, (byte) tag, 0, 1, (byte) (nodes.length / 2)});
        coords(way, top, left, nodes[0], nodes[1]);
        for (int i = 2; i < nodes.length; i += 2) {
            signed(way, nodes[i] - nodes[i - 2]);
            signed(way, nodes[i + 1] - nodes[i - 1]);
        }
        tile.write(way.size());
        way.writeTo(tile);
    }

    /** A position as its offsets in microdegrees from the tile's top left corner. */
    private static void coords(ByteArrayOutputStream out, double top, double left, int latitude, int longitude) {
        signed(out, (int) Math.round(latitude - top * 1e6));
        signed(out, (int) Math.round(longitude - left * 1e6));
    }

    /** A signed number: 7 bits a byte while more follow, then 6 bits and the sign. */
    private static void signed(ByteArrayOutputStream out, int value) {
        int rest = Math.abs(value);
        while (rest >= 0x40) {
            out.write((rest & 0x7f) | 0x80);
            rest >>>= 7;
        }
        out.write(rest | (value < 0 ? 0x40 : 0));
    }

    private static void string(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }
}
