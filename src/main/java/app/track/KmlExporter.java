/*
 * Writes a track and waypoints as KML text through a PrintWriter opened by exportTrack. Each
 * callback prints one fixed fragment, so the document is well formed only when they come in this
 * order: stop, insertPoint, then pause, addPoint for each point and resume for each segment,
 * updatePoint, setListener for each waypoint, start and close. Every callback does nothing while
 * no writer is open.
 */
package app.track;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writes KML 2.2 that KmlParser and KmlParser2 read back: a track is a Placemark with one
 * LineString a segment, a waypoint a Placemark with a Point. Same call order as GpxWriter.
 */
public class KmlExporter implements TrackStore {
	public PrintWriter output = null;
	public Track track;

	@Override
	public void exportTrack(Track t, OutputStream outStream) {
		track = t;
		// The writer has no auto flush, so text may stay buffered until close flushes it and
		// closes outStream.
		output = new PrintWriter(outStream);
	}

	/** Writes the xml declaration and opens the document. */
	@Override
	public void stop() {
		if (output != null) {
			output.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			output.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
			output.println("<Document>");
		}
	}

	@Override
	public void insertPoint(TrackPoint first) {
		if (output != null && track != null) {
			output.println("<Placemark>");
			printText(track.name, track.description);
			output.println("<MultiGeometry>");
		}
	}

	@Override
	public void pause() {
		if (output != null)
			output.println("<LineString><coordinates>");
	}

	@Override
	public void addPoint(TrackPoint p) {
		if (output != null)
			output.println(coordinates(p.longitude, p.latitude, p.altitude));
	}

	@Override
	public void resume() {
		if (output != null)
			output.println("</coordinates></LineString>");
	}

	@Override
	public void updatePoint(TrackPoint last) {
		if (output != null && track != null)
			output.println("</MultiGeometry></Placemark>");
	}

	@Override
	public void setListener(Waypoint wpt) {
		if (output != null) {
			output.println("<Placemark>");
			printText(wpt.name, wpt.description);
			output.println("<Point><coordinates>" + coordinates(wpt.longitude, wpt.latitude, wpt.altitude)
					+ "</coordinates></Point>");
			output.println("</Placemark>");
		}
	}

	/** Closes the document. */
	@Override
	public void start() {
		if (output != null)
			output.println("</Document></kml>");
	}

	@Override
	public void close() {
		if (output != null) {
			output.close();
			// Nulling the writer turns any later call into a no-op.
			output = null;
		}
	}

	public void printText(String name, String description) {
		output.println("<name><![CDATA[" + name + "]]></name>");
		output.println("<description><![CDATA[" + description + "]]></description>");
	}

	public static String coordinates(double lon, double lat, double alt) {
		// Locale.US keeps '.' as the decimal separator whatever the device language; longitude
		// comes first as KML requires, e.g. 8.5, 47.25, 410.04 gives 8.500000,47.250000,410.0.
		return String.format(Locale.US, "%.6f,%.6f,%.1f", lon, lat, alt);
	}
}
