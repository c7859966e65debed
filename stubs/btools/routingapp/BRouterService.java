package btools.routingapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Locale;

/**
 * Stand-in for the routing service of the BRouter app, which is another app and not to be had
 * here. It answers getTrackFromParams from its input: the waypoints (lats, lons) joined by great
 * circles, a point every 100 m, as the GPX lines the app parses, with the track length in the
 * header. No road data: the route is the direct way between the given points.
 */
public class BRouterService extends Service {
	public static final double STEP_METRES = 100;
	private static final double EARTH_RADIUS = 6371000;

	private final IBRouterService.Stub binder = new IBRouterService.Stub() {
		@Override
		public String getTrackFromParams(Bundle params) {
			return route(params.getDoubleArray("lats"), params.getDoubleArray("lons"));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static String route(double[] lats, double[] lons) {
		if (lats == null || lons == null || lats.length < 2 || lats.length != lons.length)
			return "operation invalid: at least two waypoints needed";
		StringBuilder points = new StringBuilder();
		double length = 0;
		for (int i = 0; i + 1 < lats.length; i++) {
			double d = distance(lats[i], lons[i], lats[i + 1], lons[i + 1]);
			length += d;
			int steps = Math.max(1, (int) Math.ceil(d / STEP_METRES));
			for (int s = (i == 0 ? 0 : 1); s <= steps; s++)
				appendPoint(points, lats[i], lons[i], lats[i + 1], lons[i + 1], (double) s / steps);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!-- track-length = " + Math.round(length) + " -->\n"
				+ "<gpx version=\"1.1\" creator=\"BRouter stand-in\">\n<trk><trkseg>\n"
				+ points + "</trkseg></trk>\n</gpx>\n";
	}

	/** Great-circle interpolation at fraction f between two positions. */
	static void appendPoint(StringBuilder out, double lat1, double lon1, double lat2, double lon2, double f) {
		double[] p = pointAt(lat1, lon1, lat2, lon2, f);
		out.append(String.format(Locale.US, " <trkpt lon=\"%.6f\" lat=\"%.6f\"></trkpt>\n", p[1], p[0]));
	}

	/** Latitude and longitude at fraction f of the great circle between two positions. */
	public static double[] pointAt(double lat1, double lon1, double lat2, double lon2, double f) {
		double p1 = Math.toRadians(lat1), l1 = Math.toRadians(lon1);
		double p2 = Math.toRadians(lat2), l2 = Math.toRadians(lon2);
		double delta = distance(lat1, lon1, lat2, lon2) / EARTH_RADIUS;
		double lat = lat1, lon = lon1;
		if (delta > 0) {
			double a = Math.sin((1 - f) * delta) / Math.sin(delta), b = Math.sin(f * delta) / Math.sin(delta);
			double x = a * Math.cos(p1) * Math.cos(l1) + b * Math.cos(p2) * Math.cos(l2);
			double y = a * Math.cos(p1) * Math.sin(l1) + b * Math.cos(p2) * Math.sin(l2);
			double z = a * Math.sin(p1) + b * Math.sin(p2);
			lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
			lon = Math.toDegrees(Math.atan2(y, x));
		}
		return new double[] {lat, lon};
	}

	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}
}
