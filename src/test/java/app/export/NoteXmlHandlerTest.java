package app.export;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.track.NoteXmlHandler;
import app.track.PointInfo;

/** Job 75: the OSM notes of an area are read into map markers, as NotesOverlay parses them. */
@RunWith(RobolectricTestRunner.class)
public class NoteXmlHandlerTest {

    @Test
    public void readsNotesWithTheirComments() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><osm version=\"0.6\">"
                + "<note lon=\"10.0123\" lat=\"53.5501\"><id>42</id><status>open</status>"
                + "<comments><comment><date>2024-01-02</date><user>anna</user><text>Jetty closed</text></comment>"
                + "<comment><date>2024-01-03</date><text>still closed</text></comment></comments></note>"
                + "<note lon=\"-1.5\" lat=\"-2.25\"><id>7</id><status>closed</status><comments/></note></osm>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/namespaces", false);
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new NoteXmlHandler());
        reader.parse(new InputSource(new StringReader(xml)));

        assertEquals(2, NoteXmlHandler.notes.size());
        PointInfo first = NoteXmlHandler.notes.get(0);
        assertEquals(53.5501, first.lat, 1e-9);
        assertEquals(10.0123, first.lon, 1e-9);
        assertEquals("Note 42 (open)", first.title);
        assertEquals(2, first.lines.size());
        assertEquals("anna: Jetty closed", first.lines.get(0));
        assertEquals("still closed", first.lines.get(1));
        PointInfo second = NoteXmlHandler.notes.get(1);
        assertEquals("Note 7 (closed)", second.title);
        assertEquals(0, second.lines.size());
        assertEquals(-2.25, second.lat, 1e-9);
    }
}
