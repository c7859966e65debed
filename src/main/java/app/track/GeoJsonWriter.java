/*
 * Writes a track as GeoJSON text, each TrackStore callback printing one fixed fragment. The
 * fragments only nest into valid JSON in this order after exportTrack: stop opens the
 * FeatureCollection, insertPoint opens a feature with its properties, pause opens the LineString
 * coordinates, addPoint writes each coordinate, resume closes the geometry, updatePoint closes the
 * feature, setListener adds waypoint features and start closes the collection. addPoint and
 * setListener share pointCount to place commas.
 */
package app.track;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class GeoJsonWriter implements TrackStore {

	public PrintWriter writer = null;
	public Track track = null;
	public int pointCount;
	
	static {
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public GeoJsonWriter() {
		writer = null;
	}

	@Override
	public void exportTrack(Track track, OutputStream os) {
		this.track = track;
		this.writer = new PrintWriter(os);
		
		this.pointCount = 0;
	}
	
	@Override
	public void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	@Override
	public void addPoint(TrackPoint point) {
		if (++pointCount > Integer.MAX_VALUE) return;

	    if (writer != null) {
	    	// JSON needs a comma before every element but the first, so only the first coordinate
	    	// or waypoint goes without one.
	    	if (pointCount > 1)
	    		writer.println(",");
	    	
	    	// Locale.US keeps the decimal point a dot; GeoJSON orders longitude before latitude,
	    	// e.g. lon 8.5, lat 47.25, alt 400 gives [8.500000, 47.250000, 400.00].
	    	writer.print(String.format(Locale.US, "        [%7.6f, %7.6f, %3.2f]",point.longitude, point.latitude, point.altitude));
	    }
	}

	@Override
	public void updatePoint(TrackPoint point) {
	    if (writer != null) {
	    	writer.println("    }\n");
	    }
	}

	@Override
	public void pause() {
		writer.println(
				"\"geometry\": {\n" +
				"        \"type\": \"LineString\",\n" +
				"        \"coordinates\": [");
	}

	@Override
	public void resume() {
		writer.println(
				"\n" +
				"        ]\n" +
				"      }\n");
	}

	@Override
	public void start() {
	    if (writer != null) {
	    	writer.println(
	    		"  ]\n" +
	    		"}");
	    }
	}

	@Override
	public void stop() {
		if (writer != null)
	    	writer.format(
	    		"{\n" +
				"  \"type\": \"FeatureCollection\",\n" + 
	    		"  \"features\": [\n");
	}

	@Override
	public void insertPoint(TrackPoint point) {
	    if (writer != null)
	    {
	    	writer.println(
	    		"    {\n" +
	    		"      \"type\": \"Feature\",\n" +
	    				"      \"properties\": {\n" +
	    				"      \"creator\": \"SynoVia-1.12.9\",\n");
	    	writer.print(
	    			"      \"name\": \"" + track.name + "\",\n" +
	    			"      \"track-length\": \"" + (int)track.stats.distance + "\",\n" +
	    			"      \"total-time\": \"" + (track.duration / 1000) + "\"\n");

	    	writer.println(" },");
	    }
	}

	@Override
	public void setListener(Waypoint waypoint) {
		if (++pointCount > Integer.MAX_VALUE) return;

		if (writer != null) {
	    	if (pointCount > 1)
	    		writer.println(",");

			writer.println(
		    		"    {\n" +
		    		"      \"type\": \"Feature\",\n" +
		    				"      \"properties\": {\n" +
		    				"        \"name\": \"" + waypoint.name + "\",\n" +
		    				"        \"type\": \"poi\"\n" +
		    				"      },\n" +
							"      \"geometry\": {\n" +
		    				"        \"type\": \"Point\",\n" +
							"        \"coordinates\": ");

			writer.println(String.format(Locale.US, "[%7.6f, %7.6f, %3.2f]",waypoint.longitude, waypoint.latitude, waypoint.altitude));
		    writer.println(
		    				"      }\n" +
		    				"    }");
		}
	}

}
