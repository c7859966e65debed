/*
 * Writes a track, route or waypoints as GPX 1.0 text to a stream through the TrackStore callbacks.
 * A well-formed document needs this call order: exportTrack first, then stop for the header,
 * insertPoint to open trk or rte, pause to open a trkseg, addPoint for each point, resume,
 * updatePoint to close trk or rte, setListener for any waypoints, start for the closing gpx tag,
 * and finally close. The writer's only shared state is output, trackType and the Track bound by
 * exportTrack.
 */
package app.track;

import android.text.TextUtils;

import de.dortetia.synovia.SynoVia;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import synovia.services.LogUtils;
import app.geo.GeoFormat;

public class GpxWriter implements TrackStore {
    
    /**
     * Shared by every instance and fixed to UTC with a literal Z, so a timestamp of 0 ms formats
     * as 1970-01-01T00:00:00Z.
     */
    public static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Stays null until exportTrack and again after close. Most writers skip silently while it is
     * null, but pause and resume print without checking, so they need exportTrack first.
     */
    public PrintWriter output = null;
    /**
     * Copied from Track.state. A value of 0 writes trk, trkpt and trkseg elements; any other value
     * writes rte and rtept.
     */
    public int trackType;
    /**
     * Counts both points and waypoints written since exportTrack reset it to zero.
     */
    public int pointCount;
    public Track track;
    
    @Override
    public void addPoint(TrackPoint p) {
    	if(pointCount > Integer.MAX_VALUE) {
    		return;
    	} else {
    		pointCount++;
    	}
    	if(output != null) {
	        // The US locale keeps the decimal separator a dot, and six decimals are written, so a
	        // latitude of 52.5 becomes "52.500000".
	        output.print((trackType == 0) ? String.format(Locale.US, "<trkpt lat=\"%7.6f\" lon=\"%7.6f\">", p.latitude, p.longitude) : String.format(Locale.US, "<rtept lat=\"%7.6f\" lon=\"%7.6f\">", p.latitude, p.longitude));
	        Date date = new Date(p.timestamp);
	        if(p.altitudeValid)
	        	output.print("<ele>" + GeoFormat.formatHeightPrecise(p.altitude, 0) + "</ele>");
	        output.print("<time>" + DATE_FORMAT.format(date) + "</time>");
	        // Course, speed, name, description, hdop and extensions are written only for types 0
	        // and 1.
	        if(trackType == 0 || trackType == 1) {
		        // A speed of -1 means no speed, and the course is dropped along with it. The speed
		        // is written as its absolute value divided by 0.51444, so 5.1444 gives 10.
		        if(p.speed != -1.0F) {
		        	output.print("<course>" + (int)p.bearing + "</course>");
		        	output.print("<speed>" + GeoFormat.decimalFormatDot.format(Math.abs(p.speed / 0.51444)) + "</speed>");
		        }
		        
		        if(p.note != null) {
		        	// Notes starting with "{name=" are parsed as JSON: label goes to name, name to
		        	// sym, and text to cmt. A missing key throws, which leaves out the remaining
		        	// elements, but the point is still closed.
		        	if(p.note.startsWith("{name=")) {
		        		try {  
		        		JSONObject jo = new JSONObject(p.note);
			        	String label = jo.getString("label");
			        	output.print("<name>" + TextUtils.htmlEncode(label) + "</name>");
			        	String name = jo.getString("name");
			        	output.print("<sym>" + TextUtils.htmlEncode(name) + "</sym>");
				        String text = jo.getString("text");
				        output.print("<cmt>" + TextUtils.htmlEncode(text) + "</cmt>");
		        		} catch (JSONException e) { 
		        			e.printStackTrace(); 
		        		}
		        	} else {
		        		output.print("<desc>" + TextUtils.htmlEncode(p.note) + "</desc>");
		        	}
		        }
	        
		        // An accuracy of 99 means unknown. Otherwise it is truncated to an int.
		        if(p.accuracy != 99) {
		        	output.print("<hdop>" + (int)p.accuracy + "</hdop>");
		        }
		        
		        // The same condition opens and closes the extensions wrapper, so the wrapper is
		        // always balanced.
		        if(p.sigma != 99999.9F || p.distance != -1.0F) {
		        	output.print("<extensions>");
		        }
		        
		        // A sigma of 99999.9 means no depth, and the depth element is omitted.
		        if(p.sigma != 99999.9F) {
	        		output.print("<depth>" + GeoFormat.decimalFormatDot.format(p.sigma) + "</depth>");
		        }
		        if(p.distance != -1.0F) {
		        	SynoVia.getAppContext().getResources();
	        		// The tws value is distance / 0.51444 * 1.85, so 5.1444 gives 18.5. The tilt
	        		// is truncated to an int for twd.
	        		output.print("<twd>" + (int)p.tilt + "</twd><tws>" + GeoFormat.decimalFormatDot.format(p.distance / 0.51444 * 1.85f) + "</tws>");
		        }
		        
		        if(p.sigma != 99999.9F || p.distance != -1.0F) {
		        	output.print("</extensions>");
		        }
	        }
	        output.println((trackType == 0) ? "</trkpt>" : "</rtept>");
    	}
    }
    
