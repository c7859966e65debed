/*
 * Decodes one tile's bitmap on ZipManager's pool, using the owner's ZipBitmapReader and the tile's
 * sourceId. Each successful bitmap goes into the owner's TileCache. Every run, including failures
 * and out-of-memory, ends by sending the tile back through the owner's messenger, with what set to
 * DECODED (1) or FAILED (-1). DECODED has the same value as ZipBitmapReader.READY, which
 * requestZip uses for cache hits, so the receiving handler sees both alike.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;

import app.files.Logger2;
import app.tiles.Tile;

public class ImageLoadTask implements Runnable {
	public final ZipManager owner;
	public final Tile request;
	private static final int FAILED = -1;
	private static final int DECODED = 1;
	
	public ImageLoadTask(ZipManager manager, Tile req) {
		owner = manager;
		request = req;
	}
	
	@Override
	public void run() {
		Point p = new Point(request.x, request.y);
		int imgstate = FAILED;
		try {
			Bitmap b = owner.zipReader.decodeBitmap(request.sourceId);
			request.bitmap = b;
			if (b != null) {
				imgstate = DECODED;
				// Only non-null bitmaps are cached; a missing entry yields null and a FAILED
				// message.
				owner.cache.store(request);
			}
		}
		catch (Exception ex) {
			imgstate = FAILED;
			Logger2.logError("SynoVia", "zip host " + ex + " " + request.sourceId);
		}
		catch (OutOfMemoryError err) {
			imgstate = FAILED;
			Logger2.logError("SynoVia", "OutOfMemory zip " + err.getMessage());
			// Read by ZipManager.requestZip, which stops scheduling decodes once this exceeds 5.
			owner.oomCount++;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				System.gc();
		}
		finally {
			// Clears the field so a failed tile never carries a bitmap to the receiver.
			if (imgstate != DECODED)
				request.bitmap = null;
			Message msg = ZipManager.buildMessage(request, imgstate);
			try {
				owner.messenger.send(msg);
			} catch (RemoteException ex) {
				Logger2.logError("SynoVia SE", ex.toString());
			}
		}
	}
}
