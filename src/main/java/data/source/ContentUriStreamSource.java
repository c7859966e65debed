/*
 * Reads a map resource through a ContentResolver from one URI. The fetcher it hands out is a
 * ContentUriFetcher built on a separate fetch URI, and the cache key comes from the caller.
 * Equality and hashing use only uri and cacheKey; key and fetcher play no part.
 */
package data.source;

import android.content.ContentResolver;
import android.net.Uri;

import app.resource.MapDataSource;
import app.resource.ResourceMetadata;
import app.resource.StreamOpener;

import app.geo2.TileMath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentUriStreamSource implements MapDataSource {
	public final ContentResolver resolver;
	public final String cacheKey;
	public final Uri uri;
	public ResourceMetadata key;
	public StreamOpener fetcher;

	public ContentUriStreamSource(ContentResolver resolver, String cacheKey, Uri uri, Uri fetchUri,
			ResourceMetadata key) {
		super();
		this.resolver = resolver;
		this.cacheKey = cacheKey;
		this.uri = uri;
		this.key = key;
		// The fetcher uses fetchUri, not uri, so reading and fetching may point at different
		// content.
		fetcher = new ContentUriFetcher(resolver, fetchUri);
	}

	@Override
	public ResourceMetadata getKey() {
		return key;
	}	
	
	@Override
	public InputStream openStream() throws FileNotFoundException {
		// Throws FileNotFoundException when the provider cannot open the URI.
		return resolver.openInputStream(uri);
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public StreamOpener getFetcher() {
		return fetcher;
	}

	/**
	 * Two sources are equal when both uri and cacheKey match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContentUriStreamSource)) {
			return false;
		}

		final ContentUriStreamSource other = (ContentUriStreamSource) o;

		if (!TileMath.equalsNullSafe(uri, other.uri)) {
			return false;
		}

		if (!TileMath.equalsNullSafe(cacheKey, other.cacheKey)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// A null uri counts as 0 in the hash.
		final int hashsum = 31 * (31 + (uri == null ? 0 : uri.hashCode()))
				+ (cacheKey != null ? cacheKey.hashCode() : 0);
		return hashsum;
	}
}
