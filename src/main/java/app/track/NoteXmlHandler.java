/*
 * A SAX handler that turns an OSM notes response into PointInfo entries in the static notes list,
 * which startDocument replaces for each parse. startElement opens a PointInfo from the lat and lon
 * of each note element, characters gathers text, and endElement files that text by element name. A
 * note is added only when its closing tag arrives. notes and current are static, so every instance
 * shares them.
 */
package app.track;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the notes of the OSM notes API (&lt;osm&gt;&lt;note lat lon&gt;&lt;id/&gt;&lt;status/&gt;
 * &lt;comments&gt;&lt;comment&gt;&lt;user/&gt;&lt;text/&gt;…) into PointInfo entries: title
 * "Note id (status)", one line per comment.
 */
public class NoteXmlHandler extends DefaultHandler {
    public static CopyOnWriteArrayList<PointInfo> notes;
    /** The note being read. */
    public static PointInfo current;
    public final StringBuilder text = new StringBuilder();
    public String id = "", status = "", user = "";

    @Override
    public void startDocument() {
        notes = new CopyOnWriteArrayList<>();
        current = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at each start keeps a parent's whitespace out of the text of its first child.
        text.setLength(0);
        if ("note".equals(qName)) {
            current = new PointInfo();
            // A note without lat or lon makes parseDouble throw, which ends the parse.
            current.lat = Double.parseDouble(attributes.getValue("lat"));
            current.lon = Double.parseDouble(attributes.getValue("lon"));
            id = "";
            status = "";
        } else if ("comment".equals(qName)) {
            user = "";
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        text.setLength(0);
        // Elements outside a note, such as the root, are dropped here once their text is cleared.
        if (current == null) return;
        switch (qName) {
            case "id": id = value; break;
            case "status": status = value; break;
            case "user": user = value; break;
            // User "mapper" and text "Fixed" give "mapper: Fixed". A comment without a user
            // element keeps the user reset in startElement and gives only the text.
            case "text": current.lines.add(user.length() > 0 ? user + ": " + value : value); break;
            case "note":
                // Id 42 with status closed gives "Note 42 (closed)"; an empty status gives "Note
                // 42".
                current.title = "Note " + id + (status.length() > 0 ? " (" + status + ")" : "");
                notes.add(current);
                current = null;
                break;
            default: break;
        }
    }
}
