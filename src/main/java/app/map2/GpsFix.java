package app.map2;

import android.graphics.Bitmap;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;

import app.tiles.Tile;

/**
 * Works through a loader's job queue: each job's tile is read from the layer its attempts field
 * names (priority is the layer's overlay value) and sent to the loader's messenger, what 1 with a
 * bitmap, what 2 without. It sleeps while paused or while the queue is empty, until notify() on
 * this thread wakes it.
 */
public class GpsFix extends Thread {

    public final DatabaseHelper loader;
    public volatile boolean paused;

    public GpsFix(DatabaseHelper loader) {
        super("TileLoader");
        this.loader = loader;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            TileJob job = null;
            synchronized (this) {
                TileQueue queue = loader.getJobQueue();
                if (!paused) {
                    synchronized (queue) {
                        job = queue.queue.poll();
                        if (job == null) {
                            queue.wakeLock = false;
                        }
                    }
                }
                if (job == null) {
                    try {
                        // the timeout covers a wake-up that came between the poll and the wait
                        wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            Tile tile = job.tile;
            int result = 2;
            try {
                ArrayList<TileLayer> layers = loader.getLayers();
                Bitmap bitmap = job.attempts < layers.size() ? layers.get(job.attempts).getTileBitmap(tile, job.priority) : null;
                if (bitmap != null) {
                    tile.bitmap = bitmap;
                    result = 1;
                }
            } catch (Exception | OutOfMemoryError e) {
                tile.bitmap = null;
            }
            try {
                loader.getMessenger().send(TileLoader.createMessage(tile, result));
            } catch (RemoteException e) {
                return;
            }
        }
    }
}
