/*
 * Imports a GeoJSON track into the track database. The constructor's only effect is reading the
 * whole stream into the static content string, which importTrack reads right after constructing
 * it; importTrack then parses content into a MapGroup, copies each item's label and rotation onto
 * its track point, and stores the points as a route.
 */
package app.track;

import app.model.MapGroup;
import app.model.MapItem;
import app.routing.RouteHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TrackImporter {
	public static String content;

	public TrackImporter(TrackDatabase db, InputStream stream) {
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = stream.read(chunk)) != -1; ) buf.write(chunk, 0, n);
			stream.close();
			
			// Decoding the whole buffer at once keeps multibyte UTF-8 characters that straddle two
			// 8192-byte chunks intact.
			content = buf.toString("UTF-8");
		} catch (IOException ioex) {
			// A null content makes importTrack return -1.
			content = null;
			ioex.printStackTrace();
		}
	}
	
	static public long[] importTrack(InputStream stream, TrackDatabase db) {
		long[] trk = new long[1];
		
		new TrackImporter(db, stream);
		
		ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
		
		if (content != null) {
			// parse JSON file
			MapGroup grp = new MapGroup();
			RouteHelper.RouteStats t = new RouteHelper.RouteStats();
			RouteHelper.parseGeoJson(grp, content, t);
			
			long timestamp = grp.timestamp;
			double rating = grp.rating;
			String trackName = grp.title != null ? grp.title : "name";
			
			// copy label and rotation of each item to its track point
			Iterator<Map.Entry<Integer, MapItem>> iter = grp.itemsById.entrySet().iterator();
			
			while (iter.hasNext()) {
				Map.Entry<Integer, MapItem> entry = iter.next();
				
				int idx = entry.getKey();

				// Keys of itemsById index into items; keys past the end are skipped.
				if (idx < grp.items.size()) {
					TrackPoint point = grp.items.get(idx);
					if (point != null) {
						point.label = entry.getValue().label;
						point.pressureAltitude = entry.getValue().rotation;
						
						// The label becomes label;rotation with the rotation truncated, e.g. label
						// A and rotation 45.7 give A;45.
						point.label += ";" + (int)entry.getValue().rotation;
					}
				}
			}
			
			// write to database
			points.clear();
			points.addAll(grp.items);
			
			trk[0] = RouteHelper.buildRoute(points, 0, trackName, timestamp, rating, grp.description, db, t);
		} else {
			trk[0] = -1;
		}
		
		return trk;
	}
}
