/*
 * Shows map tiles stored in a zip archive as a map layer. containsFile or supportsFile opens the
 * archive through ZipBitmapReader, takes the map name from its entry name, reads the zoom range
 * and bounding box from tilemapresource.xml, and positions the projection. setCenterE6 stores the
 * center; when updateCenter reports a move into another tile, fillTileKeys rebuilds requestedKeys
 * as "zoom/x/y" strings. drawTiles paints the tiles list relative to the center tile and sends any
 * tile it cannot draw back to requestedKeys. The tiles list and requestedKeys are shared state
 * that these steps clear and refill.
 */
package app.map3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;

import app.dock.MapLayer;
import app.map2.MathUtils;
import app.geo2.TileMath;
import app.render.ZipBitmapReader;
import app.tiles.Tile;
import app.tiles.TileSource;
import app.track.MapManager;
import app.track.RouteArea;
import app.geo.GeoPoint;
import geo.projection.MapProjection;
import geo.projection.Projection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZipMapLayer extends MapLayer {

	private Paint paint = new Paint();
	/**
	 * View size in pixels, replaced by setBounds. fillTileKeys does nothing only when both are 0.
	 */
	public int viewWidth = 256;
	public int viewHeight = 256;

	@Override
	public void drawTiles(Canvas canvas) {
		// without loaded tiles only the keys to load are computed
		if (tiles.isEmpty()) {
			fillTileKeys();
		} else {
			// If another thread changes tiles during the loop, the exception ends this frame early
			// and the removal step at the end of drawLoadedTiles is skipped.
			try {
				drawLoadedTiles(canvas);
			} catch (ConcurrentModificationException e) {
				// tile list was changed while drawing
			}
		}
	}

	@Override
	public String getUrl() {
		return mapName;
	}

	@Override
	public double getExtent() {
		return tileProvider.getMetersPerPixel();
	}

	@Override
	public boolean isZoomAllowed(int zoom) {
		// A range of exactly 1..1 allows no zoom at all. Otherwise the range is inclusive, so min
		// 2 and max 16 allow both 2 and 16.
		if (minZoom == 1 && maxZoom == 1) {
			return false;
		}

		return (zoom >= minZoom && zoom <= maxZoom);
	}

	@Override
	public void setViewSize(int width, int height) {
		// The width and height go to setCenterE6, where they are stored as lonMicro and latMicro.
		this.setCenterE6(width, height);

	}

	@Override
	public void reset() {
		Runtime.getRuntime().freeMemory();
	}

	@Override
	public void setListener(TileSource listener) {
		RouteArea map = MapManager.currentMap;
	}

	/**
	 * Tiles ready to draw. drawLoadedTiles removes the ones it cannot draw, and fillTileKeys,
	 * getSampleSize and a wider setBounds empty it.
	 */
	public ArrayList<Tile> tiles;

	/**
	 * Starts with the map name "None" and no tiles. No archive is opened, so zipReader stays null
	 * until containsFile or supportsFile runs.
	 */
	public ZipMapLayer(long timeout, Handler liveHandler) {
		mapName = "None";
		tiles = new ArrayList<Tile>();
	}

	@Override
	public long getSize() {
		// Returns the archive's last-modified time, which only supportsFile records, so it is 0
		// until then.
		return this.fileModified;
	}

	@Override
	public String getFileType() {
		return "zip";
	}

	public String filePath = "/data/local/tmp/None.osz";
	public long fileModified;

	@Override
	public String getTitle() {
		return this.filePath;
	}

	/**
	 * The result of containsFile is dropped here; loadState becomes 1 only when opening succeeded.
	 */
	public ZipMapLayer(String fileName, Handler liveHandler) {
		tiles = new ArrayList<Tile>();
		this.containsFile(fileName);

	}

	/**
	 * Degrees set by setCenterE6. latitude comes from latMicro and goes into the TileMath x calls;
	 * longitude goes into the y calls.
	 */
	public float latitude;
	public float longitude;
	/**
	 * Fractional tile coordinates of the center from updateCenter. fillTileKeys truncates them to
	 * the middle of its tile range.
	 */
	public float centerX;
	public float centerY;
	public int halfWidth;
	public int halfHeight;
	/**
	 * Whole tile of the last center, so updateCenter can tell whether the center has moved into
	 * another tile.
	 */
	public int lastCenterX;
	public int lastCenterY;
	/**
	 * Tile under the center. drawLoadedTiles places every tile relative to it.
	 */
	public int tileOriginX;
	public int tileOriginY;
	/**
	 * Pixel shift from setCenter, added to every tile's position.
	 */
	public int offsetX;
	public int offsetY;

	@Override
	public void setSource(String source) {
		this.mapName = source;

	}

	@Override
	public int getZoomOffset() {
		// Midpoint of the bounding-box longitudes in micro-degrees. For example, minLon 5000000
		// and maxLon 7000000 give 6000000.
		return maxLon - (maxLon - minLon) / 2;
	}

	@Override
	public String getName2() {
		return attribution;
	}

	@Override
	public void load() {
		// Closes the open archive and drops pending keys. On Android versions before 5.0 it also
		// requests a garbage collection.
		if (this.zipReader != null) {
			this.zipReader.close();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
		requestedKeys.clear();
	}

	/**
	 * Tile edge in pixels, used both to place tiles and to turn the view size into a count of
	 * tiles.
	 */
	public int tileSize = 256;

	public Point drawOrigin;

	/**
	 * Scales by alpha, works out drawOrigin from the clip center minus the center's pixel position
	 * from TileMath, then draws each tile that has the current zoom and a live bitmap.
	 */
	public void drawLoadedTiles(Canvas canvas) {
		canvas.scale(alpha, alpha);
		Rect canvasRect = canvas.getClipBounds();

		int centerX = (canvasRect.right - canvasRect.left) / 2 + canvasRect.left;
		int centerY = (canvasRect.bottom - canvasRect.top) / 2 + canvasRect.top;
		int originX = centerX;
		int originY = centerY;

		originX -= TileMath.pixelX(zoomLevel, latitude, tileSize);
		originY -= TileMath.pixelY(zoomLevel, longitude, tileSize);
		this.drawOrigin = new Point(originX, originY);
		ArrayList<Tile> removeTiles = new ArrayList<Tile>();

		for (Tile mCurrentTile : tiles) {
			boolean drawn = false;
			if (mCurrentTile.zoom == this.zoomLevel && mCurrentTile.bitmap != null) {
				// A recycled bitmap is not drawn, so the tile falls through to the re-request step
				// below.
				if (mCurrentTile.bitmap.isRecycled()) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						System.gc();
					}
				} else {
					Point origin = drawOrigin;
					int originLeft = offsetX + origin.x;

					double lon1 = tileToLon(this.tileOriginX, this.zoomLevel);
					double lon2 = tileToLon(mCurrentTile.x, this.zoomLevel);
					// The difference is taken in longitude so that it wraps at the date line. At
					// zoom 2 with origin tile 3 (lon 90) and tile 0 (lon -180), diff -270 becomes
					// 90, and xTile = 4 × 270 / 360 = 3.
					double diff = lon2 - lon1;
					// keep the longitude difference within -180..180
					if (diff < -180) {
						diff += 360;
					}
					if (diff > 180) {
						diff = diff - 360;
					}

					double xTile = Math.pow(2.0, this.zoomLevel) * ((diff + 180.0) / 360.0);

					int deltaX = (int) MathUtils.offsetByPower(2.0, this.zoomLevel, 0.5, xTile);
					int left = deltaX * tileSize + originLeft;
					// Rows are not wrapped. For example, tile row 5, origin row 4, offsetY 0 and
					// origin.y 100 give top = 256 + 100 = 356.
					int top = (mCurrentTile.y - this.tileOriginY) * tileSize + offsetY + origin.y;
					int width = tileSize;
					int height = tileSize;
					Rect dirtyRect = new Rect(left, top, left + width, top + height);
					// A null source rect draws the whole bitmap, scaled into the tileSize square.
					canvas.drawBitmap(mCurrentTile.bitmap, null, dirtyRect, null);
					drawn = true;
				}
			}
			// tiles that could not be drawn are requested again
			if (!drawn) {
				requestedKeys.add(mCurrentTile.key);
				removeTiles.add(mCurrentTile);
			}
		}

		// Removal waits until after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException.
		tiles.removeAll(removeTiles);
		// Undoes the starting scale so that later drawing on this canvas is unscaled.
		canvas.scale(1 / alpha, 1 / alpha);
	}

	/**
	 * Lists keys for the tiles that cover the view plus a margin of one tile on each side. With
	 * viewWidth 1080, 1080 / 2 / 256 = 2, so columns run from centerX-3 to centerX+3. tiles is
	 * emptied so that only newly loaded tiles get drawn.
	 */
	public final void fillTileKeys() {
		if (viewWidth == 0 && viewHeight == 0) {
			return;
		}
		tiles.clear();
		requestedKeys.clear();
		int x = TileMath.tileX(this.zoomLevel, latitude);
		int y = TileMath.tileY(this.zoomLevel, longitude);
		int left = (int) centerX - viewWidth / 2 / tileSize - 1;
		int right = viewWidth / 2 / tileSize + (int) centerX + 1;
		int top = (int) centerY - viewHeight / 2 / tileSize - 1;
		int bottom = viewHeight / 2 / tileSize + (int) centerY + 1;
		// zoomed out: limit the range to four tiles around the center
		if (alpha < 1.0f) {
			if (y - top > 4) {
				top = y - 4;
			}
			if (bottom - y > 4) {
				bottom = y + 4;
			}
			if (x - left > 4) {
				left = x - 4;
			}
			if (right - x > 4) {
				right = x + 4;
			}
		}

		for (int xTile = left; xTile <= right; ++xTile) {
			for (int yTile = top; yTile <= bottom; ++yTile) {
				// Rows outside 0..2^zoom-1 are skipped, while columns are wrapped below.
				if (yTile <= -1) {
					continue;
				}
				if (yTile >= 1 << this.zoomLevel) {
					continue;
				}
				this.keyBuilder.setLength(0);
				// wrap x around the date line
				int wrappedX = xTile;
				// Wraps only once. At zoom 3, column -1 becomes 7 and column 8 becomes 0, but -9
				// stays -1.
				if (wrappedX < 0) {
					wrappedX = (1 << this.zoomLevel) + wrappedX;
				}
				if (wrappedX >= 1 << this.zoomLevel) {
					wrappedX = wrappedX - (1 << this.zoomLevel);
				}
				// requestedKeys is a set, so a key reached twice is stored once.
				keyBuilder.append(this.zoomLevel).append('/').append(wrappedX)
						.append('/').append(yTile);

				String string = this.keyBuilder.toString();
				requestedKeys.add(string);
			}
		}
	}

	/**
	 * Does the same as containsFile, but also records the file's last-modified time (0 if the file
	 * is missing). It leaves loadState alone and adds to zoomLevels without resetting it.
	 */
	@Override
	public boolean supportsFile(String fileName) {
		this.filePath = fileName;
		File partFile = new File(this.filePath);
		this.fileModified = partFile.lastModified();
		this.zipReader = new ZipBitmapReader();
		// Only a return of 1 from open counts as success.
		if (this.zipReader.open(this.filePath) == 1) {
			String tileSourceName = this.zipReader.entryName;
			// The entry name without ".zip" is both the map name and the folder that holds
			// tilemapresource.xml.
			tileSourceName = tileSourceName.replace(".zip", "");
			this.mapName = tileSourceName;
			this.readTileMapResource(tileSourceName);
			// Uses the half extents from readTileMapResource, so readTileMapResource must run
			// first.
			this.tileProvider.setCenterAndZoom(this.halfWidth, this.halfHeight, this.maxZoom);
			this.zipReader.detectExtension();
			return true;
		}
		return false;
	}

	/**
	 * Keys waiting to be loaded, filled by fillTileKeys and by drawLoadedTiles for tiles it could
	 * not draw.
	 */
	public HashSet<String> requestedKeys = new HashSet<String>();

	@Override
	public void setBounds(int widthInPixel, int heightInPixel) {
		// Only a wider view drops the loaded tiles. A narrower view or a change in height keeps
		// them.
		if (widthInPixel > viewWidth) {
			tiles.clear();
		}
		viewWidth = widthInPixel;
		viewHeight = heightInPixel;

	}

	public ZipBitmapReader zipReader;

	@Override
	public float getDensity() {
		return 1.3F;
	}

	/**
	 * Returns true only when the center moves into another whole tile. For example, centerX 12.3
	 * and then 12.9 both truncate to 12, so the tile origin is left as it is.
	 */
	public boolean updateCenter() {
		centerX  = TileMath.exactTileX(this.zoomLevel, latitude);
		centerY =  TileMath.exactTileY(this.zoomLevel, longitude);
		boolean changed = (lastCenterX != (int) centerX) || (lastCenterY != (int) centerY);
		if (!changed) {
			return false;
		}
		this.lastCenterX = (int) centerX;
		this.lastCenterY = (int) centerY;
		this.tileOriginX = TileMath.tileX(this.zoomLevel, latitude);
		this.tileOriginY = TileMath.tileY(this.zoomLevel, longitude);
		return true;
	}

	public int lonMicro = 0;
	public int latMicro = 0;
	public int minLon;
	public int maxLon;
	public int maxLat;
	public int minLat;
	public int zoomLevel = 13;
	public int maxZoom;
	public int minZoom;
	public StringBuilder keyBuilder = new StringBuilder(30);
	/**
	 * One entry for each TileSet line that has units-per-pixel. Entries are only ever appended.
	 */
	public ArrayList<Double> unitsPerPixel = new ArrayList<Double>();
	public ArrayList<Integer> zoomLevels = new ArrayList<Integer>();
	/**
	 * Set to 1 by a successful containsFile.
	 */
	public int loadState = 0;
	public String mapName;

	@Override
	public int getZoomLevel() {
		return latMicro;
	}

	@Override
	public GeoPoint getCurrentPosition() {
		GeoPoint drawPoint = new GeoPoint(lonMicro, latMicro);

		return drawPoint;
	}

	/**
	 * Field initializers run in order, so the projection starts at zoom 13.
	 */
	public MapProjection tileProvider = new MapProjection(this.zoomLevel);

	/**
	 * Maps a tile column to the longitude of its west edge. At zoom 1, tile 0 gives -180 and tile
	 * 1 gives 0.
	 */
	public static double tileToLon(int tilex, int zoom) {
		return ((double) tilex / Math.pow(2, zoom) * 360.0) - 180.0;
	}

	@Override
	public Projection getCanvasLayer() {
		return tileProvider;
	}

	@Override
	public int getMaxZoom() {
		return this.lonMicro;
	}

	@Override
	public int getTileCount() {
		return this.maxZoom;
	}

	@Override
	public int getOffsetX() {
		return this.minLon;
	}

	@Override
	public int getOffsetY() {
		return this.minLat;
	}

	@Override
	public int getStep() {
		return this.minZoom;
	}

	public String attribution = "";

	/**
	 * Reads the file line by line with regexes, so each attribute must be on the same line as its
	 * TileSet or BoundingBox tag. A non-numeric href throws NumberFormatException out of this
	 * method.
	 */
	public boolean readTileMapResource(String name) {
		String fileName = name + "/" + "tilemapresource.xml";
		fileName = new String(fileName);
		InputStream mapResourceStream = this.zipReader.openEntry(fileName);
		BufferedReader in = new BufferedReader(new InputStreamReader(mapResourceStream), 8192);

		double maxLon = 0.0;
		double maxLat = 0.0;
		double minLon = 0.0;
		double minLat = 0.0;

		// If there are no TileSet lines, minZoom stays 20 and maxZoom stays 0.
		int currentMinZoomLevel = 20;
		int currentMaxZoomLevel = 0;
		String line = "";
		try {
			line = in.readLine();
		} catch (IOException e) {
			line = "";
		}
		while (line != null) {
			if (line.trim().startsWith("<TileSet ")) {
				// Because the leading .* is greedy, the last href on the line is captured.
				Pattern pattern = Pattern.compile(".*href=\"(.*?)\".*");
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					int zoom = Integer.parseInt(matcher.group(1));
					zoomLevels.add(zoom);
					if (zoom > currentMaxZoomLevel) {
						currentMaxZoomLevel = zoom;
					}
					if (zoom < currentMinZoomLevel) {
						currentMinZoomLevel = zoom;
					}
				}
				pattern = Pattern.compile(".*units-per-pixel=\"(.*?)\".*");
				matcher = pattern.matcher(line);
				if (matcher.find()) {
					Double upp = Double.valueOf(matcher.group(1)).doubleValue();
					this.unitsPerPixel.add(upp);
				}
			} else if (line.trim().startsWith("<BoundingBox ")) {
				Pattern pattern = Pattern.compile(".*minx=\"(.*?)\".*");
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					minLon = Double.valueOf(matcher.group(1)).doubleValue();
				}
				pattern = Pattern.compile(".*maxx=\"(.*?)\".*");
				matcher = pattern.matcher(line);
				if (matcher.find()) {
					maxLon = Double.valueOf(matcher.group(1)).doubleValue();
				}

				pattern = Pattern.compile(".*miny=\"(.*?)\".*");
				matcher = pattern.matcher(line);
				if (matcher.find()) {
					minLat = Double.valueOf(matcher.group(1)).doubleValue();
				}
				pattern = Pattern.compile(".*maxy=\"(.*?)\".*");
				matcher = pattern.matcher(line);
				if (matcher.find()) {
					maxLat = Double.valueOf(matcher.group(1)).doubleValue();
				}

			}
			try {
				line = in.readLine();
			} catch (IOException e) {
				line = null;
			}
		}
		try {
			mapResourceStream.close();
		} catch (IOException e) {
			;
		}
		this.minZoom = currentMinZoomLevel;
		this.maxZoom = currentMaxZoomLevel;
		// The lowest zoom is raised to 2 only when the highest zoom is above 2. Zooms 0..18 become
		// 2..18, while 0..2 stay as they are.
		if ((this.maxZoom > 2) && (this.minZoom < 2)) {
			this.minZoom = 2;
		}

		// Truncates to micro-degrees, so 8.1234567 becomes 8123456.
		this.maxLon = (int) (maxLon * 1E6);
		this.minLat = (int) (minLat * 1E6);

		this.minLon = (int) (minLon * 1E6);
		this.maxLat = (int) (maxLat * 1E6);

		// Half of each extent, so minLon 5.0 and maxLon 7.0 give 1000000.
		halfWidth = (this.maxLon - this.minLon) / 2;
		halfHeight = (this.maxLat - this.minLat) / 2;

		return true;
	}

	/**
	 * x goes to lonMicro and y to latMicro. Unless zoomLevel is 0, a move into another tile then
	 * rebuilds the keys.
	 */
	public void setCenterE6(int x, int y) {
		this.lonMicro = x;
		this.latMicro = y;
		this.longitude = (float) (lonMicro / 1e6);
		this.latitude = (float) (latMicro / 1e6);
		this.tileProvider.setCenterAndZoom(x, y, zoomLevel);
		if (this.zoomLevel != 0) {
			if (this.updateCenter()) {
				this.fillTileKeys();
			}
		}
	}

	@Override
	public void setViewport(GeoPoint center) {
		// center.latitudeE6 ends up in lonMicro and longitudeE6 in latMicro.
		setCenterE6(center.latitudeE6, center.longitudeE6);

	}

	@Override
	public void setCenter(int x, int y) {
		// These only store the pixel offsets that drawLoadedTiles adds to each tile.
		this.offsetX = x;
		this.offsetY = y;

	}

	@Override
	public int getStartY() {
		return this.maxLat;
	}

	@Override
	public int getStartX() {
		return this.maxLon;
	}

	@Override
	public boolean containsFile(String fileName) {
		boolean result = false;
		this.filePath = fileName;
		this.zipReader = new ZipBitmapReader();
		// Creates a new reader and zoom list on every call, so zoom levels from an earlier archive
		// do not build up.
		this.zoomLevels = new ArrayList<Integer>();
		if (this.zipReader.open(this.filePath) == 1) {
			String tileSourceName = this.zipReader.entryName;
			tileSourceName = tileSourceName.replace(".zip", "");
			this.mapName = tileSourceName;
			this.readTileMapResource(tileSourceName);
			this.tileProvider.setCenterAndZoom(this.halfWidth, this.halfHeight, this.maxZoom);
			this.zipReader.detectExtension();
			loadState = 1;
			result = true;
		}
		return result;
	}

	@Override
	public int getSampleSize(int sample) {
		// Clamps the requested zoom. With min 2 and max 16, a request of 20 gives 16 and a request
		// of 0 gives 2.
		this.zoomLevel = Math.max(minZoom, Math.min(maxZoom, sample));
		this.requestedKeys.clear();
		tiles.clear();
		ZipBitmapReader reader = zipReader;

		// waits until no other thread holds the reader
		if (reader != null) {
			synchronized (reader) {
			}
		}
		// Tiles were cleared above, so the tile origin is recomputed for the new zoom.
		updateCenter();
		return this.zoomLevel;
	}

	@Override
	public int getLayerIndex() {
		// Midpoint of the bounding-box latitudes in micro-degrees.
		return (maxLat - minLat) / 2 + minLat;
	}
}
