package app.map5;

import static org.junit.Assert.assertEquals;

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
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;

/** Job 57: a vector map is imported, chosen and drawn on the main screen through the renderer stand-in with the render theme chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void drawsMapWithChosenTheme() throws Exception {
        // the header of a .map file: bounds 47..48 N, 8..9 E (away from the start position), start position 47.5 N 8.5 E
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(bytes);
        map.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        map.writeInt(0);
        map.writeInt(3);
        map.writeLong(0);
        map.writeLong(0);
        map.writeInt(47000000);
        map.writeInt(8000000);
        map.writeInt(48000000);
        map.writeInt(9000000);
        map.writeShort(256);
        map.writeByte(8);
        map.write("Mercator".getBytes(StandardCharsets.US_ASCII));
        map.writeByte(0x40);
        map.writeInt(47500000);
        map.writeInt(8500000);
        File file = new File(folder.getRoot(), "lake.map");
        Files.write(file.toPath(), bytes.toByteArray());
        File theme = new File(folder.getRoot(), "blue.xml");
        Files.write(theme.toPath(), ("<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#ff0000ff\">"
                + "<stylemenu id=\"menu\" defaultvalue=\"base\" defaultlang=\"en\"><layer id=\"base\" visible=\"true\"><name lang=\"en\" value=\"Base\"/></layer></stylemenu>"
                + "</rendertheme>").getBytes(StandardCharsets.UTF_8));
        AppSettings.setLayoutTheme(RuntimeEnvironment.getApplication(), theme.getPath());

        SynoVia main = (SynoVia) LaunchApp.launch();
        RouteArea area = MapList.importMap(file.getPath());
        // the list holds the file's bounds
        assertEquals(47000000, area.minLat);
        assertEquals(48000000, area.maxLat);
        assertEquals(8000000, area.minLon);
        assertEquals(9000000, area.maxLon);

        // chosen in the map list: the main screen's map shows it
        assertEquals(0xff0000ff, MapList.showOnMainScreen(main, area, 47500000, 8500000, 12, 0xff0000ff));
        assertEquals("menu", MapManager.mapLayer.cachedLayer.prefKey);
    }
}
