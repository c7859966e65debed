/*
 * Map layer backed by a remote chart service from SynoVia.getMapPlugin. The constructor splits the
 * file path into a map name and a file zoom and, if the service is ready, sends it the path.
 * containsFile reads the map's zoom range and bounding box through readMapInfo and centers the
 * shared MapProjection on the box middle. setCenterE6 moves that projection and, through
 * updateScale, clears pendingTiles only when the center enters another tile.
 */
package app.maptiles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;

import app.geo2.TileMath;

import java.util.ArrayList;
import java.util.HashSet;

import app.track.MapManager;
import app.track.RouteArea;

import app.dock.MapLayer;

import app.geo.GeoPoint;

import app.tiles.TileSource;

import geo.projection.MapProjection;
import geo.projection.Projection;

import ocharts.ipc.OchartsServiceConnection;

/**
 * Map layer for OSZ files served by a remote map service.
 */
public class OszMapProvider extends MapLayer
{
	public int zoom = 13;
	public String filePath = "/data/local/tmp/None.osz";
	public OchartsServiceConnection remote; // The service

	public int maxWidth = 256;
	public int maxHeight = 256;
	public int viewWidth;
	public int viewHeight;

	public int centerLatE6=0;
	public int centerLonE6=0;
	public float centerLat;
	public float centerLon;

	public String label = "";
	public String mapName;

	public int topLatE6;
	public int bottomLatE6;
	public int leftLonE6;
	public int rightLonE6;

	public float scaleX;
	public float scaleY;
	public int tilesX;
	public int tilesY;
	public int lastScaleX;
	public int lastScaleY;

	public int minZoom;
	public int maxZoom;

    public int fileZoom = 1;
    public int tilesize = 256;

    public Point tileTranslate = new Point(0, 0);

    public HashSet<String> pendingTiles = new HashSet<>();

    /**
     * 0 until the constructor reaches a service connection or containsFile reads map info, then 1.
     */
    public int state = 0;

    /**
     * Half the height and width of the map box in microdegrees; containsFile adds them to the
     * bottom and left edges to get the center.
     */
    public int halfLatSpan;
    public int halfLonSpan;

	public MapProjection tileCache;

	public OszMapProvider(String filePath, Handler handler)
	{
		new Paint();
		new Point(0, 0);
		new Point(0, 0);
		new ArrayList<>();
		remote = SynoVia.getMapPlugin(SynoVia.getAppContext());
		new ArrayList<>();
		new ArrayList<>();
		tileCache=new MapProjection(zoom);

		this.filePath = filePath;
		// Example: "/maps/chart.v.12.osz" gives mapName "/maps/chart" and fileZoom 12. A path with
		// fewer than three parts throws ArrayIndexOutOfBoundsException, which the catch below does
		// not cover.
		String[] names = filePath.split("\\.");
		mapName = names[0];
		try {
			fileZoom = Integer.parseInt(names[2]);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			// Leaves state 0 without configuring the service.
			return;
		}

		if (remote == null)
		{
			return; // connection does not exist
		}
		try {
			// If the service is unbound or not ready the path is not sent, but state still becomes
			// 1, as it does after a RemoteException.
			if (remote.service != null && remote.service.isReady()) remote.service.setConfig(filePath);
		} catch (RemoteException e) {
		    e.printStackTrace();
		}
		state = 1;
	}

