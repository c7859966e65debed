package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.map4.WmsTileSource;
import app.tiles.TileSource;

/** Job 64: the list of online map sources is read from maps.xml and gives tile URLs. */
@RunWith(RobolectricTestRunner.class)
public class MapListParserTest {

    @Test
    public void readsOnlineSourcesAndBuildsTileUrls() throws Exception {
        String xml = "<maps>"
                + "<map label=\"Local\" path=\"/%z%/%x%/%y%.png\" host=\"a.127.0.0.1,b.127.0.0.1\""
                + " minzoom=\"2\" maxzoom=\"18\" filetype=\"png\"/>"
                + "<wms label=\"Charts\" path=\"/wms?\" host=\"127.0.0.1\" minzoom=\"1\" maxzoom=\"16\""
                + " filetype=\"png\" cache=\"charts\"/>"
                + "</maps>";
        ArrayList<TileSource> sources = new ArrayList<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new MapListParser(sources));
        reader.parse(new InputSource(new StringReader(xml)));

        assertEquals(2, sources.size());
        TileSource osm = sources.get(0);
        assertEquals("cache", osm.getSourceId());
        assertEquals(2, osm.hostCount);
        assertEquals("http://b.127.0.0.1/5/17/11.png", osm.getTileUrl(17, 11, 5));
        assertEquals("http://a.127.0.0.1/5/17/11.png", osm.getTileUrl(17, 11, 5));
        assertTrue(sources.get(1) instanceof WmsTileSource);
        assertEquals("Charts (wms)", sources.get(1).getSourceName());
        assertEquals("charts", sources.get(1).getSourceId());
    }
}
