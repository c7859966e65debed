/*
 * Stores each tile as a PNG file in dir, keyed by the job's toString. An access-ordered map
 * deletes the least recently used file once it holds more than capacity entries. The map only
 * knows files that this instance wrote, so a persistent cache still starts with nothing indexed,
 * although its old .tile files stay on disk.
 */
package app.tilecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.bitmap.BitmapHolder;
import app.graphics.GraphicsProvider;

/**
 * Stand-in for the vector map renderer's tile cache on disk: each tile is a PNG file in dir,
 * the last capacity tiles are kept. A cache that is not persistent starts empty.
 */
public class FileTileStore extends TileStore {
    public final int capacity;
    public final File dir;
    public final LinkedHashMap<String, File> files;

    public FileTileStore(final int capacity, File dir, GraphicsProvider graphicFactory, boolean persistent) {
        if (capacity < 0 || !dir.isDirectory()) {
            throw new IllegalArgumentException("no tile cache in " + dir);
        }
        this.capacity = capacity;
        this.dir = dir;
        this.files = new LinkedHashMap<String, File>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, File> eldest) {
                if (size() > capacity) {
                    eldest.getValue().delete();
                    return true;
                }
                return false;
            }
        };
        if (!persistent) {
            purge();
        }
    }

    public File fileOf(Object job) {
        return new File(dir, Integer.toHexString(job.toString().hashCode()) + ".tile");
    }

    @Override
    public synchronized boolean contains(Object job) {
        return files.containsKey(job.toString());
    }

    @Override
    public synchronized BitmapHolder get(Object job) {
        File file = files.get(job.toString());
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        BitmapHolder holder = new BitmapHolder();
        holder.bitmap = bitmap;
        return holder;
    }

    @Override
    public synchronized void put(Object job, BitmapHolder bitmap) {
        if (capacity == 0 || bitmap == null || bitmap.bitmap == null) {
            return;
        }
        File file = fileOf(job);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            files.put(job.toString(), file);
        } catch (IOException e) {
            file.delete();
        }
    }

    @Override
    public int getCacheSize() {
        return capacity;
    }

    @Override
    public synchronized void purge() {
        files.clear();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.getName().endsWith(".tile")) {
                    f.delete();
                }
            }
        }
    }
}
