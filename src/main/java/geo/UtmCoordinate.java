package geo;

import android.graphics.PointF;

import app.geo.GeoFormat;
import app.geo.GeoPoint;

/**
 * A UTM position as written after "geo:/": zone, easting and northing, separated by '!' or
 * blanks, e.g. "33S!304556.176350! 5200674.174150". Easting and northing may carry the suffixes
 * E and N; without a zone the position can't be placed.
 */
public class UtmCoordinate {

    public final String zone;
    public final double easting;
    public final double northing;

    public UtmCoordinate(String text) {
        String[] parts = text.trim().split("[!\\s]+");
        if (parts.length != 3 || !parts[0].matches("\\d{1,2}[A-Za-z]")) {
            throw new IllegalArgumentException("not a UTM position with zone: " + text);
        }
        zone = parts[0].toUpperCase();
        easting = Double.parseDouble(parts[1].replaceAll("[Ee]$", ""));
        northing = Double.parseDouble(parts[2].replaceAll("[Nn]$", ""));
    }

    public GeoPoint toLatLng() {
        PointF p = GeoFormat.utmToLatLon(northing, easting, zone, null);
        return new GeoPoint((double) p.y, (double) p.x);
    }
}
