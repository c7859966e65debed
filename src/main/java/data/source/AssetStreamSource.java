/*
 * Reads a map resource bundled in the app's assets, found by joining folder and fileName. The
 * folder also serves as the cache key, and there is no fetcher. Both equality and hashing open the
 * asset, so their results depend on whether it can be opened.
 */
package data.source;

import android.content.res.AssetManager;
import android.text.TextUtils;

import app.resource.MapDataSource;
import app.resource.ResourceMetadata;
import app.resource.StreamOpener;

import app.geo2.TileMath;

import java.io.IOException;
import java.io.InputStream;

public class AssetStreamSource implements MapDataSource {
	public final AssetManager assets;
	public final String folder;
	public final String fileName;
	
	public ResourceMetadata key;
	
	public AssetStreamSource(AssetManager assets, String folder, String fileName, ResourceMetadata key) {
		super();
		this.assets = assets;
		this.folder = folder;
		this.fileName = fileName;
		this.key = key;
	}
	
	@Override
	public ResourceMetadata getKey() {
		return key;
	}	
	
	@Override
	public InputStream openStream() throws IOException {
		// No separator is added, so a non-empty folder must end with a slash: maps/ and base.map
		// give maps/base.map. A null folder gives just the file name.
		return assets.open((TextUtils.isEmpty(folder) ? "" : folder) + fileName);
	}

	@Override
	public String getCacheKey() {
		return folder;
	}
	
	@Override
	public StreamOpener getFetcher() {
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof AssetStreamSource)) {
			return false;
		}
		
		final AssetStreamSource other = (AssetStreamSource)o;
		
		// Both assets must open; an IOException from either one makes the sources unequal, even
		// when the names match.
		try {
			final InputStream mine = openStream();
			try {
				other.openStream().close();
			} finally {
				mine.close();
			}
			if(!TileMath.equalsNullSafe(fileName, other.fileName)) {
				return false;
			}
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		
		if(!TileMath.equalsNullSafe(folder, other.folder)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		InputStream stream = null;
		try {
			stream = openStream();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the stream failed to open, the file name contributes 0 to the hash.
		return 31 * (31 + (stream == null || fileName == null ? 0 : fileName.hashCode())) + (folder != null ? folder.hashCode() : 0);
	}
}
