/*
 * Imports KML into TrackDatabase as one track per Placemark, with this SAX handler keeping all
 * parse state in its fields. A Placemark start inserts an empty track row and marks it pending.
 * Coordinates text is split into points that pass through a TrackRecorder and a batch buffer
 * written by bulk insert. The Placemark end writes stats and centre into the row and adds its id
 * to ids, which parseTrackIds returns. A LinearRing or Point inside a Placemark, or a Placemark
 * with no kept points, deletes the pending row, and parseTrackIds deletes a row left pending by a
 * failed parse.
 */
package app.track;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.geo2.TileMath;

public class KmlParser extends DefaultHandler {

    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").setTimeZone(new SimpleTimeZone(0, "UTC"));
        Pattern.compile("^(\\.\\d+)?"
                + "(?:Z|([+-])(\\d{2}):(\\d{2}))?$"); // Z or +HH:MM or -HH:MM
    }

    public Locator locator;
    public String text;
    public Track track;
    public TrackPoint lastPoint;
    public TrackRecorder recorder;
    public int pointCount;
    public TrackDatabase database;
    public boolean inPlacemark;
    public int depth, coordinatesDepth;
    public boolean trackPending;
    /**
     * flushPoints writes only the first bufferCount slots; later slots keep old references, which
     * the next batch overwrites.
     */
    private static final int BULK_INSERT_SIZE = 512;
    public TrackPoint[] pointBuffer = new TrackPoint[BULK_INSERT_SIZE];
    public int bufferCount = 0;
    /**
     * Start the parsing of the supplied InputStream;
     * 
     * @return the ids of the imported tracks
     */
    public static long[] parseTrackIds(
            InputStream inputStream, TrackDatabase database)
        throws IOException, ParserConfigurationException, SAXException {

        SAXParserFactory factory = SAXParserFactory.newInstance();

        // No namespace processing; element names are reported as written, with their prefixes.
        factory.setFeature("http://xml.org/sax/features/namespaces", false);
        // Because of this, a prefixed tag such as kml:Placemark keeps its full name and fails
        // every equals check in the handlers below.
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

        final KmlParser kmlParser = new KmlParser(database);
        final SAXParser saxParser = factory.newSAXParser();
        // The parser is given a character stream, so the bytes are decoded here with the platform
        // default charset, not by the parser from the XML declaration.
        final InputStreamReader reader = new InputStreamReader(inputStream);
        final InputSource inputSource = new InputSource();

        inputSource.setCharacterStream(reader);

        try {
            final long start = System.currentTimeMillis();

            saxParser.parse(inputSource, kmlParser);

            final long end = System.currentTimeMillis();
            int count = kmlParser.ids.size();
            final long[] ids = new long[count];

            for (int i = 0; i < count; i++)
                ids[i] = kmlParser.ids.get(i);

            return ids;
        } finally {
            // trackPending is still true only if a Placemark never reached its end tag, as when
            // parse throws; that half-imported row is deleted here.
            kmlParser.discardPending();
        }
    }

    public int segmentStart = 1;

    public final void flushPoints() {
        if (bufferCount <= 0)
            return;
        
        track.state = segmentStart;
        database.bulkInsertTrackPoints(pointBuffer, bufferCount, track.id, track.state);
        bufferCount = 0;
    }



    public final List<Long> ids;
    
    /**
     * Deletes a track whose import did not complete.
     */
    public void discardPending() {
        if (trackPending) {
            database.deleteTrack(track.id);
            trackPending = false;
        }
    }
    
    /**
     * Handles end element for the corresponding start element.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!inPlacemark)
            return;

        if (qName.equals("name")) {
            // depth is 1 only for a direct child of the Placemark, because startElement raised it
            // once on entering that child; a name nested one level deeper sees depth 2 and is
            // ignored.
            if ((depth == 1) && text != null)
                track.name = text.toString().trim();
        } else if (qName.equals("description")) {
            if ((depth == 1) && text != null)
                track.description = text.toString().trim();
        } else if (qName.equals("coordinates")) {
            final String coords[] = text.toString().trim().split("\n");
            String points[];
            if (coords.length < 2)
                points = text.toString().trim().split("\\s+");
            else
                points = text.toString().trim().split("\\s+");

            // Each whitespace-separated tuple is lon,lat or lon,lat,alt: 10.5,47.2,500 gives
            // longitude 10.5, latitude 47.2 and a valid altitude of 500, while 10.5,47.2 leaves
            // altitudeValid unset.
            for (int i = 0; i < points.length; i++) {
                TrackPoint wpt = new TrackPoint();
                String p[] = points[i].trim().split(",");
                if (p[0] != null)
                    wpt.longitude = Double.parseDouble(p[0]);
                if (p[1] != null)
                    wpt.latitude = Double.parseDouble(p[1]);
                if (p.length > 2 && p[2] != null) {
                    wpt.altitude = Double.parseDouble(p[2]);
                    wpt.altitudeValid = true;
                }
                // An invalid point is dropped unless its longitude exceeds 180; then it is shifted
                // one turn west and checked again, so 190 becomes -170.
                if (!TileMath.isValid(wpt)) {
                    if (wpt.longitude <= +180)
                        continue;
                    wpt.longitude -= +360;
                    if (!TileMath.isValid(wpt))
                        continue;
                }

                // The first kept point creates the recorder, and that constructor resumes it, so
                // addLocation accepts points instead of rejecting them as paused.
                if (recorder== null)
                    recorder = new TrackRecorder(wpt.timestamp);

                recorder.addLocation(wpt, wpt.timestamp);

                pointBuffer[bufferCount] = wpt;
                ++bufferCount;
                ++pointCount;
                if (bufferCount >= BULK_INSERT_SIZE)
                    flushPoints();
                // The first point of the first coordinates element is flushed at once, so the
                // database id of its row can be stored in track.startTime.
                if (lastPoint == null && coordinatesDepth == 1) {
                    flushPoints();
                    track.startTime = database.getLastTrackPointId(track.id);
                }
                lastPoint = wpt;
            }
        } else if (qName.equals("Placemark")) {
            // lastPoint is set only once a point is kept, so a Placemark without usable
            // coordinates takes the else branch and its inserted row is deleted.
            if (lastPoint != null) {
                flushPoints();
                recorder.pause(lastPoint.timestamp);
                track.state = segmentStart;
                flushPoints();
                // After the flush, the last inserted row holds this Placemark's final point, and
                // its id goes into track.endTime.
                track.endTime = database.getLastTrackPointId(track.id);

                track.pointCount = pointCount;
                track.stats = recorder.getStats();
                int latitudeE61 = recorder.getStats().getMaxLatitude();
                int latitudeE6 = recorder.getStats().getMaxLatitude();
                track.centerLat = ProgressMathLow.computeProgress(recorder,
                        latitudeE6, 2, latitudeE61);

                // Longitudes are integers in which 360000000 is a full turn. On a dateline
                // crossing the minimum moves one turn east before the midpoint is taken, and a
                // result past 180000000 is folded back: min -170000000 becomes 190000000, with max
                // 175000000 the midpoint is 182500000, stored as -177500000.
                int latitudeE62 = recorder.getStats()
                        .getMinLongitude();
                if (recorder.getStats().crossesDateline)
                        latitudeE62 += 360000000;
                final int longitudeE6 = (recorder.getStats()
                        .getMaxLongitude()
                        + (latitudeE62
                        - recorder.getStats()
                                .getMaxLongitude()) / 2);
                track.centerLon = longitudeE6 > 180000000 ? longitudeE6 - 360000000
                        : longitudeE6;
                
                database.updateTrack(track);
                ids.add(track.id);
                            
                // The row is now complete, so the finally block must not delete it; clearing
                // lastPoint and recorder lets the next Placemark start fresh.
                trackPending = false;
                lastPoint = null;
                recorder = null;
            } else
                discardPending();
            inPlacemark = false;
            depth = 0;
        }
        --depth;
        text = null;
    }



    /**
     * Creates a parser that stores the imported tracks in the given database.
     * 
     * @param database
     *            target of the imported tracks
     */
    public KmlParser(TrackDatabase database) {
        this.database = database;
        this.ids = new ArrayList<Long>();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several calls, so the pieces are joined until an end
        // tag or a reset clears text.
        String str = new String(ch, start, length);
        if (text == null)
            text = str;
        else
            text = text + str;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // Save the locator, so that it can be used for error reporting.
        this.locator = locator;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities are never loaded.
        return new InputSource(new StringReader(""));
    }

    /**
     * Handles start element for XML.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // Inside a Placemark every start tag raises depth. A nested Placemark throws a
        // SAXException that gives the locator's line and column, and the pending row is then
        // deleted by parseTrackIds.
        if (inPlacemark) {
            ++depth;
            // coordinatesDepth is never decremented, so it counts the coordinates elements seen in
            // the current Placemark and is 1 throughout the first one.
            if (qName.equals("coordinates"))
                ++coordinatesDepth;
            else if (qName.equals("name") || qName.equals("description"))
                text = null;
            else if (qName.equals("LineString")) {
                text = null;
                segmentStart = 1;
            } else if (qName.equals("LinearRing") || qName.equals("Point")) {
                text = null;
                // A polygon or point Placemark is dropped: its pending row is deleted, buffered
                // points are discarded, and clearing inPlacemark makes both handlers ignore
                // everything until the next Placemark start.
                discardPending();
                bufferCount = 0;
                lastPoint = null;
                recorder = null;
                inPlacemark = false;
            } else if (qName.equals("Placemark"))
                throw new SAXException("Parsing error at line: " + locator.getLineNumber()
                        + " column: " + locator.getColumnNumber() + ". "
                        + "Invalid KML detected");
        } else if (qName.equals("Placemark")) {
            inPlacemark = true;
            depth = 0;
            track = new Track();
            track.state = segmentStart;
            pointCount = 0;
            coordinatesDepth = 0;
            // The row id is parsed from the last path segment of insertTrack's result; a
            // non-numeric segment makes parseLong throw, which ends the parse.
            track.id = Long.parseLong(database.insertTrack(track).getLastPathSegment());
            trackPending = true;
        }
    }
}
