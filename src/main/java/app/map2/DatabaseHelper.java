package app.map2;

import android.os.Messenger;

import java.util.ArrayList;

/**
 * A tile loader that a GpsFix worker serves: its tile layers, the queue of tile jobs and the
 * messenger that gets each loaded tile.
 */
public abstract class DatabaseHelper {

    public abstract ArrayList<TileLayer> getLayers();

    public abstract Messenger getMessenger();

    public abstract TileQueue getJobQueue();
}
