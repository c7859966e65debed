/*
 * Holds one tile's identity (source, cache key, zoom, column, row, URL), its bitmap and
 * bookkeeping counts; reset reuses an instance for another tile but, unlike the constructor,
 * leaves refCount, bitmap and waitingIds as they were.
 */
package app.tiles;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Tile 
{
	public Bitmap bitmap = null;
	public String sourceId;
	public String key;
	public int zoom;
	public int x;
	public int y;
	public boolean loaded;

	public ArrayList<Integer> waitingIds;
	public int refCount;
	public String url;
	
	public int state;
	
		
	public Tile(String srcId,String tileKey,String fullUrl,int zm, int tileX, int tileY, boolean stored)  
	{
		sourceId=srcId;
		key=tileKey;
		zoom=zm;
		x=tileX;
		y=tileY;
		loaded=stored;
		refCount=1;
	    state= 0;
	    url=fullUrl;
	}
	
	/**
	 * 0 when waitingIds was never created.
	 */
	public int  getWaitingCount()
	{
		if(waitingIds!=null)
		{
			return waitingIds.size();
		}
		else
		{
			return 0;
		}
	}
	
	public void setBitmap(Bitmap bmp)
	{
		bitmap=bmp;
	}
	
	public void reset(String srcId,String tileKey,String fullUrl,int zm, int tileX, int tileY, boolean stored)
	{
		sourceId=srcId;
		key=tileKey;
		zoom=zm;
		x=tileX;
		y=tileY;
		loaded=stored;
	    state= 0;
	    url=fullUrl;
	}
	
}
