package app.track;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads TCX: each Activity and each Course becomes a route (state 1) with its Trackpoints, built
 * as GpxParser builds a trk. CoursePoints are not route points and are skipped.
 */
public class TcxParser {

	/** Returns the ids of the stored routes. */
	public static long[] parse(InputStream input, TrackDatabase database)
			throws IOException, ParserConfigurationException, SAXException {
		return GpxParser.run(input, new Handler(database)).idArray();
	}

	public static class Handler extends GpxParser {
		public boolean inCoursePoint = false;

		public Handler(TrackDatabase database) {
			super(database, true);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (localName.equals("Activity") || localName.equals("Course")) {
				beginTrack();
			} else if (localName.equals("CoursePoint")) {
				inCoursePoint = true;
			} else if (track != null && localName.equals("Trackpoint")) {
				point = new TrackPoint();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String value = text.toString().trim();
			if (inCoursePoint) {
				inCoursePoint = !localName.equals("CoursePoint");
			} else if (point != null && localName.equals("LatitudeDegrees")) {
				point.latitude = Double.parseDouble(value);
			} else if (point != null && localName.equals("LongitudeDegrees")) {
				point.longitude = Double.parseDouble(value);
			} else if (localName.equals("AltitudeMeters")) {
				setAltitude(value);
			} else if (localName.equals("Time")) {
				setTime(value);
			} else if (track != null && point == null && (localName.equals("Name") || localName.equals("Id"))) {
				track.name = value;
			} else if (localName.equals("Trackpoint")) {
				// a Trackpoint without Position (heart rate only) is no route point
				if (point != null && point.latitude == 0 && point.longitude == 0)
					point = null;
				addPoint();
			} else if (localName.equals("Activity") || localName.equals("Course")) {
				endTrack();
			}
			text.setLength(0);
		}
	}
}
