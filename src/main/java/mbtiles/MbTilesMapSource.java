/*
 * Describes one MBTiles file as a MapLayer. supportsFile opens it through MbTilesHolder and reads
 * metadata, trying versions 1.2, 1.1 and then 1.0, plus the stored zoom levels. From these it sets
 * bounds, center, name, attribution and overlay mode, centers tileCache, then closes the holder.
 * containsFile instead copies the same fields from MapManager.currentMap and leaves its holder
 * open until load() closes it. The getters return these fields under MapLayer method names that
 * differ from the field names.
 */
package mbtiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import de.dortetia.synovia.SynoVia;

import app.geo2.TileMath;

import app.tiles.TileSource;

import java.io.File;

import app.track.MapManager;
import app.track.RouteArea;

import app.dock.MapLayer;

import app.geo.FileUriUtil;
import app.geo.GeoPoint;

import geo.projection.MapProjection;
import geo.projection.Projection;

public class MbTilesMapSource extends MapLayer {

	/**
	 * Edges in degrees times 1E6: northE6, eastE6, westE6 and minLatE6 hold the north, east, west
	 * and south bounds.
	 */
	public int northE6;
	public int eastE6;
	public int westE6;
	public int minLatE6;
	public int minZoom;
	/**
	 * After supportsFile these hold the center latitude and longitude in degrees times 1E6;
	 * containsFile fills them from the map's count and visibleCount instead.
	 */
	public int tileX;
	public int tileY;
	/**
	 * currentX and currentY keep the pair last passed to setViewSize; currentZoom is the clamped
	 * zoom from getSampleSize and is used when recentering.
	 */
	public int currentX = 0;
	public int currentY = 0;
	public int currentZoom = 13;
	public MbTilesHolder mbTiles;
	public String path = "/data/local/tmp/None.mbtiles";
	public String attribution = "";
	public int maxZoom;
	public String name;
	/**
	 * Set to 1 for metadata of type overlay; otherwise it stays 0 unless containsFile copies a map
	 * index.
	 */
	public int overlay = 0;
	
	/**
	 * Stays null unless assigned from outside, in which case holders created by containsFile get
	 * no messenger.
	 */
	public Handler handler = null;
	public MapProjection tileCache = new MapProjection(13);
	public long lastModified;

	/**
	 * Both arguments are ignored.
	 */
	public MbTilesMapSource (Context context, Handler handler) {
		
	}
	
	@Override
	public void drawTiles(Canvas canvas) {
	}
	
	@Override
	public void setSource(String name) {
		this.name = name;
	}

	@Override
	public void setViewSize(int width, int height) {
		// Stores the pair and recenters tileCache on it at currentZoom.
		currentX = width;
		currentY = height;
		tileCache.setCenterAndZoom(width, height, currentZoom);
	}
	
	@Override
	public void setViewport(GeoPoint center) {
		// The center's latitude and longitude go through setViewSize, so currentX and currentY end
		// up holding the viewport center.
		setViewSize(center.latitudeE6, center.longitudeE6);
	}

	@Override
	public double getExtent() {
		return tileCache.getMetersPerPixel();
	}

	@Override
	public void setListener(TileSource listener) {
	}
	
	@Override
	public void setCenter(int x, int y) {		
	}

	@Override
	public boolean containsFile(String filename) {
		
		// Replaces mbTiles with a holder opened without upgrade and, when MapManager.currentMap is
		// set, takes every layer field from it. It always returns false, and load() releases the
		// open holder.
		path = filename;
		
		final File file = new File(path);
		
		mbTiles = new MbTilesHolder(path, handler);
		
		final RouteArea map = MapManager.currentMap;
		if (map != null) {			
	        	minZoom = map.minZoom;
	        	maxZoom = map.maxZoom;
	        	northE6 = map.maxLat;
	        	westE6 = map.minLon;
	        	minLatE6 = map.minLat;
	        	eastE6 = map.maxLon;
	        	tileX = map.count;
	        	tileY = map.visibleCount;	        	
	        	name = map.name;
	        	attribution = map.label;
	        	overlay = map.index;
		}
		
        mbTiles.open(false);
        
        return false;
        
	}
	
	@Override
	public boolean supportsFile(String filename) {

		// Records lastModified for getSize, opens the file with upgrade so the tiles index exists,
		// and fills the layer fields. Both return paths close the holder and set it to null. It
		// returns false only when the fallback path finds pbf metadata.
		path = filename;
		
		final File file = new File(path);
		
		lastModified = file.lastModified();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			FileUriUtil.getFilePath(SynoVia.getAppContext(), Uri.parse(path));
		}
		
		mbTiles = new MbTilesHolder(path, null);
		
	    mbTiles.open(true);
        
