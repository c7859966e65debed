/*
 * Holds a map point's coordinates, title, extra text lines and screen position, with an optional
 * geo object. toString renders them as lines ended by "<br/>\n".
 */
package app.track;

import android.graphics.Point;

import app.geo.GeoPoint;

import com.brinotor.android.nms.NMSGeoObject;

import java.util.ArrayList;

public class PointInfo {
	public double lat;
	public double lon;
	public ArrayList<String> lines = new ArrayList<String>();
	public String title;
	public Point screenPos = new Point();
	public NMSGeoObject geoObject = null;

	public GeoPoint toLatLng() {
		return new GeoPoint(lat, lon);
	}

	@Override
	public String toString() {
		// The order is "lat, lon", then the title (printed as "null" if unset), then each extra
		// line.
		StringBuilder sb = new StringBuilder();
		sb.append(this.lat);
		sb.append(", ");
		sb.append(this.lon);
		sb.append("<br/>\n");
		sb.append(this.title);
		sb.append("<br/>\n");
		for (String s : lines)
		{
			sb.append(s);
			sb.append("<br/>\n");
		}

		return sb.toString();
	}

}
