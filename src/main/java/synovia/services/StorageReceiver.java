/*
 * Reacts to a broadcast about storage by rebuilding the cache path for online tiles, an "online"
 * folder under the ensured cache directory, and passing it to TileProvider. It then reports the
 * intent's data path to SynoVia. Any exception is logged rather than thrown.
 */
package synovia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.files.Logger2;
import app.tiles.TileProvider;
import app.tiles.store.CacheDirectories;
import de.dortetia.synovia.SynoVia;

import java.io.File;

public class StorageReceiver extends BroadcastReceiver {

	public final SynoVia track;
	
	public StorageReceiver(SynoVia track) {
		super();
		this.track = track;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
			String tileDir = CacheDirectories.ensureCacheDir(context).getAbsolutePath()
					+File.separator
					+"online"
					+File.separator;
			
			TileProvider.setCacheDir(tileDir);
			// When the intent carries no data, this throws after the tile cache directory has
			// already been set. The exception is caught and logged below.
			this.track.updateStorageState(intent.getData().getPath());
		} catch (Exception e) {
			Logger2.logError("SynoVia", "Storage e: "+e.getLocalizedMessage());
		}
	}

}
