/*
 * Swaps the tile arithmetic for a native projection object. screenToLatLon and latLonToPoint ask
 * NMSProjectionNative which coordinates lie under screen points, while centre, zoom, bounds and
 * tile indices still come from MapProjection. Width and height live in displayWidth and
 * displayHeight, which the overridden getters return, so the inherited computeBounds and setSize
 * use them. setViewport must run first because it creates the native object, and since setSize
 * reaches it too, each resize replaces that object.
 */
package geo.projection;

import android.graphics.Point;

import com.brinotor.android.nms.NMSProjection;
import com.brinotor.android.nms.core.ntv.NMSProjectionNative;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import app.geo.GeoBounds;
import app.geo.GeoPoint;

public class NativeMapProjection extends MapProjection {
    public int displayWidth = 0;
    public int displayHeight = 0;
    public float pivotX = 0.0f;
    public float pivotY = 0.0f;
    public float zoomFactor;

    public NMSProjectionNative nativeProjection;
    public float distancePerPixel;

    @Override
    public void setViewport(int width, int height, int pixelWidth, int pixelHeight, int tileSize) {
        this.displayWidth = width;
        this.displayHeight = height;
        // Each call builds a fresh native projection and drops the previous one.
        nativeProjection = new NMSProjectionNative(new NMSProjection());
    }

    @Override
    public GeoPoint screenToLatLon(float x, float y) {

        // Removes the pan pivot before asking the native object which coordinate lies under the
        // point, truncating to whole pixels.
        float translatedX = x - pivotX;
        float translatedY = y - pivotY;
        Point point = new Point((int) translatedX, (int) translatedY);

        NMSLocationCoordinate2D coord = this.nativeProjection.fromScreenLocation(point);

        return new GeoPoint(coord.getLatitude(), coord.getLongitude());
    }

    @Override
    public void setCenterAndZoom(int latE6, int lonE6, int zoomLevel) {
        this.mCenterLatE6 = latE6;
        this.mCenterLonE6 = lonE6;
        this.mZoom = zoomLevel;
        // computeBounds reads mCenterLatE6, mCenterLonE6 and mZoom, which are all updated here.
        mTileIndex = tileIndices(latE6, lonE6, zoomLevel, mTileIndex);
        GeoBounds bounds = computeBounds();
        mBounds = bounds;

        double angleFromBounds = Math.abs((bounds.north - bounds.south) / 1E6);
        // Uses the same formula as MapProjection (display height over the latitude span in degrees
        // over 60 · 1852, times mScale); getMetersPerPixel returns this field instead of
        // mMetersPerPixel.
        distancePerPixel = (float) (displayHeight / angleFromBounds / 60 / 1852);
        distancePerPixel *= mScale;
    }

    @Override
    public Point locationToPoint(GeoPoint loc, int zoomLevel, Point r, Point tmp) {
        // loc must be non-null here.
        double lat = loc.latitudeE6, lon = loc.longitudeE6;
        return latLonToPoint(lat / 1E6, lon / 1E6, zoomLevel, r, tmp);
    }

    // Функция перевода географических координат LatLon в координаты на карте XY
    // (функция проекции)
    @Override
    public Point latLonToPoint(double latitude, double longitude, int zoomLevel, Point outPoint, Point point) {
        // Without a native projection the output Point is returned untouched, which is (0, 0) if
        // it was created here.
        if (point == null) {
            point = new Point(0, 0);
        }
        NMSProjectionNative projection = this.nativeProjection;
        if (projection == null) {
            return point;
        }

        // Turns the screen origin and outPoint into coordinates and then into lonToX/latToY units,
        // so outPoint acts as the reference that fixes the pixel scale on each axis.
        Point origin = new Point(0, 0);
        NMSLocationCoordinate2D originCoord = projection.fromScreenLocation(origin);
        NMSLocationCoordinate2D outCoord = this.nativeProjection.fromScreenLocation(outPoint);

        Point centerScreen = new Point(lonToX(originCoord.getLongitude()), latToY(originCoord.getLatitude()));

        Point screenPixel = new Point(lonToX(outCoord.getLongitude()), latToY(outCoord.getLatitude()));
        Point target = new Point(lonToX(longitude), latToY(latitude));

        double screenDeltaX = screenPixel.x - centerScreen.x;
        double screenDeltaY = screenPixel.y - centerScreen.y;
        // экран пересекает 180-й меридиан
        if (screenDeltaX < 0) {
            // Moves the origin X down by lonToX(180), 33554432 units, and recomputes the delta.
            Point antimeridian = new Point(lonToX(180), latToY(0));
            centerScreen.set(centerScreen.x - antimeridian.x, centerScreen.y);
            screenDeltaX = screenPixel.x - centerScreen.x;
        }
        double mercatorCoordX = target.x - centerScreen.x;
        double mercatorCoordY = target.y - centerScreen.y;

        // Interpolates linearly between the origin and outPoint. Example: origin X 0, outPoint X
        // 2000 with outPoint.x 1000, and target X 500 give 500 / 2000 · 1000 = 250.
        point.set((int) (((mercatorCoordX / screenDeltaX) * outPoint.x)),
                (int) (((mercatorCoordY / screenDeltaY) * outPoint.y)));
        return point;
    }

    public NativeMapProjection(int zoomLevel) {
        super(zoomLevel);
        this.zoomFactor = zoomLevel;
    }

    @Override
    public int getWidth() {
        return this.displayWidth;
    }

    @Override
    public int getHeight() {
        return this.displayHeight;
    }

    @Override
    public void setWidth(int width) {
        this.displayWidth = width;

    }

    @Override
    public void setHeight(int height) {
        this.displayHeight = height;

    }

    @Override
    public void setPanOffset(int dx, int dy) {
        float scale = mScale;
        // Divided by mScale like the parent's scroll offset, and truncated to whole pixels
        // although the fields are floats.
        pivotX = (int) (dx / scale);
        pivotY = (int) (dy / scale);
    }

    @Override
    public float getMetersPerPixel() {
        return distancePerPixel;
    }

}
