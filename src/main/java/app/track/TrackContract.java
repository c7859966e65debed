/*
 * Content provider URIs for the track point, point extension and tracks tables. POINTS_URI refers
 * to the same Uri object as trackPointsUri.
 */
package app.track;

import android.net.Uri;

public class TrackContract {
	public static final Uri trackPointsUri = Uri.parse("content://de.example.synovia.sailtimer/trackpoints");
	public static final Uri extensionUri = Uri.parse("content://de.example.synovia.sailtimer/trackpointextention");
	public static final Uri POINTS_URI = trackPointsUri;
	/** The tracks table, which holds the track and route segments. */
	public static final Uri SEGMENTS_URI = Uri.parse("content://de.example.synovia.sailtimer/tracks");
	public static final String POINTS = "trackpoints";

}
