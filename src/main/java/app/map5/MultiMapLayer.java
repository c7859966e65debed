/*
 * Wraps a multimap file as a map layer. supportsFile probes a local path or content URI with a
 * temporary MultiMapSource, then copies the file's bounds, a derived center and a fixed zoom range
 * into public fields and releases the source. containsFile loads a source again and copies zoom,
 * bounds, center and name from MapManager.currentMap when one is set. setViewSize recenters the
 * shared projection, and most getters hand back one stored field, with degrees scaled by 1E6 to
 * int.
 */
package app.map5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.track.MapManager;
import app.track.RangeMapper;
import app.track.RouteArea;

import app.dock.MapLayer;

import app.geo.FileUriUtil;
import app.geo.GeoPoint;

import geo.projection.MapProjection;
import geo.projection.Projection;

import app.tiles.TileSource;

public class MultiMapLayer extends MapLayer {
	
	public MultiMapSource loader;
	public long lastModified;
	public String path = "/data/local/tmp/None.map";
	public String attribution = "OpenStreetMap contributors";
	public int minZoom, maxZoom;
	public double minLatitude, maxLongitude, maxLatitude, minLongitude;
	public double centerLatitude, centerLongitude;
    public Handler handler = null;
    public int scrollX = 0, scrollY = 0, zoom = 13;
    public String name;
    /**
     * Shared projection, recentered by setViewSize and supportsFile and returned as-is by
     * getCanvasLayer and getExtent; it starts at zoom 13.
     */
    public MapProjection cache = new MapProjection(zoom);

