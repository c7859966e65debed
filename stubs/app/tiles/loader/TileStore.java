/*
 * Indexes the .hgt files of one folder once, at construction, under their whole-degree longitude
 * and latitude; each entry reads its file, has the scheduler (which must be a ShadingAlgorithm)
 * turn it into grey values and wraps them as an opaque grey bitmap.
 */
package app.tiles.loader;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bitmap.BitmapHolder;
import app.graphics.GraphicsProvider;
import app.graphics.TileImage;

/**
 * Stand-in for the vector map renderer's store of elevation files (SRTM .hgt, named like
 * N47E011.hgt after their south-west corner): one entry a whole degree, keyed by longitude
 * (column) and latitude (row), shaded by the scheduler's algorithm when loaded.
 */
public class TileStore {
    public static final Pattern NAME = Pattern.compile("([NS])(\\d{1,2})([EW])(\\d{1,3})\\.hgt", Pattern.CASE_INSENSITIVE);

    public final File directory;
    public final boolean enabled;
    public final GraphicsProvider source;
    public final TaskScheduler scheduler;
    public final int gridWidth;
    public final int gridHeight;
    public final AtomicReference<Map<TileKey, TileEntry>> entries = new AtomicReference<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Waiting waiting = new Waiting();

    public TileStore(File directory, boolean enabled, GraphicsProvider source, TaskScheduler scheduler, int gridWidth, int gridHeight) {
        this.directory = directory;
        this.enabled = enabled;
        this.source = source;
        this.scheduler = scheduler;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        Map<TileKey, TileEntry> index = new HashMap<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher m = NAME.matcher(file.getName());
                if (m.matches()) {
                    int lat = Integer.parseInt(m.group(2)) * ("S".equalsIgnoreCase(m.group(1)) ? -1 : 1);
                    int lon = Integer.parseInt(m.group(4)) * ("W".equalsIgnoreCase(m.group(3)) ? -1 : 1);
                    index.put(new TileKey(lon, lat), new TileEntry(file));
                }
            }
        }
        entries.set(index);
    }

    public static class TileKey {
        public final int column;
        public final int row;

        public TileKey(int column, int row) {
            this.column = column;
            this.row = row;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TileKey && ((TileKey) o).column == column && ((TileKey) o).row == row;
        }

        @Override
        public int hashCode() {
            return column * 31 + row;
        }
    }

    public class TileEntry {
        public final TileStore store = TileStore.this;
        public final File file;
        public final long size;
        public WeakReference<Future<TileImage>> pending;

        public TileEntry(File file) {
            this.file = file;
            this.size = file.length();
        }

        /** Shades the file now; the result is a finished future. */
        public Future<TileImage> load() {
            LoadFuture future = new LoadFuture(this);
            future.run();
            return future;
        }

        public TileImage shade() throws IOException {
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            int axis = (int) Math.round(Math.sqrt(size / 2.0));
            int border = 1;
            byte[] grey = ((ShadingAlgorithm) scheduler).render(data, axis - 1, axis, border, this);
            int side = axis - 1 + 2 * border;
            int[] pixels = new int[side * side];
            for (int i = 0; i < pixels.length; i++) {
                int g = grey[i] & 0xff;
                pixels[i] = 0xff000000 | g << 16 | g << 8 | g;
            }
            BitmapHolder image = new BitmapHolder();
            image.bitmap = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
            return image;
        }
    }

    public class LoadFuture extends FutureTask<TileImage> {

        public LoadFuture(TileEntry entry) {
            super(entry::shade);
        }

        public LoadFuture(TileEntry entry, WaitingTile tile) {
            this(entry);
        }
    }

    /** A request for an entry that another load already serves. */
    public static class WaitingTile {
    }

    public static class Waiting {
        public int count;
        public final List<WaitingTile> items = new ArrayList<>();
    }
}
