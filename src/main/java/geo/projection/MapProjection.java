/*
 * Converts between coordinates in millionths of a degree (E6) and screen pixels for a map drawn
 * from square tiles. The latitude row comes from either TileUtils' Mercator formula or a closed
 * form, chosen by the mercator flag. setCenterAndZoom must run before the other conversions,
 * because it fills mTileIndex, mScrollXY and mBounds, which screenToLatLon, locationToScreen and
 * latLonToPoint read. A screen position is built from four parts: the centre tile's on-screen
 * origin, the offset in whole tiles times tileSize, the fraction inside a tile, and the pan offset
 * from setPanOffset. mScale then scales the result around the viewport and also multiplies the
 * metres-per-pixel value.
 */
package geo.projection;

import android.graphics.Point;

import core.TileUtils;

import app.map2.MathUtils;

import app.geo.GeoBounds;
import app.geo.GeoPoint;

// импл. проекции для тайловой карты
public class MapProjection extends Projection {
    public GeoBounds mBounds; // границы текущей карты в lat/lon (E6)
    public int mRealSizeHeight;
    /**
     * Centre tile as [row, column], refreshed by setCenterAndZoom; locationToScreen compares
     * against it.
     */
    public int[] mTileIndex;
    public Point mScrollXY; // положение центрального тайла на экране
    public int mRealSizeWidth;
    public int mCenterLatE6;
    public int mCenterLonE6;
    public int mScrollX;
    public int mScrollY;
    /**
     * Set in setCenterAndZoom from the latitude span of mBounds.
     */
    public float mMetersPerPixel;
    /**
     * These three arrays are scratch buffers that tileIndices fills in place, so repeated calls
     * don't allocate; each ends up holding a centre tile as [row, column].
     */
    public int[] mTileRange;
    public int[] mCachedTileIndex;
    public int[] mCenterTileIndex;
    public int tileSize = 256;
    public int mWidth = 256; // ширина и высота вьюпорта
    public int mHeight = 256;
    public boolean mercator = true;
    /**
     * Scratch [row, column] reused by every latLonToPoint call.
     */
    public int[] tmpScreenXY = {0, 0};
    public int mZoom;
    /**
     * Cumulative zoom multiplier: scaleBy multiplies it and setPanOffset divides by it.
     */
    public float mScale;
    /**
     * Last factor passed to scaleBy, returned by getStretch.
     */
    public float mScaleFactor;

    public MapProjection(int zoom) {
        mZoom = zoom;
        mScale = 1.0F;
        mScaleFactor = 1.0F;
    }

    @Override
    public GeoPoint screenToLatLon(float x, float y) {
        // Removes the pan offset, then maps the position linearly across mBounds as a fraction of
        // the viewport, so mBounds must already be set.
        float dx = x - mScrollX;
        float dy = y - mScrollY;
        GeoBounds bounds = mBounds;
        float xFraction = dx / mWidth;
        float yFraction = dy / mHeight;
        // Latitude falls from north as y grows, using the bounds' getWidth() as the vertical span;
        // longitude grows from west with x, using getHeight().
        int latE6 = (int) (bounds.north - bounds.getWidth() * yFraction);
        float west = bounds.west;
        int lonE6 = (int) (bounds.getHeight() * xFraction + west);
        // нормализация долготы в диапазон [-180, 180] (E6)
        while (lonE6 > 180000000) {
            // For example 190000000 becomes -170000000, and -190000000 becomes 170000000.
            lonE6 -= 360000000;
        }
        while (lonE6 < -180000000) {
            lonE6 += 360000000;
        }
        return new GeoPoint(latE6, lonE6);
    }

    @Override
    public int[] tileIndices(int latE6, int lonE6, int zoom, int[] tmp) {
        // convert E6 coordinates into geo coordinates
        double lat = (double) latE6 / 1E6, lon = (double) lonE6 / 1E6;
        // Reuses tmp when given, so callers can pass a cached array; the result is [row from
        // latitude, column from longitude].
        int[] indices = (tmp != null) ? tmp : new int[2];
        if (mercator) {
            indices[0] = TileUtils.latToTileMercator(zoom, (float) lat);
        } else {
            // At latitude 0 this gives floor(0.5 · 2^zoom), which is row 2 at zoom 2.
            indices[0] = (int) Math.floor((1d - Math.log(Math.tan(lat * Math.PI / 180d) + 1
                    / Math.cos(lat * Math.PI / 180d)) / Math.PI) / 2 * (1 << zoom));
        }
        // Example: longitude 0 at zoom 2 gives floor(180 / 360 · 4) = 2, and longitude -180 gives
        // 0.
        indices[1] = (int) Math.floor((lon + 180d) / 360d * (1 << zoom));
        return indices;
    }