	/**
	 * Re-registers the map folders of the Nautilus Charts app as multimap sources.
	 */
	public static void replaceNautilusMaps() {
		Context c;
		try {
			// If the package is not installed, NameNotFoundException ends the method with
			// MapManager unchanged.
			c = SynoVia.getAppContext().createPackageContext("gr.talent.nautiluscharts", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			if (c != null) {
				File rootFile = new File(c.getExternalFilesDir(null).getAbsolutePath(), "maps");
			    if (!rootFile.exists()) {
			    	return;
			    }
			    if (rootFile.isDirectory()) {
			    	ArrayList<File> inFiles = new ArrayList<File>();
			    	ArrayList<String> inPaths = new ArrayList<String>();
			    	
			        File[] files = rootFile.listFiles();
			        if (files != null) {
			        	inFiles.addAll(Arrays.asList(files));
				        for (File file : inFiles) {
				        	// Only subfolders of the maps folder count; plain files are skipped.
				        	if (file.isDirectory()) {
				        		file.getAbsolutePath();
				        		inPaths.add(file.getAbsolutePath());
				        	}
				        }
				        
				        // Ids are gathered first and removed in a later loop, so MapManager.maps
				        // is not changed while it is iterated; for folder /x/maps/a the matched
				        // source text is /x/maps/a.multimap.
				        ArrayList<Long> routerIds = new ArrayList<Long>();
				        for (String ph : inPaths) {
				        	ph = String.format("%s.multimap", ph);
				        	for (RouteArea area : MapManager.maps) {
								if (area.source.contains(ph)) {
									routerIds.add(area.routeId);
								}
							}
				        }
				        
				        for (Long l : routerIds) {
				        	MapManager.removeMap(l);
				        }
				        
				        // Each folder is registered again under its .multimap name after the old
				        // entries are removed.
				        for (String ph : inPaths) {
				        	if (ph.length() > 1) {
				        		MapManager.addMapPath(String.format("%s.multimap", ph));
				        	}
				        }
			        }
			    }
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
	}

	@Override
	public void setViewSize(int left, int top) {
		scrollX = left;
		scrollY = top;
		cache.setCenterAndZoom(scrollX, scrollY, zoom);
	}
	
	@Override
	public void setViewport(GeoPoint centerLocation) {
		// Latitude and longitude in E6 units go to scrollX and scrollY respectively.
		setViewSize(centerLocation.latitudeE6, centerLocation.longitudeE6);
	}

	/**
	 * Both arguments are ignored, so the handler field stays null.
	 */
	public MultiMapLayer(Context context, Handler handler) {
	}

	/**
	 * Loads the maps of the given file and takes over the values of the current map.
	 */
	@Override
	public boolean containsFile(String mapPath) {
		path = mapPath;
		// Unlike supportsFile, this source is kept after loading.
		loader = new MultiMapSource(path, handler);
		if (path.contains("gr.talent.nautiluscharts")) {
			attribution = "Hellenic Navy - Hydrographic Service";	
		}
		loader.load();

		RouteArea r = MapManager.currentMap;
		if (r != null) {
			minZoom = r.minZoom;
			maxZoom = r.maxZoom;
			// Values are copied crosswise as written, e.g. minLatitude from maxLat; the center
			// fields take count and visibleCount.
			minLatitude = r.maxLat;
			maxLongitude = r.minLon;
			maxLatitude = r.minLat;
			minLongitude = r.maxLon;
			centerLatitude = r.count;
			centerLongitude = r.visibleCount;
			name = r.name;
		}
		// Returns false in every case, even after copying a current map.
		return false;
	}
	
	/**
	 * Reads the information of a map file or content URI.
	 * Returns true if the map could be read.
	 */
	@Override
	public boolean supportsFile(String mapPath) {
		path = mapPath;
		
		 // read metadata from a local file or a content URI
        if (path.startsWith("content:")) {
            // get information about the currently selected file
            Uri uri =  Uri.parse(path.substring(0, path.indexOf(".multimap")));

            // only resolved on API 19 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String filePath = FileUriUtil.getFilePath(SynoVia.getAppContext(),uri);
                // When no file path resolves, DocumentFile is tried; if both fail, lastModified
                // and name keep their earlier values.
                if (filePath != null) {
                    File mapFile = new File(filePath);
                    mapFile.getName();
                    mapFile.canRead();
                    lastModified =  mapFile.lastModified();
                    name = mapFile.getName();
                } else {
                    DocumentFile sdFile;
                    sdFile = FileUriUtil.getSingleDocumentFile(SynoVia.getAppContext(),uri);
                    if (sdFile != null && sdFile.exists()) {
                        lastModified =  sdFile.lastModified();
                        name = sdFile.getName();
                    }
                }
            }
        } else {
            lastModified = new File(path).lastModified();
            File f = new File(path);
            // Name is the file name before .multimap, so alps.multimap gives alps.
            name = f.getName().substring(0, f.getName().indexOf(".multimap"));
        }
		// Opened without a handler, only to probe the file.
		loader = new MultiMapSource(path, null);
		
		loader.load();
		
		// A missing reader or map info means the file is unreadable; the source is released and
		// dropped before returning false.
		if (loader.multiReader == null) {
			loader.release();
			loader = null;
			return false;
		}
		if (loader.mapInfo == null) {
			loader.release();
			loader = null;
			return false;
		}
		// The zoom range is fixed here regardless of the file.
		minZoom = 2;
		maxZoom = 22;
		minLatitude = loader.multiReader.bounds.minLatitude;
		maxLongitude = loader.multiReader.bounds.maxLongitude;
		maxLatitude = loader.multiReader.bounds.maxLatitude;
		minLongitude = loader.multiReader.bounds.minLongitude;

		// Each center comes from RangeMapper.mapRange on that axis's bounds and is later read back
		// as E6 by getZoomOffset and getLayerIndex.
		centerLatitude = RangeMapper.mapRange(minLatitude, maxLatitude, 2, maxLatitude);
		centerLongitude = RangeMapper.mapRange(minLongitude, maxLongitude, 2, maxLongitude);

		// Degrees are scaled to E6 ints, e.g. 47.5 becomes 47500000, and the projection is set at
		// maxZoom.
		cache.setCenterAndZoom((int) (centerLatitude * 1E6), (int) (centerLongitude * 1E6), maxZoom);
		
		// Released on success too, so loader is null once supportsFile returns.
		loader.release();
		loader = null;

		return true;
	}

	@Override
	public double getExtent() {
		return cache.getMetersPerPixel();
	}

	@Override
	public void setSource(String src) {
		name = src;
	}

	@Override
	public int getSampleSize(int zoomLevel) {
		// Clamps to the stored range and keeps the result for the next setViewSize; with 2 to 22,
		// a request of 25 gives 22 and 0 gives 2.
		zoom = Math.max(minZoom, Math.min(maxZoom, zoomLevel));
		return zoom;
	}

	@Override
	public void setListener(TileSource listener) {
		return;
	}

	@Override
	public void setCenter(int x, int y) {
		return;
	}

	@Override
	public void setBounds(int width, int height) {
		return;
	}

	@Override
	public void load() {
		return;
	}

	@Override
	public void drawTiles(Canvas c) {
		return;
	}

	@Override
	public int getZoomOffset() {
		// Center latitude in E6, truncated toward zero by the cast.
		return (int) (centerLatitude * 1E6);
	}

	@Override
	public int getLayerIndex() {
		return (int) (centerLongitude * 1E6);
	}

	@Override
	public String getName2() {
		return attribution;
	}

	@Override
	public String getTitle() {
		return path;
	}

	@Override
	public GeoPoint getCurrentPosition() {
		return new GeoPoint(scrollX, scrollY);
	}

	@Override
	public int getZoomLevel() {
		// Returns scrollX, which setViewport fills with latitude in E6.
		return scrollX;
	}

	@Override
	public int getMaxZoom() {
		// Returns scrollY, which setViewport fills with longitude in E6.
		return scrollY;
	}

	@Override
	public long getSize() {
		// Returns the file's last-modified time in milliseconds as read by supportsFile.
		return lastModified;
	}

	@Override
	public String getUrl() {
		return name;
	}

	@Override
	public int getStartX() {
		// Bounds getters scale the stored degrees by 1E6 and truncate to int.
		return (int) (minLatitude * 1E6);
	}

	@Override
	public int getStartY() {
		return (int) (minLongitude * 1E6);
	}

	@Override
	public int getTileCount() {
		return maxZoom;
	}

	@Override
	public int getOffsetX() {
		return (int) (maxLatitude * 1E6);
	}

	@Override
	public int getOffsetY() {
		return (int) (maxLongitude * 1E6);
	}

	@Override
	public int getStep() {
		return minZoom;
	}

	@Override
	public Projection getCanvasLayer() {
		return cache;
	}

}
