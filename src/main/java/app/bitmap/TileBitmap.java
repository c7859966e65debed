package app.bitmap;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import app.geo2.TileMath;
import app.graphics.Recyclable;

import tile.TileDecodeException;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Used to create bitmaps used for render buffers or bitmaps used as input for decoding.
 * If recycled via {@link #recycle()} these objects may be reused when creating subsequent
 * bitmaps.
 */
public class TileBitmap extends BitmapHolder implements Recyclable {

    public static final Logger LOGGER = Logger.getLogger(TileBitmap.class.getName());

    /**
     * Pool of reusable bitmaps keyed by tile size. Bitmaps with alpha get 268435456 (2^28) added
     * to the key, so a 256 tile with alpha is stored under 268435712. Soft references let the
     * garbage collector reclaim idle bitmaps. All access is synchronized on this map.
     */
    public static Map<Integer, Set<SoftReference<Bitmap>>> pool =
            new HashMap<Integer, Set<SoftReference<Bitmap>>>();

    /**
     * Create a new mutable bitmap.
     *
     * @param tileSize the size of the new tile
     * @param alpha    whether the new bitmap should support transparency or not
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TileBitmap(int tileSize, boolean alpha) {
        long start = System.currentTimeMillis();
        // A pooled bitmap with matching size and alpha is reused first; a new one is created only
        // when none is available.
        bitmap = obtainPooled(tileSize, alpha);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(tileSize, tileSize,
                    alpha ? PixelConfig.WITH_ALPHA : PixelConfig.WITHOUT_ALPHA);
        }
    }

    @Override
    public void recycle() {
        // Recycling hands the bitmap back to the pool, and this holder no longer references it
        // afterwards.
        returnToPool();
    }

    /**
     * Create a new TileBitmap by decoding the given stream, reusing a pooled bitmap where
     * possible.
     *
     * @param tileSize the size of the new tile
     */
    public TileBitmap(InputStream inputStream, int tileSize, boolean alpha) {
        long t = System.currentTimeMillis();
        try {
            // decode bitmap image data from input stream
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = alpha ?
                    PixelConfig.WITH_ALPHA : PixelConfig.WITHOUT_ALPHA;
            if (obtainPooled(tileSize, alpha) != null) {
                options.inMutable = true;
                // ensure scaling is disabled when reusing bitmaps
                options.inSampleSize = 1;
                options.inBitmap = obtainPooled(tileSize, alpha);
            }
            // When a pooled bitmap was set as inBitmap, the decoder writes into it instead of
            // allocating a new one.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // a null result fails here and is reported as a decode error
            bitmap.getWidth();
        } catch (Exception exc) {
            LOGGER.info("TILEBITMAP ERROR " + exc.toString());
            bitmap = null;
            // On any failure the stream is closed here, and the caller receives only the
            // TileDecodeException.
            TileMath.closeQuietly(inputStream);
            returnToPool();
            throw new TileDecodeException("Corrupted bitmap input stream", exc);
        }
    }

    /**
     * Returns a pooled mutable {@link Bitmap} for the specified tile size.
     *
     * @param tileSize the tile size
     * @param alpha    flag to include alpha channel
     * @return a mutable {@link Bitmap} instance, or null if none is pooled
     */
    public static Bitmap obtainPooled(int tileSize, boolean alpha) {
        synchronized (pool) {
            // bitmaps with and without alpha channel are pooled separately
            if (alpha) {
                // tile size values must be smaller than 2^28 - 1
                tileSize = (268435456 + tileSize);
            }
            // get a matching bitmap from pool
            Set<SoftReference<Bitmap>> byteBufferArraySet = pool.get(tileSize);
            if (byteBufferArraySet != null) {
                for (Iterator<SoftReference<Bitmap>> iterator = byteBufferArraySet.iterator();
                     iterator.hasNext(); ) {
                    Bitmap bmp = iterator.next().get();
                    // Cleared references and immutable bitmaps are dropped while scanning, since
                    // only mutable bitmaps can be reused.
                    if (bmp == null || !bmp.isMutable()) {
                        iterator.remove();
                    } else {
                        if (alpha) {
                            // Alpha bitmaps are cleared to fully transparent so earlier tile
                            // content does not show through.
                            bmp.eraseColor(Color.TRANSPARENT);
                        }
                        // A bitmap being handed out leaves the pool, so the same pool entry is not
                        // given out twice.
                        iterator.remove();
                        return bmp;
                    }
                }
            }
        }
        return null; // no pooled bitmap found
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void returnToPool() {
        if (this.bitmap != null) {
            // Tiles are square, so the height alone gives the size key.
            int tileSize = this.getHeight();
            synchronized (pool) {
                if (bitmap.hasAlpha()) {
                    // tile size values must be smaller than 2^28 - 1
                    tileSize = (268435456 + tileSize);
                }
                if (!pool.containsKey(tileSize)) {
                    pool.put(tileSize, new HashSet<SoftReference<Bitmap>>());
                }
                Set<SoftReference<Bitmap>> byteBufferArraySet = pool.get(tileSize);
                byteBufferArraySet.add(new SoftReference<Bitmap>(this.bitmap));
            }
            // Clearing the field makes a second call a no-op and stops this holder from drawing
            // into a pooled bitmap.
            this.bitmap = null;
        }
    }

}
