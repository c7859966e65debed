package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.logging.Logger;

import app.graphics.GraphicsProvider;
import app.tilecache.FileTileStore;
import app.tilecache.MemoryTileStore;
import app.tilecache.TileStore;
import app.tilecache.TwoLevelTileStore;

/**
 * Helper class to create and configure a tile cache.
 */
public final class TileCacheFactory {
    public static final Logger LOG = Logger.getLogger(TileCacheFactory.class.getName());

    /**
     * @param context       the context creating the cache.
     * @param cacheDirName  the name to identify the cache directory (relative to the application's
     *                      cache path).
     * @param cacheInMemory the capacity of the in-memory cache.
     * @param tileSize      the tile size in pixels.
     * @param persistent    whether the cache should be persistent.
     * @return the tile cache created for the calling context.
     */
    public static TileStore createTileCache(Context context, String cacheDirName, int cacheInMemory, int tileSize, boolean persistent) {
        // The memory-only cache is returned when there is no external cache dir, the directory
        // can't be made or written, or the file capacity comes out as zero.
        TileStore cache;

        File cacheDir = context.getExternalCacheDir();
        LOG.info("TILECACHE INMEMORY SIZE: " + Integer.toString(cacheInMemory));
        cache = new MemoryTileStore(cacheInMemory);
        if (cacheDir != null) {
            String cachePath = cacheDir.getAbsolutePath() + File.separator + cacheDirName;

            File dir = new File(cachePath);
            if (dir.exists() || dir.mkdirs()) {
                // Estimated bytes per tile at 4 bytes per pixel, e.g. 256 px tiles give 256 * 4 *
                // 256 = 262144 bytes.
                int tileFileSize = tileSize * 4 * tileSize;
                StatFs stat = new StatFs(cachePath);

                //We need to account for the minimum file system allocation unit (cluster
                //size).  Otherwise our estimates may exceed the amount of free space.
                long numTiles;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    numTiles = stat.getAvailableBytes() / tileFileSize;
                } else {
                    // Whole blocks per tile, at least 1 so a tile smaller than a block can't
                    // divide by zero; e.g. 262144 / 4096 = 64 blocks.
                    int blockSize = Math.max(tileFileSize / stat.getBlockSize(), 1);
                    numTiles = stat.getAvailableBlocks() / blockSize;
                }

                // The file level holds at most 2000 tiles, fewer when free space allows fewer.
                int cacheFileSize = (int) Math.min(2000L, numTiles);
                // The file level is dropped when it would hold fewer tiles than the memory level.
                if (cacheInMemory > cacheFileSize) {
                    cacheFileSize = 0;
                }

                if (dir.canWrite() && cacheFileSize > 0) {
                    try {
                        LOG.info("TILECACHE FILE SIZE: " + Integer.toString(cacheFileSize));
                        FileTileStore fileCache = new FileTileStore(cacheFileSize, dir, GraphicsProvider.INSTANCE, persistent);
                        cache = new TwoLevelTileStore(cache, fileCache);

                    } catch (IllegalArgumentException ex) {
                        LOG.warning(ex.getMessage());
                    }
                }
            }
        }
        return cache;
    }
}
