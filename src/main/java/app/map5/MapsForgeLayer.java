/*
 * Adapts a map file to the MapLayer interface by copying its header bounds, zoom range and start
 * position into plain fields and a MapProjection. supportsFile probes a path: it records the name
 * and modification time, builds a temporary MapSource without a handler, loads it, reads mapInfo,
 * centres the projection and disposes the reader again. containsFile instead keeps a MapSource
 * bound to the layer's handler and copies the fields from MapManager.currentMap. Many getters
 * return these stored fields, with coordinates given as degrees times 1E6 truncated to int.
 */
package app.map5;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;

import java.io.File;

import app.dock.MapLayer;
import app.geo.FileUriUtil;
import app.geo.GeoPoint;
import app.track.MapManager;
import app.track.RangeMapper;
import app.track.RouteArea;
import app.tiles.TileSource;
import geo.GeoCoord;
import geo.projection.MapProjection;
import geo.projection.Projection;

public class MapsForgeLayer extends MapLayer {
	public int minZoom, maxZoom;
	public double minLon, maxLon, minLat, maxLat;
	public double centerLon, centerLat;
	public String copyright = "OpenStreetMap contributors";
	public int screenWidth = 0, screenHeight = 0;
	public String name;
	public int zoomLevel = 13;
	public String mapPath = "/data/local/tmp/None.map";
	public Handler handler = null;
	public long lastModified;
	public MapSource mapSource;
	/**
	 * Starts at zoom 13 and is recentred by setViewSize and by a successful supportsFile.
	 */
	public MapProjection projection = new MapProjection(13);

	public MapsForgeLayer(Context ctx, Handler h) {
		handler = h;
	}

	@Override
	public Projection getCanvasLayer() {
		return projection;
	}

	@Override
	public void load() {

	}

	@Override
	public double getExtent() {
		return projection.getMetersPerPixel();
	}

	@Override
	public int getSampleSize(int zoom) {
		// Clamps into [minZoom, maxZoom], stores the result as the zoom that setViewSize uses, and
		// returns it; with 2..22, zoom 25 gives 22 and zoom 0 gives 2. Before any file is probed
		// both bounds are 0, so every result is 0.
		zoomLevel = Math.max(minZoom, Math.min(maxZoom, zoom));
		return zoomLevel;
	}

	@Override
	public String getName2() {
		return copyright;
	}

	@Override
	public void setListener(TileSource listener) {
	}

	@Override
	public void setSource(String name) {
		this.name = name;
	}

	@Override
	public void setViewport(GeoPoint center) {
		setViewSize(center.latitudeE6, center.longitudeE6);
	}

	@Override
	public void setViewSize(int currentPositionX, int currentPositionY) {
		this.screenWidth = currentPositionX;
		this.screenHeight = currentPositionY;
		// Recentres the projection on the stored values at the current clamped zoom level.
		projection.setCenterAndZoom(screenWidth, screenHeight, zoomLevel);
	}

	@Override
	public void drawTiles(Canvas canvas) {
	}

	@Override
	public void setCenter(int screenWidth, int screenHeight) {
	}

	@Override
	public int getZoomLevel() {
		return screenWidth;
	}

	@Override
	public int getLayerIndex() {
		// Degrees are scaled by 1E6 and truncated toward zero; 10.5 gives 10500000.
		return (int) (centerLon * 1E06);
	}

	@Override
	public int getZoomOffset() {
		return (int) (centerLat * 1E06);
	}

	@Override
	public int getTileCount() {
		return maxZoom;
	}

	@Override
	public int getMaxZoom() {
		return screenHeight;
	}

	@Override
	public int getOffsetX() {
		return (int) (minLat * 1E06);
	}

	@Override
	public int getOffsetY() {
		return (int) (minLon * 1E06);
	}

	@Override
	public int getStartX() {
		return (int) (maxLon * 1E06);
	}

	@Override
	public int getStartY() {
		return (int) (maxLat * 1E06);
	}

	@Override
	public void setBounds(int width, int height) {
	}

