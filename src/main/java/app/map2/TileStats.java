package app.map2;

/**
 * How often a rendered vector tile was found in the tile cache, and how often it was not.
 */
public final class TileStats {
	public static int cacheHits;
	public static int cacheMisses;
}
