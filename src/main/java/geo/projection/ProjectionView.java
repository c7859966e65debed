/*
 * Converts between geographic positions and pixels of a calibrated raster chart, either through an
 * affine fit from two or three control points or, when polyMode is 1 to 4, through coefficient
 * polynomials applied to shifted degrees or to projected coordinates. setControlPoints picks the
 * start, end and optional third point, solves the affine terms and sets initialized;
 * computeBoundsFromPoints then derives bounds, centre and per-pixel scales from those same points.
 * setCenterAndZoom, setSize and applyShift refresh lastOffset and tileOrigin, which the forward
 * paths (latLonToPoint, latLonToFixed, projectToPoint) and inverse paths (screenToLatLon,
 * pixelToLatLon, inverseTransform) read. All state is held in public fields shared by the methods,
 * so the centre, zoomFactor, pan, offsets and coefficient arrays must be set before projecting.
 */
package geo.projection;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import app.geo.DestinationPoint;
import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.geo.TileOrigin;

import app.geo2.TileMath;

import app.util.CoordUtil;

import java.util.List;

import app.track.MapPoint;

import map.bitmap.MapPosition;

/**
 * Most overrides map straight onto fields; tileBounds and tileIndices return null and setTileSize
 * and setMercator do nothing, so tile-based callers get no tiling from this class.
 */
public class ProjectionView extends Projection {
    /**
     * Static, so the true set by setScale or scaleBy is seen through every instance; nothing in
     * this class resets it.
     */
    public static boolean needsRedraw;
    /**
     * The affine fit reads x = affineXA·lat + affineYA·lon + transformOriginX and y =
     * transformScaleY·lat + transformScaleX·lon + transformOriginY, with lat and lon in degrees;
     * these four fields and affineXA and affineYA are written only by setControlPoints.
     */
    public double transformOriginX;
    public double transformScaleX;
    public double transformScaleY;
    public double transformOriginY;
    /**
     * Chart edges in degrees times 1e6, written by computeBoundsFromPoints; until then they are 0,
     * and setViewport builds bounds from them either way.
     */
    public int minLat;
    public int maxLat;
    public int minLon;
    public int maxLon;
    /**
     * Returned by getMetersPerPixel; computeBoundsFromPoints sets it from the latitude span, and
     * setCenterAndZoom recomputes it and multiplies it by zoomFactor.
     */
    public float nauticalScale;
    /**
     * Thousandths of a minute of latitude per image row; latLonToPoint divides a latitude
     * difference in those units by it to get pixels.
     */
    public double minutesPerPixel;
    /**
     * Divisor in latLonToPoint that turns a longitude difference in thousandths of a minute into
     * pixels, set at the end of computeBoundsFromPoints.
     */
    public double lonPixelScale;
    /**
     * Each array needs at least 12 coefficients before a polynomial projection runs. wpxRefs and
     * wpyRefs take projected coordinates to pixels, and pwxRefs and pwyRefs take pixels back.
     */
    public double[] wpxRefs, wpyRefs, pwxRefs, pwyRefs;
    /**
     * Subtracted from non-negative longitudes and added to negative ones before the wpx and wpy
     * polynomials; pixelToLatLon applies the same sign-based shift to the pwx result in mode 1.
     */
    public double wrapOffset;
    /**
     * Viewport size in screen pixels, used to put the view centre at width / 2, height / 2;
     * distinct from imageWidth and imageHeight.
     */
    public int width, height;
    /**
     * Chart pixels at the base scale; pixelScale / position.scale is the ratio between chart and
     * screen pixels in the polynomial modes, and setSize and setCenterAndZoom store pixelScale
     * times zoomFactor as the current scale.
     */
    public double pixelScale;
    /**
     * Size of the chart image in pixels, set by setWidth and setHeight and returned by getWidth
     * and getHeight; computeBoundsFromPoints extrapolates the control points out to these edges.
     */
    public int imageWidth, imageHeight;
    /**
     * Chart edges in degrees times 1e6, built in north, east, south, west order; only setViewport
     * and computeBoundsFromPoints replace it.
     */
    public GeoBounds bounds;
    public double centerLatitude;
    public int zoomLevel;
    public double centerLongitude;
    /**
     * Only compared with 0.005 to choose the Mercator-fraction path in screenToLatLon and
     * latLonToFixed; getTilt returns heading, not this field.
     */
    public float tilt;
    /**
     * Datum shift in arc seconds that applyShift turns into lonOffset and latOffset.
     */
    public float deltaWgsLat;
    public float deltaWgsLon;
    /**
     * The last factor passed to scaleBy, returned by getStretch.
     */
    public float viewScale;
    /**
     * centerLatE6 holds the latitude and centerLonE6 the longitude of the view centre, both as degrees
     * times 1e6.
     */
    public int centerLatE6;
    public int centerLonE6;
    /**
     * Pixel and degree positions of the control points kept by setControlPoints: start is nearest
     * the image origin, end the farthest, third another one; a third point with lat and lon both 0
     * counts as absent.
     */
    public double startLat;
    public double startLon;
    public int startX;
    public int startY;
    public double endLat;
    public double endLon;
    public int endX;
    public int endY;
    public double thirdLat;
    public double thirdLon;
    public int thirdX;
    public int thirdY;
    public double affineYA;
    public double affineXA;
    /**
     * 1 means unzoomed; screenToLatLon and setPanOffset divide by it, so it must not be 0.
     */
    public float zoomFactor = 1.0F;
    /**
     * Pan in unzoomed pixels: setPanOffset divides by zoomFactor, latLonToPoint adds the pan
     * before zooming and screenToLatLon removes it.
     */
    public int panX = 0, panY = 0;
    /**
     * Chart pixel of the view centre from latLonToFixed, passed back in as the output point so it
     * is refilled rather than reallocated.
     */
    public Point lastCenter = new Point();
    /**
     * Viewport centre minus the centre's image pixel, written only by setCenterAndZoom.
     */
    public Point lastOffset = new Point();
    /**
     * Set only when setControlPoints succeeds; setCenterAndZoom skips all derived updates until
     * then.
     */
    public boolean initialized = false;
    public float heading = 0.0F;
    /**
     * Selects the projection: 1 evaluates the polynomials on shifted degrees, 2 Mercator, 3
     * transverse Mercator and 4 polyconic project first, 100 gives raw polynomial pixels in
     * latLonToPoint, and other values, including the default 0, use the affine fit or the
     * bounds-based scales.
     */
    public int polyMode = 0;
    public int datumValue = 100;
    /**
     * When true, negative longitudes get 360 added before the mode 1, 2 and 4 projections in
     * latLonToPoint and projectToPoint; mode 3 does not look at it.
     */
    public boolean wrapLongitude = false;
    /**
     * Chart pixel at the top-left corner of the viewport, written by updateTileOrigin and read by
     * mode 1 in latLonToPoint and pixelToLatLon.
     */
    public TileOrigin tileOrigin = new TileOrigin();
    /**
     * Shared, reused position: setCenterAndZoom writes its lat, lon and scale, setSize its column,
     * row and scale, and screenToLatLon its lat and lon before passing it on.
     */
    public MapPosition scratchState = new MapPosition();
    /**
     * Set when setControlPoints moves a negative far longitude by 360; latLonToPoint and
     * latLonToFixed then add 360 to negative longitudes so positions on both sides of 180° stay
     * next to each other.
     */
    public boolean crossesAntimeridian = false;
    /**
     * Tolerance for the reference-latitude special case in latLonToPolyconic and
     * polyconicToLatLon.
     */
    public double epsilon = 1.0e-10;
    /**
     * Step cap and step-size threshold for the Newton loop in polyconicToLatLon; running out of
     * steps makes it return 0, 0.
     */
    public int maxIterations = 10;
    public double iterationEpsilon = 1.0e-10;
    /**
     * lonOffset and latOffset are degree offsets added before the mode 1 to 4 projections in
     * latLonToPoint and projectToPoint and removed after the inverse in pixelToLatLon;
     * mercatorParam and polyParam are passed as refLat and refLon to the projection helpers.
     */
    public double lonOffset, latOffset, mercatorParam, polyParam;

    public ProjectionView() {
        // setViewport ignores its third and fifth arguments, so this sets a 256 by 256 viewport at
        // zoom level 8 with bounds from the still-zero min and max fields.
        setViewport(256, 256, 0, 8, 256);
        zoomFactor = 1.0F;
        lonOffset = 0.0;
        latOffset = 0.0;
        mercatorParam = 0.0;
        polyParam = 0.0;
        crossesAntimeridian = false;
        initialized = false;
    }