	@Override
	public int getStep() {
		return minZoom;
	}

	@Override
	public GeoPoint getCurrentPosition() {
		return new GeoPoint(screenWidth, screenHeight);
	}

	@Override
	public String getTitle() {
		return mapPath;
	}

	@Override
	public String getUrl() {
		return name;
	}

	@Override
	public long getSize() {
		return lastModified;
	}

	@Override
	public boolean supportsFile(String filename) {
		// mapPath is overwritten even when the probe fails. For content URIs, name and
		// lastModified change only on KitKat and later and when the document exists; otherwise
		// they keep the values of the previous call.
		mapPath = filename;
		File f;
		if (mapPath.startsWith("content:")) {
			Uri u = Uri.parse(mapPath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				DocumentFile doc = FileUriUtil.getSingleDocumentFile(SynoVia.getAppContext(), u);
				if (doc!=null && doc.exists()) {
					lastModified = doc.lastModified();
					name = doc.getName();
				}
			}
		} else {
			f = new File(mapPath);
			// For a missing file, File.lastModified returns 0 while the name still comes from the
			// path.
			lastModified = f.lastModified();
			name = f.getName();
		}
		// Built without a handler, this probing source never sends message 3.
		mapSource = new MapSource(mapPath, null);
		mapSource.load();
		boolean loaded = false;
		if (mapSource.isLoaded()) {
			mapinfo.MapFileInfo info = mapSource.mapInfo;
			if (info == null) {
				loaded = false;
			} else {
				// A fixed zoom range is used for every readable file, whatever its header holds.
				minZoom = 2;
				maxZoom = 22;

				maxLat = info.boundingBox.maxX;
				minLat = info.boundingBox.minY;
				minLon = info.boundingBox.minX;
				maxLon = info.boundingBox.maxY;

				// First centre comes from RangeMapper over the stored bounds; the header's start
				// position replaces it when present.
				centerLon = RangeMapper.mapRange(maxLat, minLon, 2.0, minLon);
				centerLat = RangeMapper.mapRange(maxLon, minLat, 2.0, minLat);

				GeoCoord c = info.startPosition;
				if (c != null) {
					centerLon = c.x;
					centerLat = c.y;
				}

				loaded = true;
			}
		}
		if (loaded) {
			// The centre is turned into degree×1E6 ints and the projection starts at maxZoom,
			// which is 22 here.
			int startX = (int) (centerLon * 1E06);
			int startY = (int) (centerLat * 1E06);
			projection.setCenterAndZoom(startX, startY, maxZoom);
			// The reader is disposed and the source dropped on both outcomes, so a probe keeps no
			// reader open.
			mapSource.refreshReader();
			mapSource = null;
			return true;
		}
		mapSource.refreshReader();
		mapSource = null;
		return false;
	}

	@Override
	public boolean containsFile(String filename) {
		// Always returns false; the result reaches callers only through the copied fields and the
		// handler message. On content paths below KitKat no new source is made, and load runs on
		// whatever mapSource already holds.
		mapPath = filename;
		if (mapPath.startsWith("content:")) {
			Uri u = Uri.parse(mapPath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				DocumentFile doc = FileUriUtil.getSingleDocumentFile(SynoVia.getAppContext(), u);
				mapSource = new MapSource(doc, handler);
			}
		} else {
			File f = new File(mapPath);
			mapSource = new MapSource(mapPath, handler);
		}
		mapSource.load();
		// currentMap is not set by this method; when it is null, every field keeps its previous
		// value.
		RouteArea info = MapManager.currentMap;
		if (info != null) {
			minZoom = info.minZoom;
			maxZoom = info.maxZoom;
			// As supportsFile stores them: maxLat holds the east edge and maxLon the north edge.
			maxLat = info.maxLon;
			minLat = info.minLat;
			minLon = info.minLon;
			maxLon = info.maxLat;
			// The centre takes the RouteArea's visibleCount and count fields as they stand.
			centerLon = info.visibleCount;
			centerLat = info.count;
			name = info.name;
		}
		return false;
	}
}
