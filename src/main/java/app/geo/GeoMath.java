package app.geo;

import java.util.ArrayList;
import java.util.Iterator;

import app.track.TrackPoint;

public class GeoMath {
	
    /**
     * <p>
     * Computes the area of a spherical polygon, assuming the sphere is the
     * earth.
     * </p>
     * 
     * @return The area in square meters.
     */
    public static double computeArea(ArrayList<TrackPoint> p_list) {

	double total = 0.0;

	// Fewer than three points enclose no area and return 0.
	if (p_list.size()<3) {
	    return 0;
	}

	// Starting from the last point makes the first edge run from the last point to the first,
	// closing the ring.
	TrackPoint lastCoord = p_list.get(p_list.size() - 1);
	double prevTanLat = Math.tan((Math.PI / 2.0 - Math.toRadians(lastCoord.latitude)) / 2.0);
	double prevLng = Math.toRadians(lastCoord.longitude);

	Iterator<TrackPoint>	cPoint = p_list.iterator();
	TrackPoint				p;

	while (cPoint.hasNext()) {
	    p = cPoint.next();
	    double tanLat = Math.tan((Math.PI / 2.0 - Math.toRadians(p.latitude)) / 2.0);
	    double lng = Math.toRadians(p.longitude);
	    // Each edge adds its signed area relative to the pole, so the sign follows the winding
	    // direction. Math.abs below drops it.
	    total += Math.atan2(Math.sin(lng - prevLng) * tanLat * prevTanLat, 1.0 + tanLat * prevTanLat * Math.cos(lng - prevLng)) * 2.0;
	    prevTanLat = tanLat;
	    prevLng = lng;
	}
	return Math.abs(total * (6371009.0 * 6371009.0));
    }

    /**
     * Returns the area of a spherical polygon for a given segment, assuming the
     * sphere is the earth.
     * 
     * @return The area in square meters.
     */
    public static double computeSegmentArea(ArrayList<TrackPoint> points, int lastIndex) {
	// Walks edges 0-1, 1-2 and so on, and the modulo wraps the last one back to point 0. For
	// example, lastIndex 3 gives 0-1, 1-2, 2-3, 3-0. Requires lastIndex < size.
	int n = points.size();
	if (n < 3) return 0;
	double A = 0;
	double lat1= 0;
	double lat2 = 0;
	double cosLat1 = 0;
	double cosLat2=0;
	double lon1 = 0;
	double lon2 = 0;
	for (int x = 0; x <= lastIndex; x = x + 1) {
	    if (x == 0) {
		lon1 = Math.toRadians(points.get(x).longitude);
		lat1 = Math.toRadians(points.get(x).latitude);
		lon2 = Math.toRadians(points.get(x+1).longitude);
		lat2 = Math.toRadians(points.get(x+1).latitude);
		cosLat1 = Math.cos(lat1);
		cosLat2 = Math.cos(lat2);
	    } else {
		lon2 = Math.toRadians(points.get((x + 1)%(lastIndex+1)).longitude);
		lat2 = Math.toRadians(points.get((x + 1)%(lastIndex+1)).latitude);
		cosLat2 =Math.cos(lat2);
	    }
	    // Edges with equal longitude contribute nothing.
	    if (lon1 != lon2) {
		// haversine of the central angle between the two points
		double a = ((1 - Math.cos(lat2-lat1))/2+cosLat1*cosLat2*((1 - Math.cos(lon2-lon1))/2));
		double c = 2 * Math.asin(Math.sqrt(a));
		double A1 = 1.5707963267948966-lat2;
		double A2 = 1.5707963267948966-lat1;
		double s = 0.5*(c+A1+A2);
		// L'Huilier's formula for the triangle formed by the edge and the pole. E is its spherical
		// excess.
		double t = Math.tan(s/2)*Math.tan((s-c)/2)*Math.tan((s-A1)/2)*Math.tan((s-A2)/2);
		double e = Math.atan(Math.sqrt(Math.abs(t)));
		double E = 4*e;
		// Enorm siempre positivo Se ajusta por encontrarse en una curva calle hacia la derecha o izquierda。
		double Enorm = Math.abs(E) * (6371009.0 * 6371009.0);
		if (lon2 < lon1) { 
		    A += -Enorm;
		} else {
		    A += Enorm;
		}
	    }
	    lon1 = lon2;
	    lat1 = lat2;
	    cosLat1 = cosLat2;
	}
	
	return Math.abs(A);
    }


    /** value + factor * base^exponent. */
    public static double addPowerTerm(double base, double exponent, double factor, double value) {
        return value + factor * Math.pow(base, exponent);
    }
}
