/*
 * Joins each pair of waypoints with points spaced about STEP_METRES apart along the leg, using
 * BRouterService's distance and pointAt, and adds each leg's distance to length. It then writes
 * the point list as GPX, KML or GeoJSON text, or as a binary file of the count followed by pairs.
 * Points are held as [lat, lon] but written longitude first.
 */
package app.router;

import btools.routingapp.BRouterService;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in (see Waypoint): the track that RoutingEngine found, written as GPX, KML or GeoJSON
 * (the properties that RouteHelper.parseGeoJson reads), or as raw points.
 */
public class RoutedTrack {
    public final String name;
    public final List<double[]> points = new ArrayList<>();
    public double length;

    public RoutedTrack(String name) {
        this.name = name == null ? "route" : name;
    }

    void addLeg(Waypoint from, Waypoint to, boolean first) {
        double lat1 = from.getLatitude(), lon1 = from.getLongitude(), lat2 = to.getLatitude(), lon2 = to.getLongitude();
        double d = BRouterService.distance(lat1, lon1, lat2, lon2);
        length += d;
        int steps = Math.max(1, (int) Math.ceil(d / BRouterService.STEP_METRES));
        // Every leg after the first starts at s = 1, so the waypoint it shares with the previous
        // leg is added only once. For example, a 250 m leg with a 100 m step has steps 3 and adds
        // the fractions 1/3, 2/3 and 1.
        for (int s = first ? 0 : 1; s <= steps; s++)
            points.add(BRouterService.pointAt(lat1, lon1, lat2, lon2, (double) s / steps));
    }

    public String formatAsGpx() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- track-length = ")
                .append(Math.round(length)).append(" -->\n<gpx version=\"1.1\" creator=\"routing stand-in\">\n<trk><name>")
                .append(name).append("</name><trkseg>\n");
        for (double[] p : points)
            b.append(String.format(Locale.US, " <trkpt lon=\"%.6f\" lat=\"%.6f\"></trkpt>\n", p[1], p[0]));
        return b.append("</trkseg></trk>\n</gpx>\n").toString();
    }

    public String formatAsKml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>")
                .append(name).append("</name><LineString><coordinates>\n");
        for (double[] p : points)
            b.append(String.format(Locale.US, "%.6f,%.6f\n", p[1], p[0]));
        return b.append("</coordinates></LineString></Placemark></Document></kml>\n").toString();
    }

    public String formatAsGeoJson() {
        StringBuilder b = new StringBuilder("{\"type\": \"FeatureCollection\", \"features\": [{\"type\": \"Feature\", \"properties\": {\"name\": \"")
                .append(name).append("\", \"track-length\": \"").append(Math.round(length))
                .append("\"}, \"geometry\": {\"type\": \"LineString\", \"coordinates\": [");
        for (int i = 0; i < points.size(); i++)
            b.append(i == 0 ? "" : ", ").append(String.format(Locale.US, "[%.6f, %.6f]", points.get(i)[1], points.get(i)[0]));
        return b.append("]}}]}\n").toString();
    }

    public void writeGpx(String path) throws IOException {
        try (Writer w = new FileWriter(path)) {
            w.write(formatAsGpx());
        }
    }

    /** The points as pairs of doubles, after their count. */
    public void writeBinary(String path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(points.size());
            for (double[] p : points) {
                out.writeDouble(p[0]);
                out.writeDouble(p[1]);
            }
        }
    }
}