        // A null result moves on to the next older metadata version.
        MbTilesMetadata metadata = null;
        
        try
        {
            metadata = mbTiles.loadMetadata("1.2");
        } catch (MbTilesMetadata.MetadataException e)
        {
            e.printStackTrace();
        }
        
        if (metadata == null) 
        {
            try
            {
                metadata = mbTiles.loadMetadata("1.1");
            } catch (MbTilesMetadata.MetadataException e)
            {
                e.printStackTrace();
            }
        }
        
        if (metadata == null)
        {
            try
            {
                metadata = mbTiles.loadMetadata("1.0");
            } catch (MbTilesMetadata.MetadataException e)
            {
                e.printStackTrace();
            }
        }

        if (metadata != null)
        {
            boolean loaded = false;
        	            
            // With no zoom levels the starting values remain, so minZoom becomes 20 and maxZoom 0.
            int zmax = 0;
            int zmin = 20;
            for (Integer zoom : mbTiles.getZoomLevels())
            {
                
                if (zoom > zmax) zmax = zoom;
                if (zoom < zmin) zmin = zoom;
                
            }
            
            minZoom = zmin;
            maxZoom = zmax;
            
            // Bounds are read as west, south, east, north. For example, a south of 47.0 and a
            // north of 48.0 become 47000000 and 48000000, giving a center latitude tileX of
            // 47500000.
            if(metadata != null && metadata.bounds != null)
            {
                northE6 = (int) (metadata.bounds[3] * 1E6);
                westE6 = (int) (metadata.bounds[0] * 1E6);
                minLatE6 = (int) (metadata.bounds[1] * 1E6);
                eastE6 = (int) (metadata.bounds[2] * 1E6);
                
                tileX = minLatE6 + (((northE6 - minLatE6) / 2));
                tileY = westE6 + (((eastE6 - westE6) / 2));
                
                if (metadata.name != null)
                    name = metadata.name;
                loaded = true;
            }
            
            if (loaded)
            {
            	
                // A generic "My Map" title is replaced by the file name.
                if (metadata.name.equalsIgnoreCase("My Map"))
                	name = file.getName();
                
            	// Attribution is decided in order: Maperitive in the description gives
            	// OpenStreetMap contributors, and a leading "(c)" gives the rest of the
            	// description. NOAA in the description or attribution overrides both and restores
            	// the metadata name. Without a description, the metadata name and the
            	// OpenStreetMap attribution are used.
            	if (metadata.description != null) {
                	if (metadata.description.contains("Maperitive"))
                		attribution = "OpenStreetMap contributors";
                	else if (metadata.description.startsWith("(c)"))
                		attribution = metadata.description.substring(3);
                	if (metadata.description.contains("NOAA")) {
                		attribution = "NOAA";
                		name = metadata.name;
                	}
                	// When only the attribution mentions NOAA, the description is appended to the
                	// name.
                	if (metadata.attribution.contains("NOAA")) {
                		attribution = "NOAA";
                		name = metadata.name;
                		if (!metadata.description.contains("NOAA")) 
                			name += " " + metadata.description;
                	}
                } else {
                	name = metadata.name;
                	attribution = "OpenStreetMap contributors";
                }

                if (metadata.type.equalsIgnoreCase("overlay"))
                	overlay = 1;
            	
                // The holder is needed only to read the file, so it is closed and dropped before
                // success is reported.
                tileCache.setCenterAndZoom(tileX, tileY, maxZoom);
        		mbTiles.close();
        		mbTiles = null;
                return true;
            }
        }
        
        // Fallback when metadata or its bounds are missing: the zoom range is recomputed and the
        // bounds are derived from tile indexes at the highest zoom.
        int zmax = 0;
        int zmin = 20;
        for (Integer zoom : mbTiles.getZoomLevels())
        {
            
            if (zoom > zmax) zmax = zoom;
            if (zoom < zmin) zmin = zoom;
            
        }
        
        minZoom = zmin;
        maxZoom = zmax;
        
        // Only minZoom is raised to 2; zmax keeps the real top level used in the queries below.
        if(minZoom < 2) minZoom = 2;
        
        final MbTilesHolder holder = mbTiles;

    	Rect r = new Rect();

        final SQLiteDatabase db = holder.database;

        if (db != null)
    	{
            
        	// The aliases cross over in the Rect: left and right receive tile_row extremes, and
        	// top and bottom receive tile_column extremes. With no connection the Rect stays all
        	// zero.
        	Cursor c = db.rawQuery(" select min(tile_row) as x, min(tile_column) as y from tiles WHERE  zoom_level=" + zmax, null);
        	if (c.moveToFirst()) {
        		r.left = c.getInt(c.getColumnIndex("x"));
        		r.top = c.getInt(c.getColumnIndex("y"));
        	}
        	c.close();
	
        	c = holder.database.rawQuery(" select max(tile_row) as x, max(tile_column) as y from tiles WHERE  zoom_level=" + zmax, null);
        	if (c.moveToFirst()) {
         		r.right = c.getInt(c.getColumnIndex("x"));
        		r.bottom = c.getInt(c.getColumnIndex("y"));
       	}
        	c.close();
        	
    	} 