    @Override
    public Point locationToScreen(GeoPoint gp, int zoom, Point tmp) {
        // A null point maps to (0, 0) instead of failing.
        if (gp == null) {
            return new Point(0, 0);
        }
        Point ret = new Point();
        // тайл, содержащий точку
        int[] pointTile = tileIndices(gp.latitudeE6, gp.longitudeE6, zoom, null);
        // тайл центра карты
        mCachedTileIndex = tileIndices(mCenterLatE6, mCenterLonE6, zoom, mCachedTileIndex);
        if (mCachedTileIndex[0] != mTileIndex[0]) {
            mCachedTileIndex[0] = mCachedTileIndex[0];
        }

        // Below zoom 7 the in-tile fraction comes from toMercatorFraction, otherwise from
        // toTextureCoords; in both cases index 1 is horizontal and index 0 vertical.
        GeoBounds tileRectCoords = tileBounds(pointTile, zoom);
        float[] fraction = (zoom < 7) ? tileRectCoords.toMercatorFraction(gp.latitudeE6, gp.longitudeE6, null) :
                tileRectCoords.toTextureCoords(gp.latitudeE6, gp.longitudeE6, null);

        // смещение тайла точки относительно центрального тайла
        int mx = mCachedTileIndex[1] - pointTile[1], my = mCachedTileIndex[0] - pointTile[0];
        // Adds the tile offset from the centre tile, the centre tile's screen origin and the
        // in-tile fraction. Example: tileSize 256, point one column east of centre (mx = -1),
        // mScrollXY.x 336 and fraction 0.5 give 256 + 336 + 128 = 720, before the pan offset is
        // added.
        int px = tileSize * -mx + mScrollXY.x + (int) (fraction[1] * tileSize);
        int py = tileSize * -my + mScrollXY.y + (int) (fraction[0] * tileSize);
        ret.set(px + mScrollX, py + mScrollY);
        return ret;
    }

    @Override
    public GeoBounds computeBounds() {
        // Estimates the visible area from the centre tile. Its spans are scaled by how many tiles
        // fit across the viewport, halved, and laid around the centre. Example: a centre tile with
        // getWidth() 1000000, a viewport 512 high and 256-pixel tiles give a half latitude span of
        // 1000000 · 512 / 256 / 2 = 1000000.
        int vWidth = getWidth();
        int vHeight = getHeight();
        // Also leaves the centre tile in mTileRange.
        GeoBounds geoBounds = tileBounds(mTileRange = tileIndices(mCenterLatE6, mCenterLonE6, mZoom, mTileRange), mZoom);
        int halfLatSpan = (int) (geoBounds.getWidth() * 1.0F * vHeight / tileSize) / 2;
        int halfLonSpan = (int) (geoBounds.getHeight() * 1.0F * vWidth / tileSize) / 2;
        // Arguments follow tileBounds' order: north, east, south, west.
        return new GeoBounds(mCenterLatE6 + halfLatSpan, mCenterLonE6 + halfLonSpan, mCenterLatE6 - halfLatSpan, mCenterLonE6 - halfLonSpan);
    }

