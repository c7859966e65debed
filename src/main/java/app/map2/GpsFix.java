package app.map2;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;

import app.tiles.Tile;

/**
 * The worker of a vector tile loader: each job's tile is read from the layer its attempts field
 * names (priority is the layer's overlay value) and sent to the loader's messenger, what 1 with a
 * bitmap, what 2 without.
 */
public class GpsFix extends TileWorker {

    public final DatabaseHelper helper;

    public GpsFix(DatabaseHelper helper) {
        super(null);
        this.helper = helper;
    }

    @Override
    public TileQueue queue() {
        return helper.getJobQueue();
    }

    @Override
    public void handle(TileJob job) {
        Tile tile = job.tile;
        int result = 2;
        try {
            ArrayList<TileLayer> layers = helper.getLayers();
            Bitmap bitmap = job.attempts < layers.size() ? layers.get(job.attempts).getTileBitmap(tile, job.priority) : null;
            if (bitmap != null) {
                tile.bitmap = bitmap;
                result = 1;
            }
        } catch (Exception | OutOfMemoryError e) {
            tile.bitmap = null;
        }
        try {
            helper.getMessenger().send(TileLoader.createMessage(tile, result));
        } catch (RemoteException e) {
            interrupt();
        }
    }
}
