package app.track;

import android.net.Uri;

public class TrackContract {
	/**
	 * Both URIs share one authority. Points and point extensions use separate paths.
	 */
	public static final Uri trackPointsUri = Uri.parse("content://de.example.synovia.sailtimer/trackpoints");
	public static final Uri extensionUri = Uri.parse("content://de.example.synovia.sailtimer/trackpointextention");

}
