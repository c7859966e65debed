/*
 * Base for tile sources: subclasses fill the public fields and supply URLs, cache keys and
 * attribution, while the getters expose zoom range, tile size and ids. Defaults are http, one
 * host, and a host index starting at 1.
 */
package app.tiles;

public abstract class TileSource 
{
	public String name;
	public String displayName;
	public String urlTemplate;
	public String[] serverHosts;
	/**
	 * Advanced by getTileUrl in OsmTileSource to pick hosts in turn.
	 */
	public int hostIndex=1;
	public int hostCount=1;
	public int maxZoom;
	public int minZoom;
	public String fileExtension;
	public String scheme="http";
	/**
	 * Held per source, so each source keeps its own values.
	 */
	public int tileSizePx;
	public int zoomOffset;
	public String sourceId;
	public String tileUrlSuffix=null;
	public String userAgent=null;

	public abstract String getTileCacheKey(int tx,int ty,int zoom);
	
	public abstract String getAttribution();

	public abstract String getTileUrl(int x, int y, int zoom);

	public int getMaxZoom() 
	{
		return maxZoom;
	}

	public int getMinZoom() 
	{
		return minZoom;
	}

	public String getSourceName() 
	{
		return name;
	}

	public int getTileSizePx() 
	{
		return tileSizePx;
	}

	public int getZoomOffset() 
	{
		return zoomOffset;
	}

	public String getSourceId() 
	{
		return sourceId;
	}

}