    /**
     * Returns false and changes nothing when the start or end point has a zero coordinate, a
     * latitude above 90, a start longitude above 180 or an end longitude above 360; the wider end
     * limit leaves room for the 360 that setControlPoints can add to the far point. On success it
     * overwrites bounds, the centre, tilt and the three scale fields.
     */
    public boolean computeBoundsFromPoints() {
        if(startLat != 0.0 && startLon != 0.0 && endLat != 0.0 && endLon != 0.0 && !(startLat > 90.0) && !(startLon > 180.0) && !(endLat > 90.0) && !(endLon > 360.0)) {
            // Rect.contains counts the left and top edges but not the right and bottom ones, so an
            // end point, or a present third point, whose x lies from startX - 10 up to but not
            // including startX + 10, and whose y lies likewise, is too close and the method
            // returns false.
            Rect start = new Rect(startX - 10, startY - 10, startX + 10, startY + 10);
            if(start.contains(endX, endY)) {
                return false;
            } else if((thirdLat != 0.0 || thirdLon != 0.0) && start.contains(thirdX, thirdY)) {
                return false;
            } else {
                int xDiff, yDiff;
                double lonFrom, lonTo, latFrom, latTo;
                // The pair is ordered by pixel x so xDiff is non-negative; xScale is then used as
                // degrees of longitude per pixel.
                if(startX > endX) {
                    xDiff = startX - endX;
                    lonFrom = startLon;
                    lonTo = endLon;
                } else {
                    xDiff = endX - startX;
                    lonFrom = endLon;
                    lonTo = startLon;
                }
                double xScale = CoordUtil.divide((double) xDiff, (double) xDiff, lonFrom - lonTo, (double) xDiff);
                // lonWest extrapolates from the start point back to pixel 0 and lonEast forward to
                // imageWidth: startX 100, startLon 10 and xScale 0.01 give 10 - 1 = 9, and
                // imageWidth 1100 gives 10 + 0.01 × 1000 = 20.
                double lonWest = startLon - (double) startX * xScale;
                double lonEast = xScale * (double) (imageWidth - startX) + startLon;

                // When the start is lower in the image the latitudes swap, so yScale is used as
                // degrees per row with latitude rising toward row 0.
                if(startY > endY) {
                    yDiff = startY - endY;
                    latFrom = endLat;
                    latTo = startLat;
                } else {
                    yDiff = endY - startY;
                    latFrom = startLat;
                    latTo = endLat;
                }
                double yScale = CoordUtil.divide((double) yDiff, (double) yDiff, latFrom - latTo, (double) yDiff);

                // The south edge is extrapolated down to imageHeight and the north edge up to row
                // 0, both in degrees times 1e6 truncated toward zero: startY 200, startLat 50,
                // yScale 0.01 and imageHeight 1200 give minLat 40000000 and maxLat 52000000.
                minLat = (int) ((startLat - (double) (imageHeight - startY) * yScale) * 1000000.0D);
                maxLat = (int) ((yScale * (double) startY + startLat) * 1000000.0D);
                minLon = (int) (lonWest * 1000000.0D);
                maxLon = (int) (lonEast * 1000000.0D);

                // With a fitted affine transform the corners are taken from it instead
                if(!Double.isNaN(affineYA) || !Double.isNaN(affineXA)) {
                    // Pixel (0,0) is the north-west corner and (imageWidth, imageHeight) the south-east
                    // one. The PointF carries latitude in x and longitude in y. seCorner reuses
                    // nwCorner, so the north-west values must be read before line 137.
                    PointF nwCorner = this.inverseTransform(0, 0, null);
                    maxLat = (int) (nwCorner.x * 1000000.0D);
                    minLon = (int) (nwCorner.y * 1000000.0D);
                    PointF seCorner = this.inverseTransform(imageWidth, imageHeight, nwCorner);
                    minLat = (int) (seCorner.x * 1000000.0D);
                    maxLon = (int) (seCorner.y * 1000000.0D);
                }

                int north = maxLat;
                int south = minLat;
                int latSpan = north - south;
                // latSpan / 2 is integer division, so an odd span drops half a micro-degree; north
                // 52000000 and south 40000000 give 46000000.
                double latMiddle = (double) (north - latSpan / 2);
                centerLatitude = CoordUtil.divide(latMiddle, latMiddle, latMiddle, 1000000.0D);
                int west = minLon;
                int east = maxLon;
                // The same integer halving for longitude: west 9000000 and east 20000000 give
                // 14500000.
                double lonMiddle = (east - west) / 2 + west;
                centerLongitude = CoordUtil.divide(lonMiddle, lonMiddle, lonMiddle, 1000000.0D);
                // bounds is built from the min and max fields as they stand after the affine
                // corner step, so its span and the centre above agree.
                bounds = new GeoBounds(north, east, south, west);
                double latSpanDegrees = Math.abs((double) latSpan / 1000000.0D);

                // tilt takes the same value as nauticalScale, so the later tilt < 0.005 checks
                // pick the Mercator-fraction path whenever this scale is that small. For example,
                // imageHeight 1000 over 0.5° gives 1000 / 0.5 / 60 / 1852 ≈ 0.018.
                tilt = nauticalScale = (float) ((double) imageHeight / latSpanDegrees / 60.0D / 1852.0D);
                // minutesPerPixel is thousandths of a minute per image row: 0.5° over 1000 rows
                // gives 0.5 × 60000 / 1000 = 30.
                minutesPerPixel = latSpanDegrees * 1000.0D * 60.0D / (double) imageHeight;
                // The longitude span comes from bounds.east minus bounds.west and feeds
                // lonPixelScale together with imageWidth.
                double lonSpanDegrees = Math.abs((double) (bounds.east - bounds.west) / 1000000.0D);
                lonPixelScale = CoordUtil.divide((double) this.imageWidth, (double) this.imageWidth, lonSpanDegrees * 1000.0D * 60.0D, (double) this.imageWidth);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Needs at least two points and returns false otherwise. On success the list is cleared and
     * refilled with start, end and the third point if present, and the affine fields and
     * initialized are set. Destination longitudes of the far and third points may have 360 added
     * in place before the degenerate check, so even a false result can leave the caller's MapPoint
     * objects changed.
     */
    public boolean setControlPoints(List<MapPoint> controlPoints) {
        //Decide which border corner is which
        if(controlPoints.size() > 2) {
            // Indices of the extreme x and y; ties go to the later point because of <= and >=, so
            // min and max share an index only when every point has the same x, or the same y,
            // which the check below rejects.
            int xMin = 999999, xMinIndex = 0;
            int yMin = 999999, yMinIndex = 0;
            int xMax = 0, xMaxIndex = 0;
            int yMax = 0, yMaxIndex = 0;

            for(int index = 0; index < controlPoints.size(); ++index) {
                int x = controlPoints.get(index).point.x;
                int y = controlPoints.get(index).point.y;
                if (x <= xMin) {
                    xMin = x;
                    xMinIndex = index;
                }

                if (y <= yMin) {
                    yMin = y;
                    yMinIndex = index;
                }

                if (x >= xMax) {
                    xMax = x;
                    xMaxIndex = index;
                }

                if (y >= yMax) {
                    yMax = y;
                    yMaxIndex = index;
                }
            }

            // Distance from pixel 0, 0, truncated to int; strict comparisons keep the first of
            // tied points, with the near point starting at index 0 and the far one at the last
            // index.
            int farIndex = controlPoints.size() - 1;
            int minRadius = 100000000;
            int maxRadius = 0;
            int nearIndex = 0;

            for(int index = 0; index < controlPoints.size(); ++index) {
                int x = controlPoints.get(index).point.x;
                int y = controlPoints.get(index).point.y;
                int radius = (int) Math.sqrt(y * y + x * x);
                if(radius > maxRadius) {
                    farIndex = index;
                    maxRadius = radius;
                }

                if(radius < minRadius) {
                    nearIndex = index;
                    minRadius = radius;
                }
            }

            // First point that is neither the nearest nor the farthest one
            int thirdIndex = 0;
            // Stops at the first index that is neither the near nor the far point; if none
            // qualifies, index 0 is used.
            while (true) {
                if (thirdIndex >= controlPoints.size()) {
                    thirdIndex = 0;
                    break;
                }
                if (thirdIndex != nearIndex && thirdIndex != farIndex) {
                    break;
                }
                thirdIndex++;
            }

            // Opposite signs put the near and far points on either side of 0° or 180°. Only a
            // negative far longitude is moved by +360, together with a negative third one, and
            // only then are the crossing flags raised; near 179 and far -179 become 179 and 181.
            // If the far longitude is the positive one, the flags keep their previous values.
            if(controlPoints.get(farIndex).destination.longitude * controlPoints.get(nearIndex).destination.longitude < 0.0D) {
                if(controlPoints.get(farIndex).destination.longitude < 0.0D) {
                    controlPoints.get(farIndex).destination.longitude += 360.0D;
                    this.crossesAntimeridian = true;
                    this.wrapLongitude = true;
                }

                if(controlPoints.get(thirdIndex).destination.longitude < 0.0D) {
                    controlPoints.get(thirdIndex).destination.longitude += 360.0D;
                }
            } else {
                this.crossesAntimeridian = false;
                this.wrapLongitude = false;
            }

            if (yMinIndex == yMaxIndex || xMinIndex == xMaxIndex) {
                return false;
            }

            this.startX = controlPoints.get(nearIndex).point.x;
            this.startY = controlPoints.get(nearIndex).point.y;
            this.startLat = controlPoints.get(nearIndex).destination.latitude;
            this.startLon = controlPoints.get(nearIndex).destination.longitude;

            this.endX = controlPoints.get(farIndex).point.x;
            this.endY = controlPoints.get(farIndex).point.y;
            this.endLat = controlPoints.get(farIndex).destination.latitude;
            this.endLon = controlPoints.get(farIndex).destination.longitude;

            this.thirdX = controlPoints.get(thirdIndex).point.x;
            this.thirdY = controlPoints.get(thirdIndex).point.y;
            this.thirdLat = controlPoints.get(thirdIndex).destination.latitude;
            this.thirdLon = controlPoints.get(thirdIndex).destination.longitude;
        } else {
            if(controlPoints.size() != 2) {
                return false;
            }

            // The near point starts at index 0 and the far one at index 1, and each is replaced
            // only on a strict comparison.
            int farIndex = controlPoints.size() - 1;
            int minRadius = 1000000;
            int nearIndex = 0;
            int maxRadius = 0;

            for(int k = 0; k < controlPoints.size(); ++k) {
                int radius = (int) Math.sqrt(controlPoints.get(k).point.x * controlPoints.get(k).point.y);
                if(radius > maxRadius) {
                    farIndex = k;
                    maxRadius = radius;
                }

                if(radius < minRadius) {
                    nearIndex = k;
                    minRadius = radius;
                }
            }

            this.startX = controlPoints.get(nearIndex).point.x;
            this.startY = controlPoints.get(nearIndex).point.y;
            this.startLat = controlPoints.get(nearIndex).destination.latitude;
            this.startLon = controlPoints.get(nearIndex).destination.longitude;

            this.endX = controlPoints.get(farIndex).point.x;
            this.endY = controlPoints.get(farIndex).point.y;
            this.endLat = controlPoints.get(farIndex).destination.latitude;
            this.endLon = controlPoints.get(farIndex).destination.longitude;

            // Zeroing the third point makes the refill below add only two points, which selects
            // the two-point fit.
            this.thirdX = 0;
            this.thirdY = 0;
            this.thirdLat = 0.0;
            this.thirdLon = 0.0;
        }

        // The refill keeps only the chosen points, in start, end, third order; the third is built
        // from float-cast degrees, so it keeps fewer digits than the other two.
        controlPoints.clear();
        controlPoints.add(new MapPoint(new Point(this.startX, this.startY), new DestinationPoint(this.startLat, this.startLon)));
        controlPoints.add(new MapPoint(new Point(this.endX, this.endY), new DestinationPoint(this.endLat, this.endLon)));
        if(this.thirdLat != 0.0 || this.thirdLon != 0.0) {
            controlPoints.add(new MapPoint(new Point(this.thirdX, this.thirdY), new DestinationPoint((float) this.thirdLat, (float) this.thirdLon)));
        }

        int size = controlPoints.size();
        if(size >= 3) {
            // Solve the affine coefficients from the three control points
            double cross = this.endLat * this.startLon - this.startLat * this.endLon;
            double lonDelta = this.startLon - this.endLon;
            double thirdCross = this.startLat * this.thirdLon - this.thirdLat * this.startLon;
            double endXTerm = (double) this.endX * this.startLon;
            double startXTerm = (double) this.startX * this.endLon;
            double denominator = (this.startLon - this.thirdLon) * cross + lonDelta * thirdCross;
            this.transformOriginX = (((double) this.thirdX * this.startLon - (double) this.startX * this.thirdLon) * cross + (endXTerm - startXTerm) * thirdCross) / denominator;
            this.affineXA = (endXTerm + -this.transformOriginX * lonDelta - startXTerm) / cross;
            this.affineYA = ((double) this.startX - this.transformOriginX - this.affineXA * this.startLat) / this.startLon;

            // The same elimination for the y row, giving transformScaleY on latitude and
            // transformScaleX on longitude.
            double endYTerm = (double) this.endY * this.startLon;
            double startYTerm = this.endLon * (double) this.startY;
            this.transformOriginY = (((double) this.thirdY * this.startLon - (double) this.startY * this.thirdLon) * cross + (endYTerm - startYTerm) * thirdCross) / denominator;
            this.transformScaleY = (endYTerm + -this.transformOriginY * lonDelta - startYTerm) / cross;
            this.transformScaleX = ((double) this.startY - this.transformOriginY - this.transformScaleY * this.startLat) / this.startLon;
        } else {
            if(size != 2) {
                return false;
            }

            // With two points each axis depends on one coordinate, x on longitude and y on
            // latitude, and the cross terms are 0: startX 0, endX 1000, startLon 10 and endLon 20
            // give affineYA 100 pixels per degree and transformOriginX -1000.
            double deltaX = (double) (this.endX - this.startX);
            this.affineYA = deltaX / (this.endLon - this.startLon);
            this.affineXA = 0.0D;
            this.transformOriginX = -this.affineYA * this.startLon + (double) this.startX;
            this.transformScaleX = 0.0D;
            double deltaY = (double) (this.endY - this.startY);
            this.transformScaleY = deltaY / (this.endLat - this.startLat);
            this.transformOriginY = -this.transformScaleY * this.startLat + (double) this.startY;
        }

        this.initialized = true;
        return true;
    }

    @Override
    public GeoPoint screenToLatLon(float x, float y) {
        float px;
        float py;
        // Types 2 to 4 remove the zoomed pan from the screen position. Type 1 divides by zoom
        // first and then removes the unzoomed pan, using a fresh position at pixelScale.
        if(this.polyMode == 2 || this.polyMode == 3 || this.polyMode == 4) {
            // Only lat and lon are replaced; column, row and scale remain those from the last
            // setSize or setCenterAndZoom.
            this.scratchState.latitude = (double) this.centerLatE6 / 1000000.0D;
            this.scratchState.longitude = (double) this.centerLonE6 / 1000000.0D;
            PointF out = this.pixelToLatLon(this.scratchState, (int) (x - (float) this.panX * this.zoomFactor), (int) (y - (float) this.panY * this.zoomFactor), null);
            return new GeoPoint((double) out.x, (double) out.y);
        } else if(this.polyMode == 1) {
            // A fresh position whose scale equals pixelScale, so the ratio in pixelToLatLon is 1
            // and the unzoomed x and y are added straight to tileOrigin; mode 1 does not read the
            // position's lat and lon.
            MapPosition pos = new MapPosition();
            pos.column = this.width;
            pos.row = this.height;
            pos.latitude = (double) this.centerLatE6 / 1000000.0D;
            pos.longitude = (double) this.centerLonE6 / 1000000.0D;
            pos.scale = this.pixelScale;
            PointF out = this.pixelToLatLon(pos, (int) (x / this.zoomFactor - (float) this.panX), (int) (y / this.zoomFactor - (float) this.panY), null);
            return new GeoPoint((double) out.x, (double) out.y);
        } else if(this.tilt < 0.005F) {
            this.lastCenter = this.latLonToFixed(this.centerLatE6, this.centerLonE6, this.lastCenter);
            // width / (2 / zoom) is half the width times zoom; 256 px at zoom 2 gives 256.
            // That turns the screen x into a fixed-pixel x.
            px = (float) this.lastCenter.x - (float) this.width / (2.0F / this.zoomFactor) + x - (float) this.panX;
            py = (float) this.lastCenter.y - (float) this.height / (2.0F / this.zoomFactor) + y - (float) this.panY;
            // Fractions of the image: 0 at the left and top edges, 1 at the right and bottom.
            float lonTarget = px / (float) this.imageWidth;
            float latTarget = py / (float) this.imageHeight;
            // rowFactor 1 at the top row picks the value from bounds.north and 0 at the bottom the
            // value from bounds.south; the two are interpolated linearly, atan(sinh(...)) maps the
            // result back to an angle, and 57.2957... converts radians to degrees.
            double latRadMax = TileMath.mercatorLatitude((double) this.bounds.north / 1000000.0D);
            double latRadMin = TileMath.mercatorLatitude((double) this.bounds.south / 1000000.0D);
            double rowFactor = 1.0F - latTarget;
            int latDeg = (int) (Math.atan(Math.sinh((latRadMax - latRadMin) * rowFactor + latRadMin)) * 57.295780181884766 * 1000000.0D);
            float west = this.bounds.west;
            // Longitude is linear in the column: the west edge plus lonTarget times
            // bounds.getHeight().
            int lonDeg = (int) (this.bounds.getHeight() * lonTarget + west);

            // Out-of-range values are brought back step by step, latitude by 90.5° and longitude
            // by 360°, so 181° becomes -179°.
            while(latDeg > 90500000) {
                latDeg -= 90500000;
            }

            while(latDeg < -90500000) {
                latDeg += 90500000;
            }

            while(lonDeg > 180000000) {
                lonDeg -= 360000000;
            }

            while(lonDeg < -180000000) {
                lonDeg += 360000000;
            }

            return new GeoPoint(latDeg, lonDeg);
        } else {
            // The same centre-and-offset step as above, then the affine inverse that
            // inverseTransform also computes, here kept in double rather than rounded to float.
            this.lastCenter = this.latLonToFixed(this.centerLatE6, this.centerLonE6, this.lastCenter);
            px = (float) this.lastCenter.x - (float) this.width / (2.0F / this.zoomFactor) + x - (float) this.panX;
            py = (float) this.lastCenter.y - (float) this.height / (2.0F / this.zoomFactor) + y - (float) this.panY;
            return new GeoPoint((this.transformScaleX * (double) px - this.affineYA * (double) py - (this.transformScaleX * this.transformOriginX - this.affineYA * this.transformOriginY)) / (this.transformScaleX * this.affineXA - this.affineYA * this.transformScaleY), ((double) px * this.transformScaleY - (double) py * this.affineXA - (this.transformOriginX * this.transformScaleY - this.transformOriginY * this.affineXA)) / (this.transformScaleY * this.affineYA - this.affineXA * this.transformScaleX));
        }
    }

    @Override
    public GeoBounds computeBounds() {
        return this.bounds;
    }

    /**
     * Solves the two affine equations for latitude and longitude by Cramer's rule, with the common
     * denominator affineXA·transformScaleX - affineYA·transformScaleY, and returns latitude in x
     * and longitude in y. A null result allocates a new PointF; otherwise the given one is filled
     * and returned.
     */
    public PointF inverseTransform(int x, int y, PointF result) {
        if (result == null) {
            result = new PointF(0.0F, 0.0F);
        }

        result.x = (float) ((this.transformScaleX * (double) x - this.affineYA * (double) y - (this.transformScaleX * this.transformOriginX - this.affineYA * this.transformOriginY))
        / (this.transformScaleX * this.affineXA - this.affineYA * this.transformScaleY));
        result.y = (float) (((double) x * this.transformScaleY - (double) y * this.affineXA - (this.transformOriginX
        * this.transformScaleY - this.transformOriginY * this.affineXA)) / (this.transformScaleY * this.affineYA
        - this.affineXA * this.transformScaleX));
        return result;
    }

    @Override
    public void setCenterAndZoom(int latE6, int lonE6, int zoomLevel) {
        this.centerLatE6 = latE6;
        this.centerLonE6 = lonE6;
        this.zoomLevel = zoomLevel;
        if(this.initialized) {
            this.lastCenter = this.latLonToFixed(latE6, lonE6, this.lastCenter);
            // off reuses lastOffset when one exists, so repeated calls do not allocate.
            Point off = this.lastOffset == null ? new Point() : this.lastOffset;
            int cX = this.width / 2;
            int cY = this.height / 2;
            // pos[1] and pos[0] are used as column and row fractions, and adding 0.5 before the
            // cast rounds positive pixels: width 800 gives cX 400, and pos[1] 0.25 with imageWidth
            // 2000 gives 500, so off.x is -100.
            float[] pos = this.bounds.toTextureCoords(this.centerLatE6, this.centerLonE6, null);
            off.set(cX - (int) (pos[1] * (float) this.imageWidth + 0.5F), cY - (int) (pos[0] * (float) this.imageHeight + 0.5F));
            this.lastOffset = off;
            double middleAngle = Math.abs((double) (this.bounds.north - this.bounds.south) / 1000000.0D);

            // This is the same scale as in computeBoundsFromPoints, multiplied by the current zoom, so
            // getMetersPerPixel follows zooming.
            this.nauticalScale = (float) ((double) this.imageHeight / middleAngle / 60.0D / 1852.0D);
            this.nauticalScale *= this.zoomFactor;
            // scratchState's scale becomes pixelScale times zoomFactor, as in setSize, while its
            // column and row stay from the last setSize; updateTileOrigin then moves tileOrigin so
            // the new centre sits mid-viewport.
            this.scratchState.latitude = (double) latE6 / 1000000.0D;
            this.scratchState.longitude = (double) lonE6 / 1000000.0D;
            this.scratchState.scale = this.pixelScale * (double) this.zoomFactor;
            this.updateTileOrigin(this.scratchState, this.tileOrigin);
        }
    }

    @Override
    public void setTileSize(int tileSize) {
    }

    @Override
    public void setViewport(int width, int height, int extra, int zoomLevel, int scale) {
        this.width = width;
        this.height = height;
        this.zoomLevel = zoomLevel;
        thirdLat = 0.0D;
        thirdLon = 0.0D;
        thirdX = 0;
        thirdY = 0;
        // The bounds are rebuilt from the current min/max fields, which are 0 until computeBoundsFromPoints
        // runs. Clearing the third point means a later computeBoundsFromPoints checks only the end point.
        bounds = new GeoBounds(maxLat, maxLon, minLat, minLon);
    }

    @Override
    public Point locationToScreen(GeoPoint point, int tileSize, Point reuse) {
        Point p = new Point(0, 0);
        double lat = (double) point.latitudeE6 / 1.0E6D;
        double lon = (double) point.longitudeE6 / 1.0E6D;
        if(this.polyMode == 1) {
            int[] coords = this.projectPolynomial(lat, lon);
            p.x = coords[0];
            p.y = coords[1];
        } else {
            p.x = (int) (this.affineXA * lat + this.affineYA * lon + this.transformOriginX);
            p.y = (int) (this.transformScaleY * lat + this.transformScaleX * lon + this.transformOriginY);
        }

        return p;
    }

    @Override
    public Point latLonToPoint(double latitude, double longitude, int tileSize, Point pt, Point cachedPoint) {
        Point point = cachedPoint != null ? cachedPoint : new Point(0, 0);
        int type = this.polyMode;
        projection: {
            if(type == 100) {
                int[] xy = this.projectPolynomial(latitude, longitude);
                point.x = xy[0];
                point.y = xy[1];
            } else if(type != 1 && type != 2 && type != 3 && type != 4) {
                // Other types place the point relative to the view centre using the scales from
                // computeBoundsFromPoints. latDelta is centre minus point, so points north of the centre
                // get smaller y.
                double cenLon = (double) this.centerLonE6 / 1000000.0D;
                double latDelta = (double) this.centerLatE6 / 1000000.0D - latitude;
                int pixelY;
                if(type == 1) {
                    int[] xy = this.projectPolynomial(latDelta,
                            longitude * cenLon < 0.0D ? (longitude < 0.0D ? longitude + 360.0D : longitude) - (cenLon < 0.0D ? cenLon + 360.0D : cenLon) : longitude - cenLon);
                    point.x = xy[0];
                    pixelY = xy[1];
                } else {
                    double lonDelta;
                    // cenLon 179 and longitude -179 with crossesAntimeridian give 181 - 179 = 2°,
                    // just east of the centre; without the flag the difference is -358°.
                    if(longitude * cenLon < 0.0D) {
                        boolean crosses = this.crossesAntimeridian;
                        lonDelta = (crosses && longitude < 0.0D ? longitude + 360.0D : longitude) - (crosses && cenLon < 0.0D ? cenLon + 360.0D : cenLon);
                    } else {
                        lonDelta = longitude - cenLon;
                    }
                    // A latitude 0.01° south of the centre with minutesPerPixel 30 gives 600 / 30
                    // = 20 pixels below the centre; adding 0.5 rounds positive values to the
                    // nearest pixel.
                    point.x = (int) (lonDelta * 1000.0D * 60.0D / this.lonPixelScale + 0.5D);
                    pixelY = (int) (latDelta * 1000.0D * 60.0D / this.minutesPerPixel + 0.5D);
                }
                point.y = this.height / 2 + pixelY;
                point.x = this.width / 2 + point.x;
            } else {
                int width = this.width;
                int height = this.height;
                double cenLat = (double) this.centerLatE6 / 1000000.0D;
                double cenLon = (double) this.centerLonE6 / 1000000.0D;
                // scale is pixelScale here, so scaleRatio is 1 and polynomial pixels are used
                // unscaled.
                double scale = this.pixelScale;
                int pixelY;
                if(type == 1) {
                    // Mode 1 takes the rounded polynomial pixel relative to tileOrigin, the chart
                    // pixel at the viewport's top-left, so tileOrigin must be current for the view
                    // centre.
                    double lon = longitude + this.lonOffset;
                    double lat = latitude + this.latOffset;
                    if(this.wrapLongitude && lon < 0.0D) {
                        lon += 360.0D;
                    }
                    double shiftedLon = lon < 0.0D ? lon + this.wrapOffset : lon - this.wrapOffset;
                    double polyPixelX = this.evaluatePolynomial(this.wpxRefs, shiftedLon, lat);
                    double polyPixelY = this.evaluatePolynomial(this.wpyRefs, shiftedLon, lat);
                    double scaleRatio = this.pixelScale / scale;
                    TileOrigin origin = this.tileOrigin;
                    double originDeltaX = (int) (polyPixelX + 0.5D) - origin.x;
                    point.x = (int) (originDeltaX / scaleRatio + 0.5D);
                    double originDeltaY = (int) (polyPixelY + 0.5D) - origin.y;
                    pixelY = (int) (originDeltaY / scaleRatio + 0.5D);
                } else {
                    double pointPixelX;
                    double pointPixelY;
                    double centerPixelX;
                    double centerPixelY;
                    // Modes 2 to 4 project both the point and the view centre, so the point is
                    // measured from the centre's chart pixel and then placed half a viewport from
                    // the top-left.
                    if(type == 2) {
                        double lon = longitude + this.lonOffset;
                        double[] pointCoords = this.latLonToMercator(latitude + this.latOffset, this.wrapLongitude && lon < 0.0D ? lon + 360.0D : lon, this.mercatorParam, this.polyParam);
                        pointPixelX = this.evaluatePolynomial(this.wpxRefs, pointCoords[0], pointCoords[1]);
                        pointPixelY = this.evaluatePolynomial(this.wpyRefs, pointCoords[0], pointCoords[1]);
                        double centerLon = this.wrapLongitude && cenLon < 0.0D ? cenLon + 360.0D : cenLon;
                        double[] centerCoords = this.latLonToMercator(cenLat + this.latOffset, this.lonOffset + centerLon, this.mercatorParam, this.polyParam);
                        centerPixelX = this.evaluatePolynomial(this.wpxRefs, centerCoords[0], centerCoords[1]);
                        centerPixelY = this.evaluatePolynomial(this.wpyRefs, centerCoords[0], centerCoords[1]);
                    } else {
                        if(type != 3 && type != 4) {
                            break projection;
                        }
                        double lon = longitude + this.lonOffset;
                        double[] pointCoords;
                        double[] centerCoords;
                        if(type == 3) {
                            pointCoords = this.latLonToTransverseMercator(latitude + this.latOffset, lon, this.mercatorParam, this.polyParam);
                            centerCoords = this.latLonToTransverseMercator(cenLat + this.latOffset, this.lonOffset + cenLon, this.mercatorParam, this.polyParam);
                        } else {
                            pointCoords = this.latLonToPolyconic(latitude + this.latOffset, this.wrapLongitude && lon < 0.0D ? lon + 360.0D : lon, this.mercatorParam, this.polyParam);
                            double centerLon = this.wrapLongitude && cenLon < 0.0D ? cenLon + 360.0D : cenLon;
                            centerCoords = this.latLonToPolyconic(cenLat + this.latOffset, this.lonOffset + centerLon, this.mercatorParam, this.polyParam);
                        }
                        pointPixelX = this.evaluatePolynomial(this.wpxRefs, pointCoords[0], pointCoords[1]);
                        pointPixelY = this.evaluatePolynomial(this.wpyRefs, pointCoords[0], pointCoords[1]);
                        centerPixelX = this.evaluatePolynomial(this.wpxRefs, centerCoords[0], centerCoords[1]);
                        centerPixelY = this.evaluatePolynomial(this.wpyRefs, centerCoords[0], centerCoords[1]);
                    }
                    // centerPixelX 1000.7 truncates to 1000 and width 600 gives originX 700, so
                    // pointPixelX 850 lands at x 150.
                    double scaleRatio = this.pixelScale / scale;
                    double originX = (int) centerPixelX - (int) ((double) width * scaleRatio / 2.0D);
                    double originY = (int) centerPixelY - (int) ((double) height * scaleRatio / 2.0D);
                    pixelY = (int) ((pointPixelY - originY) / scaleRatio + 0.5D);
                    point.x = (int) ((pointPixelX - originX) / scaleRatio + 0.5D);
                }
                point.y = pixelY;
            }
        }

        // Pan is added in unzoomed units, then zoom is applied around the viewport centre. For
        // example, zoom 2, x 100 after pan, width 256 and pt.x 0 give 200 - 256 = -56.
        int xc = point.x += this.panX;
        int yc = point.y += this.panY;
        point.set((int) ((float) xc * this.zoomFactor - ((float) this.width - (float) pt.x / this.zoomFactor) / (2.0F / this.zoomFactor)), (int) ((float) yc * this.zoomFactor - ((float) this.height - (float) pt.y / this.zoomFactor) / (2.0F / this.zoomFactor)));
        return point;
    }

    @Override
    public Point locationToPoint(GeoPoint geoPoint, int tileSize, Point point, Point out) {
        if(geoPoint == null) {
            return new Point(0, 0);
        } else {
            double lat = (double) geoPoint.latitudeE6 / 1.0E6D;
            double lon = (double) geoPoint.longitudeE6 / 1.0E6D;
            return this.latLonToPoint(lat, lon, tileSize, point, out);
        }
    }

    public int[] projectPolynomial(double latitude, double longitude) {
        // Raw chart pixels from the wpx and wpy polynomials with longitude in u and latitude in v
        // after the wrapOffset shift; adding 0.5 before the cast rounds non-negative results to
        // the nearest pixel.
        int[] pixel = {0, 0};
        double offset = this.wrapOffset;
        double shiftedLon = longitude < 0.0D ? longitude + offset : longitude - offset;
        double x = this.evaluatePolynomial(this.wpxRefs, shiftedLon, latitude);
        double y = this.evaluatePolynomial(this.wpyRefs, shiftedLon, latitude);
        pixel[0] = (int) (x + 0.5D);
        pixel[1] = (int) (y + 0.5D);
        return pixel;
    }

    // Inverse polyconic projection, iterating on the latitude
    public double[] polyconicToLatLon(double x, double y, double refLat, double refLon) {
        double[] result = new double[2];
        // Returns latitude in [0] and longitude in [1], in degrees. When y is within epsilon of
        // refLat in radians times the scale constant, longitude is read linearly from x and
        // latitude is refLat; 111274.96... equals that constant times π/180, so x divided by it
        // gives degrees.
        if(!(Math.abs(y - refLat * 0.017453292519943295D * 6.375585745200001E06D) <= this.epsilon)) {
            double northing = y / 6.375585745200001E06D;
            double easting = x / 6.375585745200001E06D;
            double sumSquares = northing * northing + easting * easting;
            int iterations = this.maxIterations;
            double phi = northing;
            double step;
            // Newton steps on phi, starting at the scaled y; the loop ends once a step is no
            // larger than iterationEpsilon, and if all maxIterations steps run without that,
            // iterations reaches 0 and the method returns 0, 0.
            do {
                double tan = Math.tan(phi);
                step = ((phi * tan + 1.0D) * northing - phi - (phi * phi + sumSquares) * 0.5D * tan) / ((phi - northing) / tan - 1.0D);
                phi -= step;
            } while(Math.abs(step) > this.iterationEpsilon && --iterations > 0);
            if(iterations == 0) {
                result[1] = 0.0D;
                result[0] = 0.0D;
                return result;
            }
            // Longitude follows from phi and the scaled x, in degrees plus refLon; latitude is phi
            // in degrees with no refLat added.
            result[1] = Math.asin(Math.tan(phi) * easting) / Math.sin(phi);
            result[1] /= 0.017453292519943295D;
            result[1] += refLon;
            result[0] = phi / 0.017453292519943295D;
            return result;
        }
        result[1] = x / 111274.96299695627D + refLon;
        result[0] = refLat;
        return result;
    }

    // Inverse ellipsoidal Mercator projection
    public double[] mercatorToLatLon(double x, double y, double refLat, double refLon) {
        double[] result = new double[2];
        double eccentricity = Math.sqrt(0.0066943799901413165D);
        // Longitude is the linear inverse of the easting from latLonToMercator, plus refLon.
        result[1] = x / 111274.96299695627D + refLon;
        double refLatRad = refLat * 0.017453292519943295D;
        double sin = Math.sin(refLatRad);
        double tan = Math.tan(refLatRad / 2.0D + 0.7853981633974483D);
        double eSin = sin * eccentricity;
        // chi is π/2 - 2·atan(exp(ψ)), where ψ is the reference isometric term from
        // latLonToMercator plus y over the scale constant; chi is thus minus the conformal
        // latitude, so the series in sin 2chi, sin 4chi and sin 8chi is summed and negated before
        // conversion to degrees.
        double chi = 1.5707963267948966D - Math.atan(Math.exp((Math.log(Math.pow((1.0D - eSin) / (eSin + 1.0D), eccentricity / 2.0D)
                * tan) * 6.375585745200001E06D + y) / 6.375585745200001E06D)) * 2.0D;
        double term2 = Math.sin(2.0D * chi) * 0.003356551468879662D;
        double term4 = Math.sin(4.0D * chi) * 6.571872710795237E-06D + term2;
        result[0] = -(Math.sin(8.0D * chi) * 1.7698928171467376E-08D + term4 + chi) / 0.017453292519943295D;
        return result;
    }

    // Inverse transverse Mercator projection
    public double[] transverseMercatorToLatLon(double x, double y, double refLat, double refLon) {
        // Returns {latitude, longitude} in degrees with refLon added. x is the easting
        // and y the northing.
        double[] result = new double[2];
        // e1 comes from the constant under the square roots; mu scales y, and footLat refines it
        // with sin 2mu, sin 4mu and sin 6mu terms in powers of e1.
        double e1 = (1.0D - Math.sqrt(0.9933056200098587D)) / (Math.sqrt(0.9933056200098587D) + 1.0D);
        double mu = y / 1.0D / 6.367449145960817E06D;
        double phi1 = Math.sin(mu * 2.0D) * (e1 * 3.0D / 2.0D - 27.0D * e1 * e1 * e1 / 32.0D) + mu;
        double phi2 = Math.sin(mu * 4.0D) * (21.0D * e1 * e1 / 16.0D - 55.0D * e1 * e1 * e1 * e1 / 32.0D) + phi1;
        double footLat = Math.sin(mu * 6.0D) * (151.0D * e1 * e1 * e1 / 96.0D) + phi2;
        double eSin = Math.sin(footLat) * 0.0066943799901413165D;
        double nu = 6.378137E06D / Math.sqrt(1.0D - Math.sin(footLat) * eSin);
        double tan = Math.tan(footLat);
        double tSquared = Math.tan(footLat) * tan;
        double eCos = Math.cos(footLat) * 0.006739496742276434D;
        double etaSquared = Math.cos(footLat) * eCos;
        double eSin2 = Math.sin(footLat) * 0.0066943799901413165D;
        double rho = 6.3354393272928195E06D / Math.pow(1.0D - Math.sin(footLat) * eSin2, 1.5D);
        // d is x over nu; latitude and longitude are series in d using tan and cos of footLat,
        // both converted to degrees, and only longitude has refLon added.
        double d = x / (nu * 1.0D);
        double factor = Math.tan(footLat) * nu / rho;
        double etaSquared3 = 3.0D * etaSquared * etaSquared;
        result[0] = footLat - ((45.0D * tSquared * tSquared + (298.0D * etaSquared + (90.0D * tSquared + 61.0D)) - 1.6983531790536615D - etaSquared3) * d * d
                * d * d * d * d / 720.0D + (d * d / 2.0D - (10.0D * etaSquared + (tSquared * 3.0D + 5.0D) - 4.0D * etaSquared * etaSquared
                - 0.060655470680487905D) * d * d * d * d / 24.0D)) * factor;
        result[0] = result[0] * 57.29577951308232D;
        result[1] = ((24.0D * tSquared * tSquared + (28.0D * tSquared + (5.0D - etaSquared * 2.0D) - etaSquared3 + 0.05391597393821147D)) * d * d * d
                * d * d / 120.0D + (d - (tSquared * 2.0D + 1.0D + etaSquared) * d * d * d / 6.0D)) / Math.cos(footLat);
        result[1] = result[1] * 57.29577951308232D + refLon;
        return result;
    }

    public Point projectToPoint(double latitude, double longitude, Point reuse) {
        // Raw chart pixels for modes 1 to 4 with offsets and wrapping applied but no centre, pan
        // or zoom; results are truncated, not rounded. Any other mode returns the point unchanged,
        // or a new 0, 0 point when reuse is null.
        Point result = reuse != null ? reuse : new Point();
        int type = this.polyMode;
        double pixelY;
        if(type == 1) {
            double lon = longitude + this.lonOffset;
            double lat = latitude + this.latOffset;
            if(this.wrapLongitude && lon < 0.0D) {
                lon += 360.0D;
            }
            double shiftedLon = lon < 0.0D ? lon + this.wrapOffset : lon - this.wrapOffset;
            result.x = (int) this.evaluatePolynomial(this.wpxRefs, shiftedLon, lat);
            pixelY = this.evaluatePolynomial(this.wpyRefs, shiftedLon, lat);
        } else if(type == 2) {
            double lon = longitude + this.lonOffset;
            double[] coords = this.latLonToMercator(latitude + this.latOffset, this.wrapLongitude && lon < 0.0D ? lon + 360.0D : lon, this.mercatorParam, this.polyParam);
            result.x = (int) this.evaluatePolynomial(this.wpxRefs, coords[0], coords[1]);
            pixelY = this.evaluatePolynomial(this.wpyRefs, coords[0], coords[1]);
        } else if(type == 3) {
            double lon = longitude + this.lonOffset;
            double[] coords = this.latLonToTransverseMercator(latitude + this.latOffset, lon, this.mercatorParam, this.polyParam);
            result.x = (int) this.evaluatePolynomial(this.wpxRefs, coords[0], coords[1]);
            pixelY = this.evaluatePolynomial(this.wpyRefs, coords[0], coords[1]);
        } else {
            if(type != 4) {
                return result;
            }
            double lon = longitude + this.lonOffset;
            double[] coords = this.latLonToPolyconic(latitude + this.latOffset, this.wrapLongitude && lon < 0.0D ? lon + 360.0D : lon, this.mercatorParam, this.polyParam);
            result.x = (int) this.evaluatePolynomial(this.wpxRefs, coords[0], coords[1]);
            pixelY = this.evaluatePolynomial(this.wpyRefs, coords[0], coords[1]);
        }
        result.y = (int) pixelY;
        return result;
    }

    // Evaluates the 12-term calibration polynomial at (u, v)
    public double evaluatePolynomial(double[] coefficients, double u, double v) {
        // Terms in order: 1, u, v, u², uv, v², u³, u²v, uv², v³, v⁴, v⁵. With 10 and 2 in the
        // first two slots and zeros elsewhere, u 3 gives 10 + 2 × 3 = 16.
        double value = coefficients[0];
        value = coefficients[1] * u + value;
        value = coefficients[2] * v + value;
        value = coefficients[3] * u * u + value;
        value = coefficients[4] * u * v + value;
        value = coefficients[5] * v * v + value;
        value = coefficients[6] * u * u * u + value;
        value = coefficients[7] * u * u * v + value;
        value = coefficients[8] * u * v * v + value;
        value = coefficients[9] * v * v * v + value;
        value = coefficients[10] * v * v * v * v + value;
        return coefficients[11] * v * v * v * v * v + value;
    }

    // Spherical polyconic projection
    public double[] latLonToPolyconic(double latitude, double longitude, double refLat, double refLon) {
        // Returns northing from refLat in [0] and easting in [1], both times the scale constant.
        // Within epsilon of refLat the parallel is straight: easting is the longitude difference
        // in radians times the constant and northing is 0. Otherwise angle = Δλ·sin φ, easting =
        // cot φ·sin(angle) and northing = cot φ·(1 - cos(angle)) + φ - φ₀.
        double[] result = new double[2];
        double latOffset = Math.abs((latitude - refLat) * 0.017453292519943295D);
        double tolerance = this.epsilon;
        double lonDelta = (longitude - refLon) * 0.017453292519943295D;
        if(latOffset <= tolerance) {
            result[1] = lonDelta * 6.375585745200001E06D;
            result[0] = 0.0D;
        } else {
            double latRad = latitude * 0.017453292519943295D;
            double angle = Math.sin(latRad) * lonDelta;
            double cot = 1.0D / Math.tan(latRad);
            result[1] = Math.sin(angle) * cot;
            result[0] = (1.0D - Math.cos(angle)) * cot + (latRad - 0.017453292519943295D * refLat);
            result[1] *= 6.375585745200001E06D;
            result[0] *= 6.375585745200001E06D;
        }
        return result;
    }

    public Point latLonToFixed(int latE6, int lonE6, Point reuse) {
        // Chart pixels for degrees times 1e6: modes 2 to 4 use projectToPoint, mode 1 the rounded
        // polynomial, and other modes either Mercator fractions of bounds while tilt is below
        // 0.005 or the truncated affine fit.
        Point result = reuse != null ? reuse : new Point(0, 0);
        int type = this.polyMode;
        int pixelY;
        if(type == 1) {
            double latDegree = (double) latE6 / 1000000.0D;
            double lonDegree = (double) lonE6 / 1000000.0D;
            // Unless the crossing flag catches a negative longitude, the two steps fold it into
            // the range above -180 up to 180: 200 becomes -160, -10 goes to 350 and back to -10,
            // 180 stays and -180 becomes 180.
            if(this.crossesAntimeridian && lonDegree < 0.0D) {
                lonDegree += 360.0D;
            } else {
                if(lonDegree < 180.0D) {
                    lonDegree += 360.0D;
                }

                if(lonDegree > 180.0D) {
                    lonDegree -= 360.0D;
                }
            }
            int[] pixel = this.projectPolynomial(latDegree, lonDegree);
            result.x = pixel[0];
            pixelY = pixel[1];
        } else {
            if(type == 2 || type == 3 || type == 4) {
                return this.projectToPoint((double) latE6 / 1000000.0D, (double) lonE6 / 1000000.0D, result);
            }
            if(this.tilt < 0.005F) {
                // coord[0] is scaled by imageHeight into y and coord[1] by imageWidth into x, both
                // truncated.
                float[] coord = this.bounds.toMercatorFraction(latE6, lonE6, null);
                result.y = (int) (coord[0] * (float) this.imageHeight);
                result.x = (int) (coord[1] * (float) this.imageWidth);
                return result;
            }
            double latDegree = (double) latE6 / 1000000.0D;
            double lonDegree = (double) lonE6 / 1000000.0D;
            if(this.crossesAntimeridian && lonDegree < 0.0D) {
                lonDegree += 360.0D;
            } else {
                if(lonDegree < 180.0D) {
                    lonDegree += 360.0D;
                }

                if(lonDegree > 180.0D) {
                    lonDegree -= 360.0D;
                }
            }
            result.x = (int) (this.affineXA * latDegree + this.affineYA * lonDegree + this.transformOriginX);
            pixelY = (int) (this.transformScaleY * latDegree + this.transformScaleX * lonDegree + this.transformOriginY);
        }
        result.y = pixelY;
        return result;
    }

    // Ellipsoidal Mercator projection relative to the reference point
    public double[] latLonToMercator(double latitude, double longitude, double refLat, double refLon) {
        double[] result = new double[2];
        double eccentricity = Math.sqrt(0.0066943799901413165D);
        // Easting is the longitude difference in radians times the scale constant.
        result[0] = (longitude - refLon) * 0.017453292519943295D * 6.375585745200001E06D;
        double latRad = latitude * 0.017453292519943295D;
        double sin = Math.sin(latRad);
        Math.log((sin + 1.0D) / (1.0D - sin));
        double refLatRad = 0.017453292519943295D * refLat;
        double refSin = Math.sin(refLatRad);
        Math.log((refSin + 1.0D) / (1.0D - refSin));
        double refTan = Math.tan(refLatRad / 2.0D + 0.7853981633974483D);
        double refESin = refSin * eccentricity;
        double halfEccentricity = eccentricity / 2.0D;
        // Northing is the scaled isometric latitude, ln(tan(π/4 + φ/2)·((1 - e·sin φ)/(1 + e·sin
        // φ))^(e/2)), of the point minus that of refLat, so refLat maps to 0; mercatorToLatLon
        // adds the reference term back.
        double refNorthing = Math.log(Math.pow((1.0D - refESin) / (refESin + 1.0D), halfEccentricity) * refTan) * 6.375585745200001E06D;
        double tan = Math.tan(latRad / 2.0D + 0.7853981633974483D);
        double eSin = eccentricity * sin;
        result[1] = Math.log(Math.pow((1.0D - eSin) / (eSin + 1.0D), halfEccentricity) * tan) * 6.375585745200001E06D - refNorthing;
        return result;
    }

    // Transverse Mercator projection relative to the reference meridian
    public double[] latLonToTransverseMercator(double latitude, double longitude, double refLat, double refLon) {
        double[] result = new double[2];
        double latRad = latitude * 0.017453292519943295D;
        double eSin = Math.sin(latRad) * 0.0066943799901413165D;
        double nu = 6.378137E06D / Math.sqrt(1.0D - Math.sin(latRad) * eSin);
        double tan = Math.tan(latRad);
        double tSquared = Math.tan(latRad) * tan;
        double eCos = Math.cos(latRad) * 0.006739496742276434D;
        double etaSquared = Math.cos(latRad) * eCos;
        // lonTerm is the longitude difference from refLon in radians times cos(lat); easting is
        // its odd series times nu, and northing is meridianArc, which is 0 at the equator, plus
        // the even series times tan(lat)·nu.
        double lonTerm = (0.017453292519943295D * longitude - refLon * 0.017453292519943295D) * Math.cos(latRad);
        double meridianPart = 0.9983242984527954D * latRad - Math.sin(latRad * 2.0D) * 0.002514607060518705D;
        double meridianArc = (Math.sin(latRad * 4.0D) * 2.6390465943376213E-06D + meridianPart - Math.sin(latRad * 6.0D) * 3.4180460865957878E-09D)
                * 6.378137E06D;
        double tFourth = tSquared * tSquared;
        result[0] = ((72.0D * etaSquared + (5.0D - 18.0D * tSquared + tFourth) - 0.39089081105203316D) * lonTerm * lonTerm * lonTerm * lonTerm * lonTerm / 120.0D
                + ((1.0D - tSquared + etaSquared) * lonTerm * lonTerm * lonTerm / 6.0D + lonTerm)) * (nu * 1.0D);
        result[1] = (((etaSquared * 600.0D + (61.0D - tSquared * 58.0D + tFourth) - 2.224033924951223D) * lonTerm * lonTerm * lonTerm * lonTerm * lonTerm * lonTerm
                / 720.0D
                + ((4.0D * etaSquared * etaSquared + (9.0D * etaSquared + (5.0D - tSquared))) * lonTerm * lonTerm * lonTerm * lonTerm / 24.0D + lonTerm * lonTerm / 2.0D))
                * (Math.tan(latRad) * nu) + meridianArc) * 1.0D;
        return result;
    }

    public PointF pixelToLatLon(MapPosition position, int x, int y, PointF reuse) {
        // Inverse of the polynomial modes, returning latitude in x and longitude in y, with
        // longitude brought into -180..180 by a single 360° step. Mode 1 ignores the position's
        // centre and adds tileOrigin; modes 2 to 4 project the position's centre and measure x and
        // y from the middle of its column by row size. Other modes give 0, 0.
        PointF result = reuse != null ? reuse : new PointF();
        int type = this.polyMode;
        double latitude = 0.0D;
        double longitude;
        if(type == 1) {
            double scaleRatio = this.pixelScale / position.scale;
            TileOrigin origin = this.tileOrigin;
            // With pixelScale 1 and position.scale 2, x 100 and origin.x 500 give pixel 550.
            int pixelX = (int) ((double) x * scaleRatio) + origin.x;
            int pixelY = (int) ((double) y * scaleRatio) + origin.y;
            double u = pixelX;
            double v = pixelY;
            double lonValue = this.evaluatePolynomial(this.pwxRefs, u, v);
            // The pwx result gets the same sign-based wrapOffset shift as the forward polynomial
            // input, then lonOffset is removed.
            result.y = (float) ((lonValue < 0.0D ? lonValue + this.wrapOffset : lonValue - this.wrapOffset) - this.lonOffset);
            latitude = result.x = (float) (this.evaluatePolynomial(this.pwyRefs, u, v) - this.latOffset);
            longitude = result.y;
        } else if(type == 2) {
            double scaleRatio = this.pixelScale / position.scale;
            double[] coords = this.latLonToMercator(position.latitude + this.latOffset, position.longitude + this.lonOffset, this.mercatorParam, this.polyParam);
            double centerPixelX = this.evaluatePolynomial(this.wpxRefs, coords[0], coords[1]);
            double centerPixelY = this.evaluatePolynomial(this.wpyRefs, coords[0], coords[1]);
            // dx and dy use integer halves of column and row, so a column of 601 centres on 300.
            double dx = x - position.column / 2;
            double dy = y - position.row / 2;
            double px = dx * scaleRatio + centerPixelX;
            double py = dy * scaleRatio + centerPixelY;
            double[] pointInverse = this.mercatorToLatLon(this.evaluatePolynomial(this.pwxRefs, px, py), this.evaluatePolynomial(this.pwyRefs, px, py), this.mercatorParam, this.polyParam);
            longitude = pointInverse[1] - this.lonOffset;
            latitude = pointInverse[0] - this.latOffset;
        } else if(type == 3) {
            double scaleRatio = this.pixelScale / position.scale;
            double[] coords = this.latLonToTransverseMercator(position.latitude + this.latOffset, position.longitude + this.lonOffset, this.mercatorParam, this.polyParam);
            double centerPixelX = this.evaluatePolynomial(this.wpxRefs, coords[0], coords[1]);
            double centerPixelY = this.evaluatePolynomial(this.wpyRefs, coords[0], coords[1]);
            double dx = x - position.column / 2;
            double dy = y - position.row / 2;
            double px = dx * scaleRatio + centerPixelX;
            double py = dy * scaleRatio + centerPixelY;
            double[] pointInverse = this.transverseMercatorToLatLon(this.evaluatePolynomial(this.pwxRefs, px, py), this.evaluatePolynomial(this.pwyRefs, px, py), this.mercatorParam, this.polyParam);
            longitude = pointInverse[1] - this.lonOffset;
            latitude = pointInverse[0] - this.latOffset;
        } else if(type != 4) {
            longitude = 0.0D;
        } else {
            double scaleRatio = this.pixelScale / position.scale;
            double[] coords = this.latLonToPolyconic(position.latitude + this.latOffset, position.longitude + this.lonOffset, this.mercatorParam, this.polyParam);
            double centerPixelX = this.evaluatePolynomial(this.wpxRefs, coords[0], coords[1]);
            double centerPixelY = this.evaluatePolynomial(this.wpyRefs, coords[0], coords[1]);
            double dx = x - position.column / 2;
            double dy = y - position.row / 2;
            double px = dx * scaleRatio + centerPixelX;
            double py = dy * scaleRatio + centerPixelY;
            double[] pointInverse = this.polyconicToLatLon(this.evaluatePolynomial(this.pwxRefs, px, py), this.evaluatePolynomial(this.pwyRefs, px, py), this.mercatorParam, this.polyParam);
            longitude = pointInverse[1] - this.lonOffset;
            latitude = pointInverse[0] - this.latOffset;
        }

        result.x = (float) latitude;
        if(longitude < -180.0D) {
            longitude += 360.0D;
        } else if(longitude > 180.0D) {
            longitude -= 360.0D;
        }

        result.y = (float) longitude;
        return result;
    }

    @Override
    public GeoBounds tileBounds(int[] tIndex, int zoom) {
        return null;
    }

    @Override
    public int getHeight() {
        return this.imageHeight;
    }

    @Override
    public int[] tileIndices(int latE6, int lonE6, int zoom, int[] tmp) {
        return null;
    }

    @Override
    public float getMetersPerPixel() {
        return this.nauticalScale;
    }

    @Override
    public float getScale() {
        return this.zoomFactor;
    }

    @Override
    public float getStretch() {
        return this.viewScale;
    }

    @Override
    public float getTilt() {
        return this.heading;
    }

    @Override
    public int getWidth() {
        return this.imageWidth;
    }

    @Override
    public int getZoomLevel() {
        return this.zoomLevel;
    }

    @Override
    public void setHeight(int height) {
        this.imageHeight = height;
    }

    @Override
    public void setPanOffset(int x, int y) {
        this.panX = (int) ((float) x / this.zoomFactor);
        this.panY = (int) ((float) y / this.zoomFactor);
    }

    @Override
    public void setScale(float scale) {
        this.zoomFactor = scale;
        needsRedraw = true;
    }

    @Override
    public void scaleBy(float scale) {
        this.zoomFactor *= scale;
        this.viewScale = scale;
        needsRedraw = true;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        float zoom = this.zoomFactor;
        MapPosition state = this.scratchState;
        if(zoom == 1.0F) {
            state.column = width;
            state.row = height;
        } else {
            state.column = (int) ((float) width * zoom);
            state.row = (int) ((float) height * zoom);
        }

        this.scratchState.scale = this.pixelScale * (double) zoom;
        this.updateTileOrigin(this.scratchState, this.tileOrigin);
    }

    @Override
    public void setWidth(int width) {
        this.imageWidth = width;
    }

    @Override
    public void setMercator(boolean mercator) {
    }

    public void updateTileOrigin(MapPosition mapPosition, TileOrigin tileOrigin) {
        // drift is pixelScale / scale rounded to five decimals, so 1 / 3 gives 0.33333. The origin
        // is the projected centre minus half the viewport in base pixels: centre x 1000, column
        // 600 and drift 0.5 give 850.
        double drift = (double) Math.round(this.pixelScale * 100000.0D / mapPosition.scale) / 100000.0D;
        // The centre comes from projectToPoint, so only modes 1 to 4 give a projected centre; any
        // other mode uses 0, 0.
        Point center = this.projectToPoint(mapPosition.latitude, mapPosition.longitude, null);
        tileOrigin.x = (int) Math.round((double) center.x - (double) mapPosition.column * drift / 2.0D);
        tileOrigin.y = (int) Math.round((double) center.y - (double) mapPosition.row * drift / 2.0D);
        Math.round((double) mapPosition.column * drift);
        Math.round((double) mapPosition.row * drift);
    }

    public void applyShift(MapPosition mapPosition) {
        double latShift;
        // Mode 100 clears both offsets. Mode -1 sets them from the shift seconds, at 3600 seconds
        // per degree with the sign inverted. Any other mode adds the shift to the current offsets
        // on every call. For example, deltaWgsLon 36 gives lonOffset -0.01°. The tile origin is
        // recomputed because every polynomial projection adds these offsets.
        if (this.datumValue == 100) {
            latShift = 0.0D;
            this.lonOffset = 0.0D;
        } else if (this.datumValue == -1) {
            this.lonOffset = (double) -this.deltaWgsLon / 3600.0D;
            latShift = (double) -this.deltaWgsLat / 3600.0D;
        } else {
            this.lonOffset = this.lonOffset - (double) this.deltaWgsLon / 3600.0D;
            latShift = this.latOffset - (double) this.deltaWgsLat / 3600.0D;
        }
        this.latOffset = latShift;
        this.updateTileOrigin(mapPosition, this.tileOrigin);
    }

    // The projections under the names that the chart loader calibrates with.

    public double[] projectMercatorPoint(double latitude, double longitude, double refLat, double refLon) {
        return latLonToMercator(latitude, longitude, refLat, refLon);
    }

    public double[] projectTransverseMercator(double latitude, double longitude, double refLat, double refLon) {
        return latLonToTransverseMercator(latitude, longitude, refLat, refLon);
    }

    /**
     * projectPolar and inversePolar forward to the polyconic pair.
     */
    public double[] projectPolar(double latitude, double longitude, double refLat, double refLon) {
        return latLonToPolyconic(latitude, longitude, refLat, refLon);
    }

    public double[] inverseMercator(double x, double y, double refLat, double refLon) {
        return mercatorToLatLon(x, y, refLat, refLon);
    }

    public double[] inverseTransverseMercator(double x, double y, double refLat, double refLon) {
        return transverseMercatorToLatLon(x, y, refLat, refLon);
    }

    public double[] inversePolar(double x, double y, double refLat, double refLon) {
        return polyconicToLatLon(x, y, refLat, refLon);
    }

    /**
     * Same rounded raw polynomial pixels as projectPolynomial.
     */
    public int[] projectLatLon(double latitude, double longitude) {
        return projectPolynomial(latitude, longitude);
    }

    /**
     * Identical to applyShift, including its dependence on datumValue.
     */
    public void applyPosition(MapPosition mapPosition) {
        applyShift(mapPosition);
    }

    /**
     * Same as pixelToLatLon, so mode 1 uses tileOrigin rather than the position's centre.
     */
    public PointF screenToPosition(MapPosition position, int x, int y, PointF reuse) {
        return pixelToLatLon(position, x, y, reuse);
    }
}