    @Override
    public void setListener(Waypoint wpt) {
    	if(pointCount > Integer.MAX_VALUE) {
    		return;
    	} else {
    		pointCount++;
    	}
    	if(output != null) {
	        output.println(String.format(Locale.US, "<wpt lat=\"%7.6f\" lon=\"%7.6f\">", wpt.latitude, wpt.longitude));
	        LogUtils.writeLine(new StringBuilder("<name>"), wpt.name, "</name>", output);
	        LogUtils.writeLine(new StringBuilder("<desc>"), wpt.description, "</desc>", output);
	        output.println("<time>" + DATE_FORMAT.format(wpt.timestamp) + "</time>");
	        output.println("<ele>" + GeoFormat.formatHeightPrecise(wpt.altitude, 0) + "</ele>");
	        // A name ending in .jpg, in any letter case, also produces a link element holding that
	        // name.
	        if(wpt.name.toLowerCase().endsWith(".jpg"))
	        	LogUtils.writeLine(new StringBuilder("<link>"), wpt.name, "</link>", output);
	        output.println("</wpt>");
    	}
    }

    @Override
    public void insertPoint(TrackPoint p) {
        if(output != null) {
	        output.println(trackType == 0 ? "<trk>" : "<rte>");
	        LogUtils.writeLine(new StringBuilder("<name>"), track.name, "</name>", output);
	        LogUtils.writeLine(new StringBuilder("<desc><![CDATA["), track.description, "]]></desc>", output);
        }
    }
    
    /**
     * Writes the closing gpx tag.
     */
    @Override
    public void start() {
        if(output != null)
        	output.println("</gpx>");
    }
    
    /**
     * Writes the xml declaration and the opening gpx tag.
     */
    @Override
    public void stop() {
        if(output != null) {
	        // The declared encoding is the platform default charset, which is the one the
	        // PrintWriter created in exportTrack encodes with.
	        output.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
	        output.print("<gpx");
	        output.print(" version=\"1.0\"");
	        output.print(" creator=\"SynoVia 1.12.9\"");
	        output.print(" xmlns=\"http://www.topografix.com/GPX/1/0\"");
	        output.println(">");
        }
    }
    
    /**
     * Release resources.
     */
    @Override
    public void close() {
        if (output != null) {
            // Closing the PrintWriter also closes the wrapped stream. Nulling the field turns the
            // later checked writes into no-ops.
            output.close();
            output = null;
        }
    }

	@Override
	public void pause() {
		// Segments exist only for tracks, so routes get no trkseg. resume writes the matching
		// close tag.
		if(trackType == 0)
			output.println("<trkseg>");
	}

	@Override
	public void resume() {
		if(trackType == 0)
			output.println("</trkseg>");
	}

	@Override
	public void exportTrack(Track t, OutputStream outStream) {
		// A null track keeps the previous trackType. The count restarts at zero for every export.
		track = t;
		if(track != null)
			trackType = track.state;
        output = new PrintWriter(outStream);
        pointCount = 0;
	}

	@Override
	public void updatePoint(TrackPoint p) {
        // Closes the trk or rte element that insertPoint opened.
        if(output != null) {
        	output.println(trackType == 0 ? "</trk>" : "</rte>");
        }
	}
}
