/*
 * Builds item Uris by appending a numeric id as the last path segment.
 */
package app.track;

import android.content.ContentUris;
import android.net.Uri;

public final class UriUtils {
	public static Uri appendId(Uri contentUri, long id) {
		// For example, the waypoints Uri with id 5 yields that Uri ending in "/5".
		return ContentUris.appendId(contentUri.buildUpon(), id).build();
	}
}