    @Override
    public void setCenterAndZoom(int latE6, int lonE6, int zoom) {
        mZoom = zoom;
        // Both centre fields must be set before computeBounds, which
        // reads them.
        mCenterLatE6 = latE6;
        mCenterLonE6 = lonE6;
        // Caches the centre tile in mTileIndex; locationToScreen later reads it.
        int[] tileIndex = mTileIndex = tileIndices(latE6, lonE6, zoom, mTileIndex);
        int tileZoom = mZoom;
        int tileSize = this.tileSize;
        Point scrollXY = mScrollXY;
        // Reuses the existing Point and creates it only on the first call.
        if (scrollXY == null) {
            scrollXY = new Point();
        }
        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;
        float[] out = tileBounds(tileIndex, tileZoom).toTextureCoords(mCenterLatE6, mCenterLonE6, null);
        // Places the centre tile's origin so that the centre coordinate lands in the middle of the
        // viewport, rounded to the nearest pixel. Example: width 800 and a centre 0.25 across a
        // 256-pixel tile give x = 400 - 64 = 336.
        scrollXY.set(halfWidth - (int) (out[1] * tileSize + 0.5F),
                halfHeight - (int) (out[0] * tileSize + 0.5F));
        mScrollXY = scrollXY;
        mBounds = computeBounds();
        double latSpan = Math.abs((mBounds.north - mBounds.south) / 1e6);
        double viewHeight = getHeight();
        // Divides the view height by the latitude span in degrees and by 60 · 1852, the metres in
        // one degree at one nautical mile per arcminute, then applies mScale. Example: height
        // 1000, span 1 degree and scale 1 give 1000 / 111120 ≈ 0.009.
        mMetersPerPixel = (float) (viewHeight / latSpan / 60 / 1852);
        mMetersPerPixel *= mScale;
    }

    @Override
    public Point latLonToPoint(double lat, double lon, int zoom, Point r, Point tmp) {
        // Writes into tmp when given, otherwise into a new Point; r must be non-null because the
        // last step scales around it.
        Point result;
        if (tmp != null) {
            result = tmp;
        }
        else {
            result = new Point(0, 0);
        }
        // Refreshes the cached centre tile for this zoom, which may differ from mZoom.
        mCenterTileIndex = tileIndices(mCenterLatE6, mCenterLonE6, zoom, mCenterTileIndex);
        if (mercator) {
            tmpScreenXY[0] = TileUtils.latToTileMercator(zoom, (float) lat);
        } else {
            tmpScreenXY[0] = TileUtils.latToTile(zoom, (float) lat);
        }
        tmpScreenXY[1] = TileUtils.lonToTile(zoom, (float) lon);
        int zx = tmpScreenXY[1];
        // Takes the longitude gap between the left edges of the centre tile and the point's tile,
        // wraps it into -180 to 180 and shifts it by 180 so it is non-negative. Example: a centre
        // at 170 and a point at -170 give -340, which wraps to 20 and shifts to 200.
        double centerLon = tileXToLon(mCenterTileIndex[1], zoom);
        double pointLon = tileXToLon(zx, zoom);
        double lonGap = pointLon - centerLon;
        if (lonGap < -180.0) {
            lonGap = lonGap + 360.0;
        }
        double shiftedGap = (lonGap > 180.0) ? (lonGap - 360.0) : lonGap;
        shiftedGap += 180;
        double tileCount = Math.pow(2.0, (double) zoom);
        // The gap becomes a fraction of the 2^zoom tiles and passes through
        // MathUtils.normalizeTile to give the horizontal tile offset tX.
        int tX = (int) MathUtils.normalizeTile(2.0, (double) zoom, 0.5, (shiftedGap / 360) * tileCount);
        // tY counts rows between the two tiles and is positive when the point lies north of the
        // centre, since rows grow southward.
        int tY = mCenterTileIndex[0] - tmpScreenXY[0];
        // In-tile pixel positions come from TileUtils and are shifted by the centre tile's screen
        // origin.
        int px = TileUtils.lonToTilePixel(zoom, (float) lon, tileSize) + mScrollXY.x;
        int py = (mercator) ? TileUtils.latToTilePixelMercator(zoom, (float) lat, tileSize)
                : TileUtils.latToTilePixel(zoom, (float) lat, tileSize);
        py += mScrollXY.y - tY * tileSize;
        // Adds the whole-tile offsets and the pan offset before the scaling below.
        result.set(px + tX * tileSize + mScrollX, py + mScrollY);
        // учёт масштаба относительно центра экрана
        result.set((int) (result.x * this.mScale - (this.mWidth - r.x / this.mScale) / (2.0F / this.mScale)),
                (int) (result.y * this.mScale - (this.mHeight - r.y / this.mScale) / (2.0F / this.mScale)));
        return result;
    }

    @Override
    public Point locationToPoint(GeoPoint loc, int zoomLevel, Point r, Point tmp) {
        // Null gives (0, 0); otherwise E6 values become degrees and the call is delegated, so
        // overriding latLonToPoint changes this too.
        if (loc == null) {
            return new Point(0, 0);
        }
        double lat = loc.latitudeE6, lon = loc.longitudeE6;
        return latLonToPoint(lat / 1000000, lon / 1000000, zoomLevel, r, tmp);
    }

