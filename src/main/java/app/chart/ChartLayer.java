/*
 * Presents a tiled chart database as a MapLayer. supportsFile probes a file by opening the tile
 * store and a sibling navipack.trip file, taking bounds from the tile metadata and scanning zooms
 * 6 to 19 for tiles around the centre. It then derives a display name, centres the projection, and
 * closes and drops both readers. The getters return these fields, with coordinates as degrees
 * times 1,000,000, and overlayCache supplies metres per pixel. containsFile instead reopens a
 * non-x57db file and copies bounds and names from the current map.
 */
package app.chart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Handler;

import java.io.File;

import app.dock.MapLayer;
import app.geo.GeoPoint;
import app.geo.GeoPoint2;
import app.tiles.TileSource;
import app.track.ErrorLog;
import app.track.MapManager;
import app.track.RangeMapper;
import app.track.RouteArea;

import geo.projection.MapProjection;
import geo.projection.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartLayer extends MapLayer {
	public String chartName;
	public String path;
	public int viewX;
	public int viewY;
	public int zoom;
	public ChartDbReader tileCache;
	public Handler handler;
	public MapProjection overlayCache;
	public double centerLat;
	public double centerLon;
	public double minLat;
	public double minLon;
	public double maxLat;
	public double maxLon;
	public int minZoom;
	public int maxZoom;
	public String copyright;
	public ChartDbReader tripCache;
	/**
	 * File modification time captured by supportsFile and returned by getSize.
	 */
	public long lastModified = 0;
	

	@Override
	public int getTileCount() {
		return maxZoom;
	}
	@Override
	public String getTitle() {
		return path;
	}
	@Override
	public long getSize() {
		return lastModified;
	}
	@Override
	public String getUrl() {
		return chartName;
	}


	@Override
	public String getName2() {
		return copyright;
	}


	public ChartLayer(Context context, Handler handler) {
		this.viewX = 0;
		this.viewY = 0;
		this.zoom = 13;
		this.path = "/data/local/tmp/" + "None.sqlitedb";
		this.copyright = "";
		this.handler = null;
		// The projection starts at zoom 13, matching the initial zoom field.
		this.overlayCache =  new MapProjection(13);
	}

	@Override
	public void load() {
		// Closes both readers when present; the fields themselves are not cleared here.
		if (tileCache != null){
			tileCache.close();
		}
		if (tripCache != null){ 
			tripCache.close();
		}
	}
	@Override
	public void setSource(String source) {
		this.chartName = source;
	}
	@Override
	public int getZoomLevel() {
		return viewX;
	}
	@Override
	public int getMaxZoom() {
		return viewY;
	}
	@Override
	public void setViewSize(int w, int h) {
		this.viewX = w;
		this.viewY = h;
		// Recentres the projection on the stored values at the current zoom.
		this.overlayCache.setCenterAndZoom(this.viewX, this.viewY, zoom);
	}
	@Override
	public void setViewport(GeoPoint p) {
		setViewSize(p.latitudeE6, p.longitudeE6);
	}
	@Override
	public void drawTiles(Canvas canvas) {
	}
	@Override
	public GeoPoint getCurrentPosition() {
		return new GeoPoint(viewX, viewY);
	}
	@Override
	public void setCenter(int x, int y) {
	}
	@Override
	public void setListener(TileSource listener) {
	}
	@Override
	public void setBounds(int min, int max) {
	}
	@Override
	public int getSampleSize(int i) {
		// Clamps to the chart's zoom range and stores the result; with minZoom 8 and maxZoom 14, i
		// = 20 gives 14 and i = 3 gives 8.
		zoom = Math.max(this.minZoom, Math.min(this.maxZoom, i));
		return zoom;
	}
	@Override
	public Projection getCanvasLayer() {
		return overlayCache;
	}
	@Override
	public boolean containsFile(String pathName) {
		// Only non-x57db files are opened here, and the reader stays open in tileCache.
		if (!pathName.endsWith("x57db")) {
			path = pathName;
			new File(path);
			tileCache = new ChartDbReader(path, handler);
			tileCache.open(false);
		}
		// Bounds, zoom range, centre and names are copied only when a current map is set; the
		// method returns false in every case.
		RouteArea currentMap = MapManager.currentMap;
		if (currentMap != null) {
			minZoom = currentMap.minZoom;
			maxZoom = currentMap.maxZoom;
			minLat = currentMap.maxLat;
			minLon = currentMap.minLon;
			maxLat = currentMap.minLat;
			maxLon = currentMap.maxLon;
			centerLat = currentMap.count;
			centerLon = currentMap.visibleCount;
			chartName = currentMap.name;
			copyright = currentMap.label;
		}
		return false;
	}
	@Override
	public int getStartX() {
		// Coordinates are returned as degrees times 1,000,000, truncated toward zero, so 53.5
		// becomes 53500000.
		return (int) (minLat * 1000000.0);
	}
	@Override
	public int getStartY() {
		return (int) (maxLon * 1000000.0);
	}
	@Override
	public int getOffsetX() {
		return (int) (maxLat * 1000000.0);
	}
	@Override
	public int getOffsetY() {
		return (int) (minLon * 1000000.0);
	}
	@Override
	public int getZoomOffset() {
		return (int) (centerLat * 1000000.0);
	}
	@Override
	public int getLayerIndex() {
		return (int) (centerLon * 1000000.0);
	}
	@Override
	public double getExtent() {
		return overlayCache.getMetersPerPixel();
	}
	@Override
	public int getStep() {
		return minZoom;
	}
	@Override
	public boolean supportsFile(String pathName) {
		// x57db files are refused without changing any state.
		if (pathName.endsWith("x57db")) {
			return false;
		} else {
			path = pathName;
			File tempFile = new File(path);
			lastModified = tempFile.lastModified();
			tileCache = new ChartDbReader(path, null);
			// The trip reader looks for navipack.trip in the same directory as the chart file.
			tripCache = new ChartDbReader(tempFile.getParent()+"/navipack.trip", null);
			tileCache.open(false);
			if (tileCache.isOpen()) {
				String statement = null;
				try {
					statement = tileCache.getMetadata();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (statement != null) {
					try {
						JSONArray arr = new JSONArray(statement);
						JSONObject obj;
						for (int i = 0; i < arr.length(); i++) {
							obj = arr.getJSONObject(i);
							// Only the first metadata entry with an sc value other than 6000000
							// sets the bounds; when none matches, the bounds keep their earlier
							// values.
							if (obj.has("sc") && obj.optInt("sc", 0) != 6000000) {
								
								int x1 = obj.optInt("x1",0);
								int y1 = obj.optInt("y1",0);
							    int x2 = obj.optInt("x2",0);
							    int y2 = obj.optInt("y2",0);
							    
							    
							    // The corner pixel coordinates x1,y1 and x2,y2 become the latitude
							    // and longitude bounds through tileToGeo.
							    GeoPoint2 arXY = tileToGeo(x1,y1);
								GeoPoint2 byXy = tileToGeo(x2,y2);
								
								
								this.minLat = arXY.latitude;
								this.maxLat = byXy.latitude;
								this.minLon = arXY.longitude;
								this.maxLon = byXy.longitude;
								
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The centre is taken from the bounds through RangeMapper and used for the
					// zoom scan below.
					centerLat = RangeMapper.mapRange(this.minLat, this.maxLat, 2, this.maxLat);
					centerLon = RangeMapper.mapRange(this.maxLon, this.minLon, 2, this.minLon);
					// find the zoom range for which the tile database holds tiles around the chart center
					double indexBase;
					int minZoom = 99;
					int maxZoom = 0;
					for (int zoom = 6; zoom < 20; ++zoom) {
						double lat = centerLat;
						double lon = centerLon;
						// zZoom is the world width in pixels at this zoom, 2^(zoom+8). At zoom 6
						// it is 16384, and indexBase for longitude 0 is 8192.
						int zZoom = (zoom > 0) ? ((int) Math.pow(2, (zoom + 8))) : (1);
						indexBase = (lon + 180) / 360D * zZoom;
						// This is the spherical Mercator row of the centre at the same world size;
						// latitude 0 gives zZoom/2.
						double indexY = (1 - Math.log(Math.tan(lat * Math.PI / 180D) + 1 / Math.cos(lat * Math.PI / 180D)) / Math.PI) / 2 * zZoom;
						Math.cos(lat/57.295779513);//latitude factor
						indexBase = Math.round(indexBase);
						indexY = Math.round(indexY);
						// The probe window spans 150 pixels on either side horizontally and 75
						// vertically around the rounded centre.
						double matW = Math.floor(300 / 2D);
						double matH = Math.floor(150 / 2D);
						
						double arX = indexBase - matW;
						double arY = indexY - matH;
						double byX = indexBase + matW;
						double byY = indexY + matH;
						// Because 0.693 is just below ln 2, this yields zoom + 1 across the loop.
						// Zoom 6 gives floor(14.003 - 7) = 7, and scaleFact is then 2^15 / 16384 =
						// 2.
						double mapZoom = Math.floor(Math.log(zZoom) / 0.693 - 8 + 1);
						double scaleFact = Math.pow((float) 2, mapZoom + 8) / zZoom;
						Math.floor(byY * scaleFact / 256d);
						Math.floor(byX * scaleFact / 256d);
						// The key combines mapZoom, the window's top tile row and its left tile
						// column using fixed multipliers. Each row or column is floor(pixel *
						// scaleFact / 256) minus one.
						long mapIdx = (long) (1099511627776L * mapZoom + 1048576L * (Math.floor(arY * scaleFact / 256d) - 1) + Math.floor(arX * scaleFact / 256d) - 1);
						if (mapZoom != 3) {
							String.valueOf(mapIdx);
						}
						Math.round(Math.log(zZoom) / 0.693 - 8);

						double n = Math.PI - 2.0 * Math.PI * indexY / zZoom;
					    Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
						
						String mapKey = String.valueOf(mapIdx);
						
						int count = 0;
						// Dropping the last 11 decimal digits leaves a prefix, so the LIKE query
						// counts every tile whose zyx key begins with the same leading digits.
						String tileKey = String.valueOf(mapIdx).substring(0, mapKey.length() - 11);
						try {
							Cursor cursor = tileCache.database.rawQuery("SELECT count(zyx) as v FROM tiles where zyx LIKE '" + tileKey + "%';", null);
							count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
							cursor.close();
						} catch (Exception e1) {
							ErrorLog.logError(e1, new StringBuilder("getChartZoom "), "SynoVia SE");
						}
						if (count > 0) {
							if (maxZoom < zoom) {
								maxZoom = zoom;
							}
							if (minZoom > zoom) {
								minZoom = zoom;
							}
						}
					}
					// If no zoom found tiles, minZoom stays 99 and maxZoom stays 0.
					this.maxZoom = maxZoom;
					this.minZoom = minZoom;

					tripCache.open(false);
					if (tripCache != null &&  tripCache.isOpen()){
						
						String pInfo = tripCache.getMetadata();
						// Example: /x/c0012.sqlitedb is cut to /x/c0012, then past the slash and
						// one more character to 0012. Leading zeros are stripped, keeping at least
						// one digit, to give 12, the key looked up under chartKitList2.
						chartName = path.substring(0,path.lastIndexOf('.'));
						chartName = chartName.substring(chartName.lastIndexOf('/')+2);
						chartName = chartName.replaceFirst("^0+(?!$)", "");
						try {
							JSONObject jsInfo = new JSONObject(pInfo);
							JSONObject m = jsInfo.getJSONObject("chartKitList2");
							m = m.getJSONObject(chartName);
							chartName = m.getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
							chartName = tempFile.getName();
						}
					} else {
						chartName = tempFile.getName();
					}
					copyright = "Nautische Ver\u00f6ffentlichung GmbH";
					
					// The projection is centred in degrees times 1,000,000 at the highest zoom
					// that held tiles.
					overlayCache.setCenterAndZoom((int) (1000000.0 * centerLat), (int) (1000000.0 * centerLon) ,this.maxZoom);
					// Both readers are closed and set to null on success, so later calls must not
					// rely on tileCache or tripCache.
					tileCache.close();
					tileCache = null;
					if (tripCache != null) {
						tripCache.close();
					}
					tripCache = null;
					return true;
				}
			}
			// Reached when the tile store failed to open or returned no metadata; the readers are
			// released and the file is refused.
			tileCache.close();
			tileCache = null;
			if (tripCache != null) {
				tripCache.close();
			}
			tripCache = null;
			return false;
		}
	}
	
	// converts pixel coordinates of a fixed-size world map to latitude/longitude
	public static GeoPoint2 tileToGeo(int x, int y) {
		GeoPoint2 result = new GeoPoint2(0,0);
		double initialResolution = 4.0030178618589394E07;
		double res = initialResolution;
		double lon=x;
		double lat=y;
		
		// Inverse spherical Mercator for a world res units wide. y = res/2 gives n = 0 and
		// latitude 0; x = 0 gives longitude -180 and x = res gives 180.
		double n = Math.PI - ((2.0 * Math.PI * lat)/res);
		lat = 180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
		lon = lon / res * 360.0 - 180.0;
		result.latitude=lat;
		result.longitude=lon;
		return result;
	}
}
