/*
 * Serves tile requests from one ZipBitmapReader. requestZip answers from the TileCache when it
 * can; otherwise it queues an ImageLoadTask on a LIFO thread pool. Results arrive as messages to
 * the handler given at construction, with the Tile as obj. The constructor also starts a
 * CacheDirCreator when external storage is mounted.
 */
package app.render;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.files.Logger2;
import app.tiles.Tile;
import app.tiles.store.TileCache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ZipManager {
	public Handler handler;
	public Messenger messenger;
	public ExecutorService executor = Executors.newFixedThreadPool(2);
	public ThreadPoolExecutor pool;
	public ZipBitmapReader zipReader;
	public TileCache cache;
	/**
	 * Static and shared; CacheDirCreator assigns it once its directory exists.
	 */
	public static String cacheDir = "";
	/**
	 * Incremented by ImageLoadTask on each out-of-memory error and never reset here.
	 */
	public int oomCount = 0;
	
	public ZipManager(Handler app, ZipBitmapReader reader) {
		handler = app;
		zipReader = reader;
		messenger = new Messenger(handler);
		// Core threads are twice the CPU count, and the maximum is at least 16. For example, 4
		// cores give 8 and 16, and 8 cores give 16 and 18.
		int cores = Runtime.getRuntime().availableProcessors();
		int cp = 2 * cores;
		int mp = Math.max(cp + 2, 16);
		// LIFO queueing makes the newest requests run before older ones still waiting.
		BlockingQueue<Runnable> waiting = new LifoBlockingDeque<Runnable>();
		pool = new ThreadPoolExecutor(cp, mp, 10, TimeUnit.SECONDS, waiting);
		cache = new TileCache();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String dir = cacheDir;
			ResultHandler rh = new ResultHandler();
			CacheDirCreator creator = new CacheDirCreator(dir, rh); 
			creator.start();
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ){
		}
	}
	
	public void requestZip(int x, int y, int z, String fileName) {
		Messenger resultHandler = messenger;
		ImageLoadTask task = null;
		TileCache cache = this.cache;
		boolean done = false;
		Tile tile = cache.find(x, y, z, false);
		if (tile != null) {
			// A cache hit is answered with what = READY (1), the same value ImageLoadTask uses for
			// a fresh decode.
			Message message = buildMessage(tile, ZipBitmapReader.READY);
			try {
				resultHandler.send(message);
				// done is set only after a successful send, so a RemoteException falls through and
				// the tile is loaded again.
				done = true;
			} catch (RemoteException ex) {
				Logger2.logError("SynoVia SE", ex.toString());
			}
		}
		if (done)
			return;
		tile = TileCache.obtain(fileName, fileName, "osz", x, y, z, false);
		// After more than five out-of-memory errors, every cache miss empties the whole cache and
		// schedules nothing, so that request gets no reply.
		if (oomCount > 5) {
			cache.recycleAll();
		}
		else {
			task = new ImageLoadTask(this, tile);
			try {
				pool.execute(task);
			} catch (RejectedExecutionException ex) {
				// A rejected task is only logged; the requester receives no message.
				Logger2.logError("SynoVia SE", "Zip execute: " + ex.getClass().getSimpleName());
			}
		}
	}
	
	public static Message buildMessage(Tile t, int msg) {
		Message m = Message.obtain();
		m.what = msg;
		m.obj = t;
		return m;
	}

	/**
	 * Redirects each insertion method to the head of the deque; since takes also come from the
	 * head, the last task queued runs first.
	 */
	public static class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {
		@Override
		public boolean add(E e) {
			return super.offerFirst(e);
		}
		@Override
		public boolean offer(E e) {
			return super.offerFirst(e);
		}
		@Override
		public boolean offer(E e, long timeout, final TimeUnit unit)
				throws InterruptedException {
			return super.offerFirst(e, timeout, unit);
		}
		@Override
		public void put(E e) throws InterruptedException {
			super.putFirst(e);
		}
	};
}