    public static double tileYToLat(int y, int zoom) {
        // Inverse of the Mercator row: n = π - 2πy / 2^zoom, and latitude = atan(sinh n),
        // converted to degrees by 180/π. Row 0 gives about 85.05 and row 2^(zoom-1) gives 0.
        double n = Math.PI - y * (2 * Math.PI) / (1 << zoom);
        return Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5) * 57.29577951308232;
    }

    public static double tileXToLon(int x, int zoom) {
        // Left-edge longitude of column x: 0 gives -180 and 2^zoom gives 180; column 1 at zoom 2
        // gives -90.
        return (double) x / (1 << zoom) * 360.0 - 180.0;
    }

    @Override
    public GeoBounds tileBounds(int[] tIndex, int zoom) {
        // Index 0 is the row and index 1 the column, as tileIndices produces; the south and east
        // edges come from the next row and column.
        int tileY = tIndex[0];
        int tileX = tIndex[1];
        return mercator
                ? new GeoBounds(TileUtils.tileToLatMercator(tileY, zoom), tileXToLon(tileX + 1, zoom),
                        TileUtils.tileToLatMercator(tileY + 1, zoom), tileXToLon(tileX, zoom))
                : new GeoBounds(tileYToLat(tileY, zoom), tileXToLon(tileX + 1, zoom),
                        tileYToLat(tileY + 1, zoom), tileXToLon(tileX, zoom));
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public int getZoomLevel() {
        return mZoom;
    }

    @Override
    public void setViewport(int width, int height, int screenWidth, int screenHeight, int tileSize) {
        // The new sizes take effect on the next setCenterAndZoom, which reads them to place the
        // centre tile and compute bounds.
        setWidth(width);
        setHeight(height);
        mRealSizeWidth = screenWidth;
        mRealSizeHeight = screenHeight;
        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;
        int halfRealWidth = mRealSizeWidth / 2;
        this.tileSize = tileSize;
    }

    @Override
    public float getTilt() {
        return 0.0F;
    }

    @Override
    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public void setPanOffset(int x, int y) {
        // Stores the pan offset in unscaled pixels, so x 200 at mScale 2 becomes 100;
        // latLonToPoint adds it back before applying mScale.
        float scale = mScale;
        mScrollX = (int) (x / scale);
        mScrollY = (int) (y / scale);
    }

    @Override
    public void scaleBy(float sc) {
        // Flags a redraw, compounds the zoom (two calls with 2 give mScale 4) and keeps the last
        // step for getStretch. Metres per pixel picks up the new scale only on the next
        // setCenterAndZoom.
        ProjectionView.needsRedraw = true;
        mScale *= sc;
        mScaleFactor = sc;
    }

    @Override
    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;

    }

    @Override
    public void setSize(int width, int height) {
        // Re-runs setViewport with the stored screen sizes and tile size, so subclasses that
        // override setViewport react to resizes.
        mWidth = width;
        mHeight = height;
        setViewport(width, height, mRealSizeWidth, mRealSizeHeight, tileSize);
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public float getMetersPerPixel() {
        return mMetersPerPixel;
    }

    @Override
    public float getStretch() {
        return mScaleFactor;
    }

    @Override
    public String toString() {
        return "osm " + mWidth + " " + mHeight + " " + mZoom + " " + mScale +
                " " + mMetersPerPixel + " " + mRealSizeWidth + " " + mRealSizeHeight + " " + tileSize;
    }

    @Override
    public void setMercator(boolean m) {
        mercator = m;
    }

    // переведем географические координаты в координаты для отображения на
    // мониторе
    public int latToY(double x) {
        // Mercator Y on the same scale as lonToX, where longitude 180 is 33554432 (2^25); north is
        // positive and latitude 0 gives 0.
        return (int) (33554432 * Math.log((1 + Math.sin(x / 180 * Math.PI)) / (1 - Math.sin(x / 180 * Math.PI))) / 2 / Math.PI);
    }

    public int lonToX(double x) {
        // Longitude 90 gives 16777216.
        return (int) (33554432 * x / 180.0);
    }
}