        int y1 = r.top;
        int x1 = r.left;
        // Point x is the column, and y is the row flipped from a bottom origin to a top origin: at
        // maxZoom 10 a stored row of 700 becomes 1023 - 700 = 323.
        final Point firstTile = new Point(y1, (1 << maxZoom) - 1 - x1);

        int y2 = r.bottom;
        int x2 = r.right;
        final Point lastTile = new Point(y2, (1 << maxZoom) - 1 - x2);
		
		// Rows 700..710 at zoom 10 flip to y values 323 and 313, so north comes from row 323 and
		// south from row 314. Row 314 lies further north, so the comparison below swaps them.
		int north = (int)(TileMath.tileToLatitude(firstTile.y, maxZoom) * 1E6);
		int west = (int)(TileMath.tileToLongitude(firstTile.x, maxZoom) * 1E6);
		int south = (int)(TileMath.tileToLatitude(lastTile.y + 1, maxZoom) * 1E6);
		int east = (int)(TileMath.tileToLongitude(lastTile.x + 1, maxZoom) * 1E6);
		if (north < south) {
			int tmp = north;
			north = south;
			south = tmp;			
		}
		minLatE6 = south;
		northE6 = north;
		eastE6 = east;
		westE6 = west;
		
    	// center
		tileX = minLatE6 + (((northE6 - minLatE6) / 2));
		tileY = westE6 + (((eastE6 - westE6) / 2));
        attribution = "OpenStreetMap contributors";
        name = file.getName();
        
        // A metadata record without bounds can still mark the layer as an overlay and supply its
        // name.
        if (metadata != null && metadata.type.equalsIgnoreCase("overlay")) {
        	overlay = 1;
           	name = metadata.name;     	
        }
        
        tileCache.setCenterAndZoom(tileX, tileY, maxZoom);
        
		mbTiles.close();
		mbTiles = null;

		// A pbf format is rejected only here, after all fields have been filled.
		if (metadata != null && metadata.format.equals("pbf"))
        	return false;
        
        return true;
		
	}

	@Override
	public void setBounds(int width, int height) {
	}

	@Override
	public void load() {
		// Closes a holder left open by containsFile; after supportsFile, mbTiles is already null.
		if (mbTiles != null)
			mbTiles.close();
	}
	
	@Override
	public int getSampleSize(int zoom) {
		
		// Clamps the zoom into minZoom..maxZoom and stores it. With 2..14, zoom 16 gives 14 and
		// zoom 0 gives 2; with the empty-file range 20..0 the result is always 20.
		currentZoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		
		return currentZoom;
	
	}
	
	@Override
	public int getZoomOffset() {
		// Returns the center latitude held in tileX.
		return tileX;
	}

	@Override
	public int getLayerIndex() { 
		// Returns the center longitude held in tileY.
		return tileY;
	}

	@Override
	public GeoPoint getCurrentPosition() {
		// Built from the pair last given to setViewSize or setViewport.
		return new GeoPoint(currentX, currentY);
	}
	
	@Override
	public int getZoomLevel() {
		// Returns currentX, the first value last passed to setViewSize.
		return currentX;
	}

	@Override
	public int getMaxZoom() {
		// Returns currentY, the second value last passed to setViewSize.
		return currentY;
	}

	@Override
	public String getUrl() {
		return name;
	}

	@Override
	public int getStartX() {
		// North edge.
		return northE6;
	}

	@Override
	public int getStartY() {
		// East edge.
		return eastE6;
	}

	@Override
	public int getTileCount() {
		// Highest zoom level.
		return maxZoom;
	}

	@Override
	public int getOffsetX() {
		// South edge.
		return minLatE6;
	}
	
	@Override
	public int getOffsetY() {
		// West edge.
		return westE6;
	}
	
	@Override
	public int getStep() {
		// Lowest zoom level.
		return minZoom;
	}
	
	@Override
	public long getSize() {
		// The file's last-modified time recorded by supportsFile.
		return lastModified;
	}

	@Override
	public String getName2() {
		// Attribution text.
		return attribution;
	}

	@Override
	public String getTitle() {
		// File path last given to supportsFile or containsFile.
		return path;
	}
	
	@Override
	public int getMode() {
		// Overlay flag.
		return overlay;
	}

	@Override
	public Projection getCanvasLayer() {
		return tileCache;
	}
	
}
