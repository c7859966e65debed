/*
 * Writes TCX through the TrackStore callbacks, whose names do not match what they write here. stop
 * writes the header and opens Courses, insertPoint opens a Course named after the track, and pause
 * opens a Track. addPoint writes one Trackpoint, resume closes the Track and updatePoint closes
 * the Course. setListener writes a whole waypoint Course, and start closes the root. exportTrack
 * must come first, because every other method writes nothing while output is null.
 */
package app.track;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

/**
 * Writes TCX (Garmin Training Center v2) that TcxParser reads back: a track is a Course with one
 * Track a segment, a waypoint a Course holding one CoursePoint. Same call order as GpxWriter.
 */
public class TrackWriter implements TrackStore {
	public PrintWriter output = null;
	public Track track;

	@Override
	public void exportTrack(Track t, OutputStream outStream) {
		track = t;
		// PrintWriter built on a stream does not flush by itself, so text reaches outStream only
		// when close runs.
		output = new PrintWriter(outStream);
	}

	/** Writes the xml declaration and opens the course list. */
	@Override
	public void stop() {
		if (output != null) {
			output.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			output.println("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">");
			output.println("<Courses>");
		}
	}

	@Override
	public void insertPoint(TrackPoint first) {
		if (output != null && track != null)
			output.println("<Course><Name><![CDATA[" + track.name + "]]></Name>");
	}

	@Override
	public void pause() {
		if (output != null)
			output.println("<Track>");
	}

	@Override
	public void addPoint(TrackPoint p) {
		if (output == null)
			return;
		output.print("<Trackpoint><Time>" + GpxWriter.DATE_FORMAT.format(new Date(p.timestamp)) + "</Time>");
		output.print(position(p.latitude, p.longitude));
		// Altitude is written with one decimal, and only when valid. Locale.US keeps a dot as the
		// separator.
		if (p.altitudeValid)
			output.print(String.format(Locale.US, "<AltitudeMeters>%.1f</AltitudeMeters>", p.altitude));
		output.println("</Trackpoint>");
	}

	@Override
	public void resume() {
		if (output != null)
			output.println("</Track>");
	}

	@Override
	public void updatePoint(TrackPoint last) {
		if (output != null && track != null)
			output.println("</Course>");
	}

	@Override
	public void setListener(Waypoint wpt) {
		if (output != null) {
			output.println("<Course><Name><![CDATA[" + wpt.name + "]]></Name><CoursePoint><Name><![CDATA[" + wpt.name
					+ "]]></Name><Time>" + GpxWriter.DATE_FORMAT.format(new Date(wpt.timestamp)) + "</Time>"
					+ position(wpt.latitude, wpt.longitude) + "<PointType>Generic</PointType></CoursePoint></Course>");
		}
	}

	/** Closes the course list. */
	@Override
	public void start() {
		if (output != null)
			output.println("</Courses></TrainingCenterDatabase>");
	}

	@Override
	public void close() {
		if (output != null) {
			// Closing the PrintWriter also closes the stream given to exportTrack. The null makes
			// any later call a no-op.
			output.close();
			output = null;
		}
	}

	public static String position(double lat, double lon) {
		// Six decimals under Locale.US: latitude 54.5 and longitude 10 give 54.500000 and
		// 10.000000.
		return String.format(Locale.US, "<Position><LatitudeDegrees>%.6f</LatitudeDegrees><LongitudeDegrees>%.6f</LongitudeDegrees></Position>", lat, lon);
	}
}
