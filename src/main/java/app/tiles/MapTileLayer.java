/*
 * Keeps a grid of raster map tiles around a center point filled and draws it. requestTiles finds
 * the center tile and a ring sized from the view, reuses tiles the TileProvider already holds and,
 * for each missing one, records its cache key in pendingKeys and submits a requestTile job to a
 * two-thread executor. Finished tiles come back as messages to TileHandler through the provider's
 * Messenger, and join tiles only while their key is still pending. drawTiles places them relative
 * to originTileX/originTileY and re-requests any it cannot draw; zoom and source changes clear
 * pendingKeys and tiles together, so older replies are dropped.
 */
package app.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import app.dock.MapLayer;
import app.files.Logger2;
import app.geo.GeoPoint;
import app.track.MapManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import app.geo2.TileMath;

import geo.projection.MapProjection;
import geo.projection.Projection;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class MapTileLayer extends MapLayer 
{
	public int tileAlpha=255;
	/**
	 * Pixel shift added to every tile position in drawTileBitmap; set by setCenter.
	 */
	public int offsetX,offsetY;
	public Handler callbackHandler;
	/**
	 * Tiles ready to draw at the current zoom; copy-on-write, so the loop in drawLoadedTiles
	 * iterates over a snapshot while entries are added or removed.
	 */
	public CopyOnWriteArrayList<Tile> tiles;
    /**
     * Two worker threads run requestTile jobs; after load() shuts it down, execute throws
     * RejectedExecutionException.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(2);
    public MapProjection tileProjection;
    public TileProvider tileCache;
    public Rect tileRect=new Rect();
    public int tileSize;
    public TileSource tileSource;
    public int zoomLevel;
    /**
     * Column and row index of the tile holding the center, set by updateBounds; drawTileBitmap
     * positions every tile by its distance from these.
     */
    public int originTileX;
    public int originTileY;
    /**
     * Center in degrees, the E6 fields divided by one million; see setViewport for which axis each
     * one holds.
     */
    public float centerLon;
    public float centerLat;
    public int centerLonE6=0;
    public int centerLatE6=0;
    /**
     * Fractional tile coordinates of the center; the integer parts bound the request loop and are
     * compared with lastTileX/lastTileY.
     */
    public float centerTileX;
    public float centerTileY;
    public final Paint paint = new Paint();
    /**
     * Canvas position of the origin tile's top-left corner, recomputed on every draw.
     */
    public Point originOffset;
    public int lastTileX;
    public int lastTileY;
    public TileHandler messageHandler;
    public Messenger messenger;
    public int viewHeight;
    public int viewWidth;

    public boolean cancelled;
    public String sourceName;
    /**
     * Number of keys pending from the first request drawTiles makes; while nonzero it keeps
     * drawTiles from issuing that request again.
     */
    public int initialPendingCount=0;
    /**
     * Cache keys requested but not yet accepted; TileHandler admits an arriving tile only if its
     * key is here, removing the key as it does.
     */
    public HashSet<String> pendingKeys=new HashSet<String>();
	public boolean isAppContext=false;
	
    /**
     * Created with no Looper argument, so it handles messages on the thread that constructs the
     * layer; message 1 delivers a loaded tile and message 2 asks for a retry.
     */
    public class TileHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg)
        {
                if (msg.what == 1) 
                {
                	// Locks the tile while its coordinates are read and it is added to the list.
                	synchronized (msg.obj)
                	{
	                	Point req_point=new Point(((Tile)msg.obj).x,((Tile)msg.obj).y);	
	                	boolean keyFound=false;
	                	
	                    // pendingKeys is a plain HashSet, so the check and the removal are done
	                    // under its lock as one step.
	                    synchronized (pendingKeys) 
	                    {
	                        if (pendingKeys.contains(((Tile)msg.obj).key)) 
	                        {
	                            pendingKeys.remove(((Tile)msg.obj).key);
	                            keyFound=true;
	                        }
	                    }
	                    // A tile whose key was cleared by a zoom or source change, or already
	                    // taken, is ignored, which keeps tiles of another zoom or source out of
	                    // the list.
	                    if(keyFound==true)
	                    {
	                    	tiles.add((Tile)msg.obj);
	                        Message req = new Message();
	                        req.what = 1000;
	                        req.arg1 = req_point.x;
	                        req.arg2 = req_point.y;
	                        // handleMessage is called directly rather than sent, so the callback
	                        // runs at once on this thread; code 1000 carries the tile's column and
	                        // row in arg1 and arg2.
	                        callbackHandler.handleMessage(req);
	                    }
                	}
                } 
                else if(msg.what==2)
                {
                	// A retry resubmits the request with priority 1; a null tile makes the job do
                	// nothing.
                	final Tile retryTile=(Tile)msg.obj;
                	try 
                	{
                    // execute throws RejectedExecutionException once load() has shut the executor
                    // down; the outer catch logs it.
                    executor.execute(new Runnable() 
                    {
            			public void run() 
            			{
            				try 
            		    	{
            					if(retryTile!=null)
            					{
            						tileCache.requestTile(retryTile.zoom,retryTile.x,retryTile.y, 1);
            					}
            				} catch (Exception e) 
                        	{
                        		Logger2.logError("OSMMap","error request: "+e.getLocalizedMessage());
                        	}
                        } 
                	});
                	} catch (Exception e) 
                	{
                		Logger2.logError("OSMMap", "error: "+e.getLocalizedMessage());
                	}
            }
        }
}

	public MapTileLayer(Context ctx,TileSource source,Handler handler)
	{
		// Zoom starts at 13 until getSampleSize changes it.
		zoomLevel=13;

		// isAppContext is set when the context's class is the plain Application class or the app's
		// own application class; it is passed to the TileProvider and to every cache lookup.
		if(	ctx.getClass().getName().equalsIgnoreCase("android.app.Application")||
			ctx.getClass().getName().equalsIgnoreCase("de.dortetia.synovia.SynoVia_App")
			)
		{
			isAppContext=true;
		}
		
		tileSource=source;
        // A null source falls back to the one MapManager returns for index 0.
        if(tileSource==null)
        {
        	tileSource=MapManager.getTileSource(0);
        }
        sourceName=tileSource.name;
		
        callbackHandler=handler;
        messageHandler=new TileHandler();
        messenger=new Messenger(messageHandler);

		offsetX=0;
		offsetY=0;
		tiles = new CopyOnWriteArrayList<Tile>();
		// The Messenger wrapping TileHandler is handed only to the provider.
		tileCache= new TileProvider(tileSource, isAppContext, messenger);
		tileSize=tileCache.source.getTileSizePx();
		tileProjection = new MapProjection(zoomLevel); 
		// tileSize ends up as the map preference value whatever the source reports; e.g. a 256 px
		// source with a preference of 512 lays tiles out 512 px apart.
		if(tileSize!= MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext()))
		{
			tileSize= MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
		}
		tileProjection.tileSize=tileSize;
		// Alpha 128 set here is replaced by tileAlpha before each tile is drawn.
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(128);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.RED);
	}
	
	@Override
	public void reset() 
	{
		Runtime.getRuntime().freeMemory();
		// Drops queued provider requests and flushes the queue; tiles and pendingKeys are kept.
		tileCache.cacheQueue.queue.clear();
		tileCache.flushQueue();
	}

	@Override
	public void setViewSize(int lon, int lat) 
	{
		// Parameters carry E6 coordinates; e.g. 52520000 becomes 52.52 degrees.
		centerLonE6=lon;
		centerLatE6=lat;
		centerLon=(float)(lon/1E6);
		centerLat=(float)(lat/1E6);
		tileProjection.setCenterAndZoom(lon, lat, zoomLevel);

		// Tiles are requested only when the center has moved into another tile, as reported by
		// updateBounds.
		if(zoomLevel != 0)
		{
	        if (updateBounds())
	        {
	            requestTiles();
	        }
		}
	}
	
	@Override
	public void setViewport(GeoPoint pos) 
	{
		// pos.latitudeE6 goes into centerLonE6/centerLon and pos.longitudeE6 into
		// centerLatE6/centerLat; the tile math relies on this order, taking columns from centerLat
		// and rows from centerLon.
		setViewSize(pos.latitudeE6,pos.longitudeE6);
	}
	
	@Override
	public void setListener(TileSource source) 
	{
		// Clearing pendingKeys and tiles first makes tiles still arriving from the old source fail
		// the key check in TileHandler; the grid is then requested anew even if the center has not
		// moved.
		tileSource=source;
		tileCache.setSource(source);
		sourceName=tileSource.name;
        pendingKeys.clear();
        tiles.clear();
        updateBounds();
		tileCache.cacheQueue.queue.clear();
		tileCache.requests.recycleAll();
		tileCache.flushQueue();
		requestTiles();
	}
	
	@Override
	public int getSampleSize(int zoom) 
	{
		int currentZoom=zoomLevel;
		
		// Clamped to the source's range, then to 2..22 by the raw value; e.g. with a source
		// minimum of 5, zoom 1 first gives 5 and then 2, and zoom 25 with a maximum of 17 gives
		// 22.
		if (zoom < tileSource.getMinZoom()) 
		{
			zoomLevel = tileSource.getMinZoom();
		} else if (zoom > tileSource.getMaxZoom()) 
		{
			zoomLevel = tileSource.getMaxZoom();
		} else 
		{
			zoomLevel = zoom;			
		}

		if(zoom < 2)
		{
			zoomLevel = 2;
		}
		if(zoom > 22)
		{
			zoomLevel = 22;
		}

		// An unchanged zoom returns early and keeps tiles and pending requests.
		if(currentZoom==zoomLevel)
		{
			return zoomLevel;
		}
		
		// cancelled stops the request loops in requestTiles while the lists and provider queue are
		// cleared; no tiles are requested here.
		cancelled=true;
        pendingKeys.clear();
        tiles.clear();
        tileCache.cacheQueue.queue.clear();
		tileCache.requests.recycleAll();
		tileCache.flushQueue();
		updateBounds();
		cancelled=false;
		
		return zoomLevel;
	}
	
	/**
	 * x / 2^z * 360 - 180; e.g. column 3 at zoom 2 gives 3/4*360-180 = 90.
	 */
	public final double tileToLon(int x, int z) 
	{
		return ((double) x / Math.pow(2, z) * 360.0 - 180);
	}

	// Column distance of tile x from tile column z, wrapped across the date line
	public final int lonToTileX(int x, int z) 
	{
		// z is read as a column and both columns are converted at zoomLevel; e.g. at zoom 2, x=0
		// and z=3 give -180 and 90, the -270 difference wraps to 90, and the result is 4*270/360 -
		// 2 = 1.
		double leftTileLon = tileToLon(z, zoomLevel);
		double tempTileLon = tileToLon(x, zoomLevel);
		
		double tileLonDiff = tempTileLon - leftTileLon;
		
		if (tileLonDiff < -180)
			tileLonDiff += 360;
		if (tileLonDiff > 180)
			tileLonDiff -= 360;

		return (int) (Math.pow(2, zoomLevel) * ((tileLonDiff + 180) / 360) - Math.pow(2, zoomLevel) * 0.5);
	}
	
    public final void requestTiles() 
    {
    	// Returns before setBounds has given a view size.
    	if(viewWidth==0 && viewHeight==0 )
    	{
    		return;
    	}
        
        // Previously listed tiles and pending keys are dropped and the provider queue flushed
        // before the new grid is built.
        tiles.clear();
        pendingKeys.clear();
        tileCache.flushQueue();
        
        // center tile
        final int tileIndexX = TileMath.tileIndexX(zoomLevel, centerLat);
        final int tileIndexY;

        // One source, matched by its display name, uses its own row index routine; the same switch
        // recurs in updateBounds and drawLoadedTiles.
        if (tileSource.displayName.equalsIgnoreCase("yandex"))
    	{
        	tileIndexY = TileMath.tileIndexYYandex(zoomLevel, centerLon);
    	}
    	else
    	{
    		tileIndexY = TileMath.tileIndexY(zoomLevel, centerLon);
    	}
       
        tileCache.cacheQueue.setCenter(zoomLevel, tileIndexX,tileIndexY,tileCache.source);
        // Half the view in whole tiles; e.g. 1080 px wide with 256 px tiles gives 2, and the loop
        // covers 2+1 columns on each side, 7 in all.
        final int xWidth = (this.viewWidth / 2) / this.tileSize; 
        final int xHeight = (this.viewHeight / 2) / this.tileSize;
        

        // The center tile is handled first with priority 0; a tile the provider already holds goes
        // straight into the list without a message.
        Tile tile=tileCache.requests.find(zoomLevel, tileIndexX, tileIndexY,isAppContext);
        
        if (tile != null) 
        {
            tiles.add(tile);
        } 
        else 
        {
        	try 
        	{
            // The key is recorded before the job is queued so TileHandler accepts the reply.
            pendingKeys.add(tileSource.getTileCacheKey(tileIndexX, tileIndexY, zoomLevel));
            executor.execute(new Runnable() 
            {
                public void run() 
                {
                    tileCache.requestTile(zoomLevel, tileIndexX, tileIndexY, 0);
                }
            });
        	} catch (RejectedExecutionException e) 
        	{
        		Logger2.logError("SynoVia SE",e.getMessage());
			}
        }

        for (int x = (int) centerTileX - xWidth - 1; x <= (int) centerTileX + xWidth + 1 && !cancelled; x += 1) 
        {
            for (int y = (int) centerTileY - xHeight - 1; y <= (int) centerTileY + xHeight + 1 && !cancelled; y += 1) 
            {
                // The center tile was handled above.
                if (((x == tileIndexX) && (y == tileIndexY)) || y < 0) 
                {
                    continue;
                }
                
                // tc is the number of tiles per axis at this zoom, e.g. 8192 at zoom 13; rows
                // outside 0..tc-1 are skipped.
                int tc = 1 << zoomLevel;
                if (y < 0 || y >= tc)
                    continue;
                // wrap the column index around the date line
                int tx = x;
                // Columns wrap: x = -1 becomes tc-1 and x = tc becomes 0.
                if (x < 0) 
                {
                    tx = tc + x;
                }
                if (x >= tc) 
                {
                    tx = x - tc;
                }
                int dx = tx - tileIndexX;
                int dy = y - tileIndexY;
                // Squared distance from the center tile serves as the request priority; e.g. dx 2
                // and dy 1 give 5.
                int dist = dx * dx + dy * dy;
                
                tile = tileCache.requests.find(zoomLevel, tx, y,isAppContext);
                if (tile != null) 
                {
                    tiles.add(tile);
                } 
                else 
                {
                	try 
                	{
                    pendingKeys.add(tileSource.getTileCacheKey(tx, y, zoomLevel));
                    final int ftx = tx;
                    final int fty = y;
                    executor.execute(new Runnable() 
                    {
                        public void run() 
                        {
                            tileCache.requestTile(zoomLevel, ftx, fty, dist);
                        }
                    });
                	} catch (RejectedExecutionException e) 
                	{
                		Logger2.logError("SynoVia SE",e.getMessage());
    				}
                }
            }
        }
        // Called once, after every job has been queued.
        tileCache.wakeWorker();
    }
	
    public boolean updateBounds() 
    {
        // The fractional center is recomputed on every call; only its integer parts decide whether
        // anything changed.
        centerTileX = TileMath.tileCoordX(zoomLevel, centerLat);
        if (tileSource.displayName.equalsIgnoreCase("yandex"))
        {
        	centerTileY = TileMath.tileIndexYYandex(zoomLevel, centerLon);
        }
        else
        {
        	centerTileY = TileMath.tileCoordY(zoomLevel, centerLon);
        }
        
        // Returns false while the center stays in the same tile, so setViewSize skips requesting.
        if (lastTileX == (int) centerTileX && lastTileY == (int) centerTileY) 
        {
            return false;
        }

        lastTileX = ((int) centerTileX);
        lastTileY = ((int) centerTileY);
        // originTileX/originTileY become the anchor drawTileBitmap measures every tile from.
        originTileX = TileMath.tileIndexX(zoomLevel, centerLat);
        if (tileSource.displayName.equalsIgnoreCase("yandex"))
    	{
            originTileY = TileMath.tileIndexYYandex(zoomLevel, centerLon);
    	}
    	else
    	{
            originTileY = TileMath.tileIndexY(zoomLevel, centerLon);
    	}

        
        return true;
    }

    @Override
    public double getExtent() 
    {
        return tileProjection.getMetersPerPixel();
    }

    @Override
    public float getDensity() 
    {
        return 1.3F;
    }

    @Override
    public int getTileSize() 
    {
        return tileSize;
    }
    

    @Override
    public void drawTiles(Canvas c)
    {
    	// With nothing listed and no first request outstanding, tiles are requested, the number of
    	// pending keys is remembered, and nothing is drawn this frame.
    	if(tiles.isEmpty()==true && initialPendingCount==0)
    	{
    		requestTiles();
    		initialPendingCount=pendingKeys.size();
    		return;
    	}
    	
        // While that count is nonzero it follows pendingKeys.size(); once it is 0 and the list is
        // empty, the next frame requests again.
        if(initialPendingCount!=0)
    	{
    		initialPendingCount=pendingKeys.size();
    	}
    	
        try 
        {
            drawLoadedTiles(c);
        } catch (ConcurrentModificationException e)
        {
        }
    }
    
    
	public void drawLoadedTiles(Canvas canvas)
    {
    	// alpha is the scale inherited from MapLayer; it is undone at the end.
    	canvas.scale(alpha, alpha);
        if (originOffset == null) 
        {
            originOffset = new Point(0, 0);
        }


        Rect rect = canvas.getClipBounds();
        
        /** Offset that puts the current center at the middle of the clip bounds */

        int offset_x = rect.left + ((rect.right - rect.left) / 2);
        int offset_y = rect.top + ((rect.bottom - rect.top) / 2);

        // Subtracting the center's pixel offset inside its tile puts the origin tile's corner
        // there; e.g. a 1080 px wide clip gives 540, and a center 100 px into its tile leaves 440.
        offset_x -= (TileMath.pixelOffsetX(zoomLevel, centerLat, tileSize));

        if (tileSource.displayName.equalsIgnoreCase("yandex"))
    	{
        	offset_y -= TileMath.pixelOffsetYYandex(zoomLevel, centerLon, tileSize);
    	}
    	else
    	{
        	offset_y -= TileMath.pixelOffsetY(zoomLevel, centerLon, tileSize);
    	}
        originOffset.set(offset_x, offset_y);
        
        // Tiles that fail to draw are collected and removed after the loop rather than during it.
        ArrayList<Tile> clearable = new ArrayList<Tile>();
        try
        {
	        for (Tile tmpTile : tiles) 
	        {
	
	            if (drawTileBitmap(tmpTile, canvas) || tmpTile==null)
	            {
	                continue;
	            }
	            clearable.add(tmpTile);
	
	            final Tile fTile = tmpTile;
	            // Re-adding the key lets TileHandler accept the tile again; refCount is passed as
	            // the priority.
	            pendingKeys.add(fTile.key);
	
	            executor.execute(new Runnable() 
	            {
	                public void run() 
	                {
	                	tileCache.requestTile(zoomLevel, fTile.x, fTile.y,fTile.refCount);
	                }
	            });
	        }
        } catch (Exception e)
        {
        	e.printStackTrace();
        }

        tiles.removeAll(clearable);

     	canvas.scale(1/alpha, 1/alpha);
    }
	
    /**
     * Returns false for a null tile, a tile of another zoom, a missing or recycled bitmap, or a
     * drawing error, and the caller then drops and re-requests it.
     */
    public boolean drawTileBitmap(Tile tile, Canvas canvas) 
    {
    	int drawSize;
        if (tile == null) 
        {
            return false;
        } 

        if (tile.zoom != this.zoomLevel) 
        {
            return false;
        }

        Bitmap bitmap = tile.bitmap;
        if (bitmap == null) 
        {
            return false;
        }

        if (bitmap.isRecycled()) 
        {
            bitmap.recycle();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				System.gc();
			}
            return false;
        }
        
    	drawSize=tileSize;
    	if(tile.zoom!=zoomLevel)
    	{
    		int off=8;

    		double a=Math.pow(2, zoomLevel+off);
    		double b=Math.pow(2, tile.zoom+off);
    		double scale=(b/a);
    		
    		double src_x1=((double)tile.x/scale);
    		double src_x2=(double)(256);
    		double src_x3=(int)Math.ceil(src_x2/scale);

    		double src_y1=((double)tile.y/scale);
    		double src_y2=(double)(256);
    		double src_y3=(int)Math.ceil(src_y2/scale);
    		
            drawSize=(int)src_y3;
    	}

        // Position is the origin corner plus offsetX/offsetY plus whole tiles from the origin;
        // e.g. a row 2 below originTileY with 256 px tiles and offset_y 300 lands at 812. Columns
        // go through lonToTileX so tiles across the date line sit beside the origin.
        int offset_x = offsetX + originOffset.x;
        int x = offset_x + ((lonToTileX(tile.x, originTileX)) * tileSize);
        int offset_y = offsetY + originOffset.y;
        int y = offset_y + ((tile.y - originTileY) * tileSize);
        x = offset_x + ((lonToTileX(tile.x, originTileX)) * tileSize);
        try 
        {
        	// tileAlpha is set through setRotation and used as the paint alpha, 0..255.
        	paint.setAlpha(tileAlpha);
            // A null source rect scales the whole bitmap into the drawSize square.
            tileRect.set(x, y, x + drawSize, y + drawSize);
            canvas.drawBitmap(bitmap, null, tileRect, paint);
        	return true;
        } catch (Exception localException) {
        }
        return false;
    }

	@Override
	public boolean supportsFile(String path)
	{
		return false;
	}

	@Override
	public boolean containsFile(String path)
	{
		return false;
	}

	@Override
	public void setSource(String src)
	{
		// Only the name is stored; the tile source itself stays as it is, unlike in setListener.
		sourceName=src;
	}

	@Override
	public void setCenter(int x, int y)
	{
		// Pixel shift applied to every tile in drawTileBitmap.
		offsetX=x;
		offsetY=y;
	}

	@Override
	public void setRotation(int rotation)
	{
		tileAlpha=rotation;
	}

	@Override
	public void setBounds(int rx, int ry)
	{
		// View size in pixels; requestTiles does nothing while both are 0 and sizes its ring from
		// them.
		viewWidth=rx;
		viewHeight=ry;
	}

	@Override
	public boolean isZoomAllowed(int zoom)
	{
		// getStep and getTileCount return the source's minimum and maximum zoom; zoom is allowed
		// within that range, and never when both are 1. E.g. with 2..17, 18 is refused.
		if(getStep()==1 && getTileCount()==1)
		{
			return false;
		}

		return zoom<getStep() || zoom>getTileCount() ? false:true;
	}

	@Override
	public void load()
	{
        try 
        {
            // Waits up to 100 ms for queued jobs to finish, then interrupts the rest; later
            // execute calls throw RejectedExecutionException.
            executor.shutdown();
            executor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) 
        {
        }
        executor.shutdownNow();
		tileCache.shutdown();
        pendingKeys.clear();	
	}

	@Override
	public String getName2()
	{
		return tileSource.getAttribution();
	}

	@Override
	public long getSize()
	{
		return 0;
	}

	@Override
	public String getTitle()
	{
		return "osm";
	}

	@Override
	public GeoPoint getCurrentPosition()
	{
		return new GeoPoint(centerLonE6,centerLatE6);
	}

	@Override
	public int getZoomLevel()
	{
		return centerLonE6;
	}

	@Override
	public int getMaxZoom()
	{
		return centerLatE6;
	}

	@Override
	public String getUrl()
	{
		return sourceName;
	}

	@Override
	public int getTileCount() 
	{
		return tileSource.getMaxZoom();
	}

	@Override
	public int getStep() 
	{
		return tileSource.getMinZoom();
	}

	@Override
	public Projection getCanvasLayer()
	{
		return tileProjection;
	}
}
