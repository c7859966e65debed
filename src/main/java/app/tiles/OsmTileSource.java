/*
 * Builds tile download URLs by filling placeholders in a URL template, spreads requests over the
 * configured hosts in turn, and forms the cache keys MapTileLayer matches arriving tiles against.
 * The no-argument constructor sets up the standard OpenStreetMap server; the other takes every
 * value from the caller.
 */
package app.tiles;

public class OsmTileSource extends TileSource
{
    public static final char[] quadKeyDigits = { '0', '1', '2', '3' };
	public StringBuilder buffer=new StringBuilder(100);

	@Override
	public synchronized String getTileUrl(int tx,int ty,int zoom) 
	{
		// Hosts are used in turn; hostIndex starts at 1, so with three hosts the first URL uses
		// the second, and with one host it is always index 0. Synchronized so concurrent callers
		// each get their own index.
		int index=hostIndex++ % hostCount;
    	buffer.setLength(0);   	    
        StringBuilder url= new StringBuilder();
        url.append(scheme).append("://").append(serverHosts[index]).append(urlTemplate);
        
        int pos;
        // Only the first occurrence of each placeholder is replaced: zoom, 17-zoom, 18-zoom,
        // column, row, and for %yi% the row counted from the bottom, e.g. 8-2-1 = 5 for row 2 at
        // zoom 3.
        pos = url.indexOf("%z%");
        if (pos != -1) 
        {
            url = url.replace(pos, pos + 3, Integer.toString(zoom));
        }
        pos = url.indexOf("%zg%");
        if (pos != -1) 
        {
            url = url.replace(pos, pos + 4, Integer.toString(17-zoom));
        }
        pos = url.indexOf("%ztms%");
        if (pos != -1) 
        {
            url = url.replace(pos, pos + 6, Integer.toString(18-zoom));
        }
        pos = url.indexOf("%x%");
        if (pos != -1) 
        {
            url = url.replace(pos, pos + 3, Integer.toString(tx));
        }    
        pos = url.indexOf("%y%");
        if (pos != -1) 
        {
            url = url.replace(pos, pos + 3, Integer.toString(ty));
        }    
        pos = url.indexOf("%yi%");
        if (pos != -1) 
        {
            url = url.replace(pos, pos + 4, Integer.toString((1 << zoom) - ty - 1));
        }    
        // Quad key: each digit is the y bit times 2 plus the x bit, filled from the last
        // character; e.g. zoom 2, x 3, y 1 gives 3 then 1, so "13". Negative coordinates leave the
        // text null.
        pos = url.indexOf("%b%");
        if (pos != -1) 
        {
    		boolean ret = true;
    		final char[] retChars = new char[zoom];
    		String quadKey="null";
    		int x=tx;
    		int y=ty;
    		if (x >= 0 && y >= 0)
    		{
	    		for (int i = zoom - 1; i >= 0; i--) 
	    		{
	    			// 0 1
	    			// 2 3
	    			int numBit = (y % 2) << 1 | (x % 2);
	    			if (numBit > 3 || numBit < 0) 
	    			{
	    				ret = false;
	    				break;
	    			}
	    			retChars[i] = quadKeyDigits[numBit];
	    			x >>= 1;
	    			y >>= 1;
	    		}
	    		if(ret==true)
	    		{
	    			quadKey= new String(retChars);
	    		}
    		}
    			
            url = url.replace(pos, pos + 3,quadKey);
        }    
        return url.toString(); 
	}

	/**
	 * One host, a template of zoom, column and row with png, zoom 2..17 and 256 px tiles.
	 */
	public OsmTileSource() 
	{
		serverHosts = new String("a.tile.openstreetmap.org").split(",");
		hostCount = serverHosts.length;
        urlTemplate = "/%z%/%x%/%y%.png";
		name = "Mapnik";
		maxZoom = 17;
		minZoom = 2;
		zoomOffset = 8;
		fileExtension = "png";
		tileSizePx = 256;
		sourceId="osm";
		displayName="OSM";
		userAgent=null;
		tileUrlSuffix=null;
	}
	
	public OsmTileSource(String servers,String url,String name,String type,int minzoom,int maxzoom,int zoomOffset,int pixel,String sourceId) 
	{
		serverHosts = servers.split(",");
		hostCount = serverHosts.length;
        urlTemplate = url;
		this.name = name;
		this.maxZoom = maxzoom;
		this.minZoom = minzoom;
		this.zoomOffset = zoomOffset;
		this.fileExtension = type;
		tileSizePx = pixel;
		this.sourceId=sourceId;
		// displayName is always OSM here, so getAttribution gives the OpenStreetMap credit.
		displayName="OSM";
		userAgent=null;
		tileUrlSuffix=null;
	}
	
	@Override
	public String getSourceId() 
	{
		return sourceId;
	}

	@Override
	public synchronized String getTileCacheKey(int tx,int ty,int zoom) 
	{
    	buffer.setLength(0);   	    		
		// E.g. source osm, zoom 13, column 4400, row 2686 and png give osm/13_4400_2686.png.cache.
		return (sourceId+"/"+Integer.toString(zoom)+"_"+Integer.toString(tx)+"_"+Integer.toString(ty)+"."+fileExtension+".cache");
	}

	@Override
	public String getAttribution() 
	{
		// Known display names map to fixed credit strings; any other name is returned as is.
		if(displayName.equalsIgnoreCase("OSM"))
		{
			return "OpenStreetMap contributors";
		}
		else if(displayName.equalsIgnoreCase("Google"))
		{
			return " Google";
		}
		else if(displayName.equalsIgnoreCase("bing"))
		{
			return "Microsoft, NAVTEQ";
		}
		else if(displayName.equalsIgnoreCase("yandex"))
		{
			return "Яндекс";
		}
		else
		{
			return displayName;
		}
	}

	@Override
	public int getMaxZoom() 
	{
		return maxZoom;
	}

	@Override
	public int getMinZoom() 
	{
		return minZoom;
	}

	@Override
	public String getSourceName() 
	{
		return name;
	}

	@Override
	public int getTileSizePx() 
	{
		return tileSizePx;
	}

	@Override
	public int getZoomOffset() 
	{
		return zoomOffset;
	}

}