	/**
	 * Returns false only with no connection or a null reply; otherwise true, even if no known key
	 * came back. A malformed number on a known line throws NumberFormatException to the caller.
	 */
	public boolean readMapInfo(String filename) {

		if (remote == null) {
			return false;
		}

		// Map info comes back as "key=value" lines

		boolean success = true;
		// Defaults for absent keys: without zoom keys, minZoom 20 and maxZoom 0 make isZoomAllowed
		// refuse every zoom; absent corners stay 0.0.
		int minZoomTmp = 20;
		int maxZoomTmp = 0;
		double topLat = 0.0;
		double leftLon = 0.0;
		double bottomLat = 0.0;
		double rightLon = 0.0;
		String url = null;
		try {
			if (remote.service != null) url = remote.service.query(filename);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (url == null) {
			return false;
		}
		String[] lines = url.split("\n");
		for (int i = 0; i < lines.length; i++) {

			if(lines[i].startsWith("minZoom=")) {
				minZoomTmp = Integer.parseInt(lines[i].substring(8).trim());

			} else if(lines[i].startsWith("maxZoom=")) {
				maxZoomTmp = Integer.parseInt(lines[i].substring(8).trim());

			} else if(lines[i].startsWith("tlat=")) {
				topLat = Double.valueOf(lines[i].substring(5).trim());
			} else if (lines[i].startsWith("tlon=")) {
				leftLon = Double.valueOf(lines[i].substring(5).trim());
			} else if (lines[i].startsWith("blat=")) {
				bottomLat = Double.valueOf(lines[i].substring(5).trim());
			} else if (lines[i].startsWith("blon=")) {
				rightLon = Double.valueOf(lines[i].substring(5).trim());
			}
		}
		// A range starting below 2 is raised to start at 2 when maxZoom exceeds 2: minZoom=0 with
		// maxZoom=18 gives 2..18.
		if (maxZoomTmp >2 && minZoomTmp <2){
			minZoom = 2;
		} else {
			minZoom = minZoomTmp;
		}
		maxZoom = maxZoomTmp;

		topLatE6 = (int) (topLat * 1E6);
		leftLonE6 = (int) (leftLon * 1E6);
		bottomLatE6 = (int) (bottomLat * 1E6);
		rightLonE6 = (int) (rightLon * 1E6);

		// half the span of the map area
		halfLatSpan = (topLatE6 - bottomLatE6) / 2;
		halfLonSpan = (rightLonE6 - leftLonE6) / 2;

		return success;
	}

	/**
	 * Takes microdegrees, e.g. 47500000 gives centerLat 47.5. The projection always moves;
	 * pendingTiles is cleared only when zoom is nonzero, updateScale reports a new tile and at
	 * least one view bound is nonzero.
	 */
	public void setCenterE6(int lat, int lon)
	{
		this.centerLatE6 = lat;
		this.centerLonE6 = lon;
		this.centerLat = (float) (lat / 1E6);
		this.centerLon = (float) (lon / 1E6);
        tileCache.setCenterAndZoom(lat, lon, zoom);
        if (zoom != 0) if(updateScale()) {
            if (maxWidth != 0 || maxHeight != 0) {
                // TileLayer fetches the new tiles from the service; the old requests are dropped.
                pendingTiles.clear();
            }
        }
	}

	@Override
	public float getDensity()
	{
		return 1.3f;
	}

	@Override
	public double getExtent()
	{
		return tileCache.getMetersPerPixel();
	}

    @Override
    public void reset() {
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Ignores its argument and queries with mapName. On success the projection is centered at
     * maxZoom: top 48000000 and bottom 47000000 give center latitude 47500000.
     */
    @Override
	public boolean containsFile(String filename)
	{
		if (readMapInfo(this.mapName)) {
            tileCache.setCenterAndZoom(bottomLatE6 + halfLatSpan, leftLonE6 + halfLonSpan, maxZoom);
			state = 1;
			return true;
		} else {
			return false;
		}
	}

    @Override
    public boolean isZoomAllowed(int zoom)
	{
    	if (minZoom==1 && maxZoom==1) return false;
	    return zoom >= minZoom && zoom <= maxZoom;
	}

    @Override
    public void setSource(String source) 
	{
		this.mapName = source;
	}

    @Override
	public void setListener(TileSource listener) 
	{
		RouteArea tp=MapManager.currentMap;
	}

    @Override
	public void setViewport(GeoPoint point)
	{
		setCenterE6(point.latitudeE6, point.longitudeE6);
	}

    @Override
    public void setViewSize(int width, int height) 
	{
    	setCenterE6(width, height);
    }
    
    @Override
	public void setCenter(int mWidth, int mHeight)
	{		
		this.viewWidth = mWidth;
		this.viewHeight = mHeight;
	}

    @Override
    public void setBounds(int maxW, int maxH) {
        maxWidth = maxW;
        maxHeight = maxH;
    }

	/**
	 * Clamps the request, e.g. with range 2..18 a request of 20 becomes 18 and 1 becomes 2; the
	 * projection takes the new zoom only on the next setCenterE6.
	 */
	@Override
	public int getSampleSize(int zoom)
	{
		this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		this.pendingTiles.clear();
		return this.zoom;
	}

    @Override
    public void load() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
        pendingTiles.clear();
    }

    /**
     * Latitude midpoint of the map box in microdegrees, top minus half the span.
     */
    @Override
    public int getZoomOffset() {
        return topLatE6 - (topLatE6 - bottomLatE6)/2;
    }

    @Override
    public int getLayerIndex() {
        return leftLonE6 + (rightLonE6 - leftLonE6) / 2;
    }

    @Override
	public void drawTiles(Canvas canvas)
	{
		throw null;
	}

    @Override
    public boolean supportsFile(String pathname) {
        throw null;
    }

    @Override
    public String getName2() {
        return label;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public String getFileType() {
        return "pkg";
    }

    @Override
    public String getTitle() {
        return filePath;
    }

    @Override
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(centerLatE6, centerLonE6);
    }

    @Override
    public int getZoomLevel() {
        return centerLatE6;
    }

    @Override
    public int getMaxZoom() {
        return centerLonE6 ;
    }

    @Override
    public String getUrl() {
        return mapName;
    }

    @Override
    public int getStartX() {
	    return topLatE6;
    }

    @Override
    public int getStartY() {
	    return rightLonE6;
    }

    @Override
    public int getTileCount() {
	    return maxZoom;
    }

    @Override
    public int getOffsetX() {
	    return bottomLatE6;
    }

    @Override
    public int getOffsetY() {
	    return leftLonE6;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public Projection getCanvasLayer() {
        return tileCache;
    }

    /**
     * Returns true only when the integer part of either TileMath value changes, then records the
     * new parts, column and row. The recorded parts start at 0, so a first center truncating to 0
     * and 0 reports no change.
     */
    public boolean updateScale() {
        scaleX = TileMath.lonToTileX(zoom, centerLon);
        scaleY = TileMath.latToTileY(zoom, centerLat);

        if ((lastScaleX != (int) scaleX) || (lastScaleY != (int) scaleY)) {
            lastScaleX = (int) scaleX;
            lastScaleY = (int) scaleY;
        } else {
            return false;
        }

        tilesX = TileMath.lonToTileCol(zoom, centerLon);
        tilesY = TileMath.latToTileRow(zoom, centerLat);

        return true;
    }


}
