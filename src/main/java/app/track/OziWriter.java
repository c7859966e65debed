/*
 * Writes a track as plain text to the stream passed to exportTrack, which must be called first: it
 * opens the PrintWriter, and until then every write method does nothing because out is null.
 * Points become numbered XKoord/YKoord lines and waypoints become wpt elements with name,
 * description, UTC time and height. stop appends a fixed overlay and symbol section.
 */
package app.track;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import synovia.services.LogUtils;
import app.geo.GeoFormat;

public class OziWriter implements TrackStore {

    
    public OziWriter() {
    }
    
    public PrintWriter out = null;
    /**
     * addPoint and setListener share this counter; addPoint writes the value before incrementing
     * it, so the first point is written as XKoord0 and YKoord0.
     */
    public int pointCount;
    
    @Override
    public void setListener(Waypoint wpt) {
        if (pointCount > Integer.MAX_VALUE)
            return;
        ++pointCount;

        if (out != null) {
            out.println("<wpt lat=\"" + wpt.latitude + "\" lon=\"" + wpt.longitude + "\">");
            LogUtils.writeLine(new StringBuilder("<name>"), wpt.name, "</name>", out);
            LogUtils.writeLine(new StringBuilder("<desc>"), wpt.description, "</desc>", out);
            // TIME_FORMAT renders in UTC with a literal Z, so a timestamp of 0 becomes
            // 1970-01-01T00:00:00Z.
            out.println("<time>" + TIME_FORMAT.format(Long.valueOf(wpt.timestamp)) + "</time>");
            out.println("<ele>" + GeoFormat.formatHeightPrecise(wpt.altitude, 0) + "</ele>");
            out.println("</wpt>");
        }
    }

    @Override
    public void addPoint(TrackPoint wpt) {
        if (pointCount > Integer.MAX_VALUE)
            return;
        
        if (out != null) {
            out.format("XKoord%d=", pointCount);
            out.print("" + wpt.longitude + "\n");
            out.format("YKoord%d=", pointCount);
            out.print("" + wpt.latitude + "\n");

        }
        ++pointCount;
    }


    public static final SimpleDateFormat TIME_FORMAT = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
         TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void start() {
        if (out != null) {
            out.println("\n");           
        }
    }

    @Override
    public void stop() {
        if (out != null) {
            out.print("[Overlay]\nSymbols=1\n[MapLage]\nMapName=Top. Karte 1:50.000\nDimmFc=140\nZoomFc=100\n");
            out.print("[Symbol 1]\nTyp=3\nGroup=1\nCol=3\nZoom=2\nSize=103\nArt=1\n");
        }
    }

    @Override
    public void close() {
        if (out != null) {
            // Closing the PrintWriter also closes the OutputStream passed to exportTrack; setting
            // out to null makes every later call a no-op.
            out.close();
            out = null;
        }
    }

    @Override
    public void pause() {
        if (out != null) {
            out.print("");
        }
    }

    @Override
    public void resume() {
        if (out != null) {
            out.print("");
        }
    }
    
    public Track track;
    @Override
    public void insertPoint(TrackPoint wpt) {
        if (out != null) {
            out.format("Punkte=%d\n", track.pointCount);
        }
    }

    @Override
    public void updatePoint(TrackPoint wpt) {
        if (out != null) {
            out.print("");
        }
    }

    @Override
    public void exportTrack(Track track, OutputStream os) {
        this.track = track;
        
        int type = track.state;
        
        // The writer does not flush automatically, so output may not reach the stream before
        // close; pointCount restarts at 0 for each export.
        out = new PrintWriter(os);
        pointCount = 0;
    }
}
