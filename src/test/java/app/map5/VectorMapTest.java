package app.map5;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.settings.AppSettings;
import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;

/** Job 57: a vector map is imported, chosen and drawn through the renderer stand-in with the render theme chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void drawsMapWithChosenTheme() throws Exception {
        // the header of a .map file: bounds 53..54 N, 9..10 E, start position 53.5 N 9.5 E
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(bytes);
        map.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        map.writeInt(0);
        map.writeInt(3);
        map.writeLong(0);
        map.writeLong(0);
        map.writeInt(53000000);
        map.writeInt(9000000);
        map.writeInt(54000000);
        map.writeInt(10000000);
        map.writeShort(256);
        map.writeByte(8);
        map.write("Mercator".getBytes(StandardCharsets.US_ASCII));
        map.writeByte(0x40);
        map.writeInt(53500000);
        map.writeInt(9500000);
        File file = new File(folder.getRoot(), "elbe.map");
        Files.write(file.toPath(), bytes.toByteArray());
        File theme = new File(folder.getRoot(), "blue.xml");
        Files.write(theme.toPath(), ("<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#ff0000ff\">"
                + "<stylemenu id=\"menu\" defaultvalue=\"base\" defaultlang=\"en\"><layer id=\"base\" visible=\"true\"><name lang=\"en\" value=\"Base\"/></layer></stylemenu>"
                + "</rendertheme>").getBytes(StandardCharsets.UTF_8));
        AppSettings.setLayoutTheme(RuntimeEnvironment.getApplication(), theme.getPath());

        MapList.start();
        RouteArea area = MapList.importMap(file.getPath());
        // the list holds the file's bounds
        assertEquals(53000000, area.minLat);
        assertEquals(54000000, area.maxLat);
        assertEquals(9000000, area.minLon);
        assertEquals(10000000, area.maxLon);

        // chosen in the map list: the map view opens it
        Bitmap shown = MapList.show(area, 53500000, 9500000, 12, 0xff0000ff);
        assertEquals(0xff0000ff, shown.getPixel(128, 128));
        assertEquals("menu", MapManager.mapLayer.cachedLayer.prefKey);
    }
}
