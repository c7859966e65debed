/*
 * A SAX handler that either collects GPX waypoints or stores tracks and routes with their points,
 * depending on the mode chosen at construction. Character data builds up in text between element
 * events; startElement creates the current Track, TrackPoint or Waypoint and endElement fills or
 * finishes it. Track points go to the database in batches, and a track row is inserted before its
 * points and updated with statistics when its element closes.
 */
package app.track;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads GPX. parse hands the wpt elements to WaypointManager.importList; parseTrackIds stores each
 * trk and rte as a route (state 1) with its points, as KmlParser does for placemarks. TcxParser
 * reuses the track building with TCX's element names.
 */
public class GpxParser extends DefaultHandler {
	private static final int BULK_INSERT_SIZE = 512;

	public final TrackDatabase database;
	public final boolean readTracks;
	public final List<Long> ids = new ArrayList<Long>();
	public long waypointCount = 0;
	public Track track;
	public TrackPoint point;
	public Waypoint waypoint;
	public TrackRecorder recorder;
	/**
	 * Points wait here until flushPoints writes them in one bulk insert; bufferCount is how many
	 * slots are filled.
	 */
	public TrackPoint[] pointBuffer = new TrackPoint[BULK_INSERT_SIZE];
	public int bufferCount = 0;
	public int pointCount = 0;
	public final StringBuilder text = new StringBuilder();

	public GpxParser(TrackDatabase database, boolean readTracks) {
		this.database = database;
		this.readTracks = readTracks;
	}

	/** Returns the number of waypoints added to WaypointManager.importList. */
	public static long parse(InputStream input, TrackDatabase database)
			throws IOException, ParserConfigurationException, SAXException {
		return run(input, new GpxParser(database, false)).waypointCount;
	}

	/** Returns the ids of the stored routes. */
	public static long[] parseTrackIds(InputStream input, TrackDatabase database)
			throws IOException, ParserConfigurationException, SAXException {
		return run(input, new GpxParser(database, true)).idArray();
	}

	public static <T extends GpxParser> T run(InputStream input, T parser)
			throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes localName the plain element name, which every comparison in
		// the handler uses.
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(new InputSource(input), parser);
		} finally {
			// a track left open by a failed parse is removed again
			if (parser.track != null)
				parser.database.deleteTrack(parser.track.id);
		}
		return parser;
	}

	public long[] idArray() {
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ids.get(i);
		return result;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty text, so no external file or address is read
		// while parsing.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing on every start keeps only the text after the latest child element, so a
		// parent's name or desc is not mixed with its children's text.
		text.setLength(0);
		// readTracks selects the mode: tracks and routes are only begun in track mode and
		// waypoints only built in waypoint mode, and points are only read inside an open track.
		if (readTracks && (localName.equals("trk") || localName.equals("rte"))) {
			beginTrack();
		} else if (track != null && (localName.equals("trkpt") || localName.equals("rtept"))) {
			point = new TrackPoint();
			// A missing or non-numeric lat or lon throws here, which ends the parse; run then
			// deletes a track still open.
			point.latitude = Double.parseDouble(attributes.getValue("lat"));
			point.longitude = Double.parseDouble(attributes.getValue("lon"));
		} else if (!readTracks && localName.equals("wpt")) {
			waypoint = new Waypoint();
			waypoint.sourceId = WaypointManager.currentGroup.id;
			waypoint.radius = WaypointManager.currentGroup.size;
			waypoint.icon = WaypointManager.currentGroup.sortOrder;
			waypoint.trackName = WaypointManager.currentGroup.iconPath;
			waypoint.altitude = 0;
			waypoint.setLatitude(Double.parseDouble(attributes.getValue("lat")));
			waypoint.setLongitude(Double.parseDouble(attributes.getValue("lon")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if (localName.equals("ele")) {
			setAltitude(value);
		} else if (localName.equals("time")) {
			setTime(value);
		} else if (localName.equals("name")) {
			// A name inside a point belongs to the point, so the track takes it only while no
			// point is open.
			if (waypoint != null)
				waypoint.name = value;
			else if (track != null && point == null)
				track.name = value;
		} else if (localName.equals("desc")) {
			if (waypoint != null)
				waypoint.description = value;
			else if (track != null && point == null)
				track.description = value;
		} else if (localName.equals("trkpt") || localName.equals("rtept")) {
			addPoint();
		} else if (localName.equals("wpt") && waypoint != null) {
			WaypointManager.importList.add(waypoint);
			waypointCount++;
			waypoint = null;
		} else if (localName.equals("trk") || localName.equals("rte")) {
			endTrack();
		}
		text.setLength(0);
	}

	public void setAltitude(String value) {
		if (point != null) {
			point.altitude = Double.parseDouble(value);
			point.altitudeValid = true;
		} else if (waypoint != null) {
			waypoint.altitude = Double.parseDouble(value);
		}
	}

	public void setTime(String value) {
		if (point != null)
			point.timestamp = KmlParser2.parseDateTime(value);
		else if (waypoint != null)
			waypoint.timestamp = KmlParser2.parseDateTime(value);
	}

	/** Inserts the row at once, so the buffered points have a track id. */
	public void beginTrack() {
		track = new Track();
		track.state = 1;
		track.name = "Track";
		pointCount = 0;
		recorder = null;
		track.id = Long.parseLong(database.insertTrack(track).getLastPathSegment());
	}

	public void addPoint() {
		if (point == null || track == null)
			return;
		if (recorder == null)
			recorder = new TrackRecorder(point.timestamp);
		recorder.addLocation(point, point.timestamp);
		pointBuffer[bufferCount++] = point;
		pointCount++;
		// Example with 1025 points: the first is written alone, points 2 to 513 fill the buffer
		// and are written at 513, points 514 to 1025 at 1025, and endTrack finds nothing left.
		if (bufferCount >= BULK_INSERT_SIZE)
			flushPoints();
		// The first point is written at once so the id of its row can be read back as the track's
		// start.
		if (pointCount == 1) {
			flushPoints();
			track.startTime = database.getLastTrackPointId(track.id);
		}
		point = null;
	}

	public void flushPoints() {
		if (bufferCount > 0)
			database.bulkInsertTrackPoints(pointBuffer, bufferCount, track.id, track.state);
		bufferCount = 0;
	}

	/** Stores the statistics and the centre; a track without points is removed. */
	public void endTrack() {
		if (track == null)
			return;
		if (pointCount == 0) {
			database.deleteTrack(track.id);
			track = null;
			return;
		}
		flushPoints();
		TrackStatistics stats = recorder.getStats();
		// The id of the last point row, read after the final flush, becomes the end.
		track.endTime = database.getLastTrackPointId(track.id);
		track.pointCount = pointCount;
		track.stats = stats;
		track.crossesDateline = stats.crossesDateline;
		track.centerLat = ProgressMathLow.computeProgress(recorder, stats.getMaxLatitude(), 2, stats.getMaxLatitude());
		track.centerLon = ProgressMathHigh.computeProgress(recorder, stats.getMaxLongitude(), 2, stats.getMinLongitude());
		database.updateTrack(track);
		// Only completed tracks reach ids, so parseTrackIds returns nothing for a track that
		// failed or had no points; clearing track stops run from deleting this one.
		ids.add(track.id);
		track = null;
	}
}
