/*
 * Runnable that decodes one requested Tile through its TileMap and replies on a Messenger with a
 * message from PluginMapTileServer.obtainMessage. A decode is tried only while the pool holds
 * plugins; a non-null bitmap is stored on the tile and sent with code 1, otherwise code 2 goes out
 * with a null bitmap. OutOfMemoryError and ordinary exceptions are logged and still end in a
 * code-2 reply; any other Throwable sends code 2 and is rethrown.
 */
package app.maptiles;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;

import app.files.Logger2;

import app.tiles.Tile;

public class TileLoadTask implements Runnable {
	public final PluginMapTileServer pool;
    public final Messenger replyTo;
    public final Tile request;
    public final TileMap provider;

	public TileLoadTask(PluginMapTileServer pool, Messenger msg, Tile job, TileMap provider)
	{
		this.pool = pool;
		this.replyTo = msg;
		this.request =job; // a Tile object
		this.provider = provider;
	}

    @Override
	public void run() {
		Messenger replyTo = this.replyTo;
		new Point(request.x, request.y);
		// 1 = tile delivered, 2 = no tile
	    int result = 2;
		try {
			try {
				if (pool.plugins.size() > 0) {
					if (pool.hdEnabled) pool.hdEnabled = true;
					Bitmap bm = provider.decodeTile(request.sourceId);
					if (bm != null) {
						if (pool.hdEnabled) pool.hdEnabled = true;
						request.bitmap = bm;
						result = 1;
					}
				}
			} catch (OutOfMemoryError e) {

				Logger2.logError("PluginPoolMapTileServer",  "OutOfMemory  " + e.getMessage());
				pool.gcCounter++;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) System.gc();
	        }catch (Exception e) {
				Logger2.logError("PluginPoolMapTileServer", "Pool " + e + " " + request.key);
				e.printStackTrace();
		    }
		} catch (Throwable e) {
			request.bitmap = null;
			try {
				replyTo.send(PluginMapTileServer.obtainMessage(request, 2));
			} catch (RemoteException ex) {
				Logger2.logError("PluginPoolMapTileServer", ex.toString());
			}
			throw e;
		}
		// Clearing here means a code-2 reply never carries a bitmap left on the tile from earlier.
		if (result != 1) {
			request.bitmap = null;
		}
		try {
			replyTo.send(PluginMapTileServer.obtainMessage(request, result));
		} catch (RemoteException ex) {
			Logger2.logError("PluginPoolMapTileServer", ex.toString());
		}
	}
}
