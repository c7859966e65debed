/*
 * Writes a maps.xml with one quadkey source spread over two hosts and two WMS sources, then loads
 * it with an XmlLoaderThread. It checks the labels collected into the list, and the tile URLs and
 * cache keys of MapManager.tileSourceList. The loader is joined before any check, so the list and
 * the tile sources are complete when they are read.
 */
package app.track;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file maps.xml read as MapManager reads it at start; the tile URLs of its online and WMS sources. */
@RunWith(RobolectricTestRunner.class)
public class MapListParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsSourcesAndBuildsTileUrls() throws Exception {
        File maps = folder.newFile("maps.xml");
        // In XML, &amp; is an escaped &, so the parsed paths carry a plain & in their query
        // strings.
        Files.write(maps.toPath(), ("<maps>"
                + "<map label=\"Quad\" path=\"/%b%/%yi%.png\" host=\"a.127.0.0.1,b.127.0.0.1\" minzoom=\"2\" maxzoom=\"18\" filetype=\"png\"/>"
                + "<wms label=\"Metres\" path=\"/wms?SRS=EPSG:900913&amp;BBOX=%.0f,%.0f,%.0f,%.0f\" host=\"127.0.0.1\" minzoom=\"1\" maxzoom=\"16\" filetype=\"png\" cache=\"m\"/>"
                + "<wms label=\"Degrees\" path=\"/wms?SRS=EPSG:4326&amp;BBOX=%.2f,%.2f,%.2f,%.2f\" host=\"127.0.0.1\" minzoom=\"1\" maxzoom=\"16\" filetype=\"png\"/>"
                + "</maps>").getBytes(StandardCharsets.UTF_8));
        ArrayList<String> names = new ArrayList<>();
        // The loader fills names with the labels, with WMS entries suffixed " (wms)", and fills
        // MapManager.tileSourceList in file order.
        Thread loader = new XmlLoaderThread("MapListParser-Thread", maps, names);
        loader.start();
        loader.join();

        assertEquals(Arrays.asList("Quad", "Metres (wms)", "Degrees (wms)"), names);
        // quadkey of zoom 2, column 3, row 1; row counted from the south; hosts taken in turn
        assertEquals("http://b.127.0.0.1/13/2.png", MapManager.tileSourceList.get(0).getTileUrl(3, 1, 2));
        // A second call for the same tile uses the other host, so the hosts alternate from call to
        // call.
        assertEquals("http://a.127.0.0.1/13/2.png", MapManager.tileSourceList.get(0).getTileUrl(3, 1, 2));
        // This source has no cache attribute and its key sits under cache/. The WMS source with
        // cache="m" gets m/ instead. The file name is zoom_column_row.
        assertEquals("cache/2_3_1.png.cache", MapManager.tileSourceList.get(0).getTileCacheKey(3, 1, 2));
        // the north-west tile of zoom 1, in Web Mercator metres and in degrees
        assertEquals("http://127.0.0.1/wms?SRS=EPSG:900913&BBOX=-20037508,0,0,20037508", MapManager.tileSourceList.get(1).getTileUrl(0, 0, 1));
        assertEquals("m/1_0_0.png.cache", MapManager.tileSourceList.get(1).getTileCacheKey(0, 0, 1));
        // The EPSG:4326 path formats with two decimals. The north edge of 85.05 is the Web
        // Mercator latitude limit, where the metre box above ends at 20037508.
        assertEquals("http://127.0.0.1/wms?SRS=EPSG:4326&BBOX=-180.00,0.00,0.00,85.05", MapManager.tileSourceList.get(2).getTileUrl(0, 0, 1));
    }
}
