package com.brinotor.android.nms;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * Bounding rectangle used for map extents.
 *
 */
public final class NMSCoordinateBounds {

    /* Private Data Members */

    private NMSLocationCoordinate2D northEast;        /** Northeast anchor of map view. */
    private NMSLocationCoordinate2D southWest;        /** Southwest anchor of map view. */
    private boolean valid;    /** Bounds valid flag. */

    /**
     * Widens the box to take in pt. Latitude simply takes max and min. Longitude wraps at ±180,
     * and the box grows on whichever side reaches pt the shorter way round.
     */
    private void addCoordinate(NMSLocationCoordinate2D pt) {
        double maxLatitude  = Math.max(northEast.getLatitude(),  pt.getLatitude());
        double minLatitude  = Math.min(southWest.getLatitude(),  pt.getLatitude());
        double minLongitude = southWest.getLongitude();
        double maxLongitude = northEast.getLongitude();

        // Equal edges mean the bounds hold a single point. The span is then the min and max; if
        // that exceeds 180 the edges swap so the box crosses the antimeridian, e.g. 170 and -170
        // give west 170, east -170, a 20 degree box.
        if (minLongitude == maxLongitude) {     // zero-width longitude span
            maxLongitude = Math.max(northEast.getLongitude(), pt.getLongitude());
            minLongitude = Math.min(southWest.getLongitude(), pt.getLongitude());
            if ((maxLongitude - minLongitude) > 180) {
                minLongitude = Math.max(northEast.getLongitude(), pt.getLongitude());
                maxLongitude = Math.min(southWest.getLongitude(), pt.getLongitude());
            }
        }
        else if (!isContainedByLongitude(pt)) {
            // This measures from the east edge, wrapped to at most 180.
            double distanceFromEast = Math.abs((northEast).getLongitude() - pt.getLongitude());
            if (distanceFromEast > 180) {
                distanceFromEast = 360 - distanceFromEast;
            }
            // This measures from the west edge, wrapped to at most 180.
            double distanceFromWest = Math.abs(southWest.getLongitude() - pt.getLongitude());
            if (distanceFromWest > 180) {
                distanceFromWest = 360 - distanceFromWest;
            }
            // The nearer edge moves, e.g. west 10, east 20, pt 5: 15 > 5, so west becomes 5; pt 25
            // instead moves east to 25.
            if (distanceFromEast > distanceFromWest) {
                minLongitude -= distanceFromWest;
                // Wraps past -180, e.g. -185 becomes 175.
                if (Math.abs(minLongitude) > 180)
                    minLongitude = 360 - Math.abs(minLongitude);
            }
            else {
                maxLongitude += distanceFromEast;
                // Wraps past 180, e.g. 185 becomes -175.
                if (Math.abs(maxLongitude) > 180)
                    maxLongitude = Math.abs(maxLongitude) - 360;
            }
        }
        northEast = new NMSLocationCoordinate2D(maxLatitude, maxLongitude);
        southWest = new NMSLocationCoordinate2D(minLatitude, minLongitude);
    }

    /**
     * Sets valid when both corners are valid coordinates, so includingCoordinate keeps these
     * corners and widens them by its point.
     */
    public static NMSCoordinateBounds initWithCoordinate(NMSLocationCoordinate2D northEast, NMSLocationCoordinate2D southWest) {
        final NMSCoordinateBounds obj = new NMSCoordinateBounds();
        obj.northEast = northEast;
        obj.southWest = southWest;
        obj.valid = NMSLocationCoordinate2D.isValid(northEast) && NMSLocationCoordinate2D.isValid(southWest);
        return obj;
    }

    /* Private Methods */

    private boolean isContainedByLatitude(NMSLocationCoordinate2D pt) {
        if (pt.getLatitude() > northEast.getLatitude() || pt.getLatitude() < southWest.getLatitude()) {
            return false;
        }
        return true;
    }

    private boolean isContainedByLongitude(NMSLocationCoordinate2D pt) {
        // East below west means the box crosses the antimeridian.
        if (northEast.getLongitude() >= southWest.getLongitude()) {
            if (pt.getLongitude() >= southWest.getLongitude() && pt.getLongitude() <= northEast.getLongitude()) {
                return true;
            }
        }
        else {
            // bounds cross the antimeridian
            if (pt.getLongitude() >= southWest.getLongitude() && pt.getLongitude() <= 180 || pt.getLongitude() <= northEast.getLongitude() && pt.getLongitude() >= -180) {
                return true;
            }
        }
        return false;
    }

    /* Public Methods */

    /**
     * Check that coordinate rectangle contains supplied point.
     * @param pt Point to check.
     * @return True if point contained, else false.
     * @see NMSLocationCoordinate2D
     */
    public boolean containsCoordinate(NMSLocationCoordinate2D pt) {
        // All corners and pt must be valid coordinates; the valid flag itself is not checked.
        return ((NMSLocationCoordinate2D.isValid(northEast) && NMSLocationCoordinate2D.isValid(southWest)) && NMSLocationCoordinate2D.isValid(pt) && isContainedByLatitude(pt) && isContainedByLongitude(pt));
    }

    public NMSLocationCoordinate2D getNorthEast() {
        return northEast;
    }

    public NMSLocationCoordinate2D getSouthWest() {
        return southWest;
    }

    /**
     * Return coordinate bounds including new ones.
     * @param bnd New bounding coordinates.
     * @return Bounding coordinates containing both others.
     * @see NMSCoordinateBounds
     * @see NMSLocationCoordinate2D
     */
    public NMSCoordinateBounds includingBounds(NMSCoordinateBounds bnd) {
        // Returns a copy; this object is not changed. An invalid bnd yields an unchanged copy with
        // this object's valid flag.
        NMSCoordinateBounds newBounds = new NMSCoordinateBounds();
        newBounds.northEast = this.northEast;
        newBounds.southWest = this.southWest;
        newBounds.valid = this.valid;
        if (NMSLocationCoordinate2D.isValid(bnd.northEast) && NMSLocationCoordinate2D.isValid(bnd.southWest)) {
            if (!newBounds.valid) {
                newBounds.northEast = bnd.northEast;
                newBounds.southWest = bnd.southWest;
            }
            else {
                newBounds.addCoordinate(bnd.northEast);
                newBounds.addCoordinate(bnd.southWest);
            }
            newBounds.valid = true;
        }
        return newBounds;
    }

    /**
     * Return coordinate bounds including new point.
     * @param pt New coordinate including point.
     * @return New bounds including the point.
     * @see NMSCoordinateBounds
     * @see NMSLocationCoordinate2D
     */
    public NMSCoordinateBounds includingCoordinate(NMSLocationCoordinate2D pt) {
        NMSCoordinateBounds newBounds = new NMSCoordinateBounds();

        // When this is not valid, the result collapses to pt alone, and pt is not checked for
        // validity on that path. The result is always marked valid.
        if (isValid()) {
            newBounds.northEast = this.northEast;
            newBounds.southWest = this.southWest;
            if (NMSLocationCoordinate2D.isValid(pt)) {
                newBounds.addCoordinate(pt);
            }
        }
        else {
            newBounds.northEast = pt;
            newBounds.southWest = pt;
        }
        newBounds.valid = true;

        return newBounds;
    }

    /**
     * Changes and returns this object. An empty path leaves it unchanged.
     */
    public NMSCoordinateBounds initWithPath(NMSPath pathIn) {
        if (pathIn.count() != 0) {
            northEast = pathIn.coordinateAtIndex(0);
            southWest = pathIn.coordinateAtIndex(0);
            valid = true;
        }
        for (int i = 1; i < pathIn.count(); i++) {
            addCoordinate(pathIn.coordinateAtIndex(i));
        }
        return this;
    }

    /**
     * Check if rectangles intersects.
     * @param bnd Search bounding rectangle.
     * @return True if rectangle intersects, else False.
     * @see NMSCoordinateBounds
     */
    public boolean intersectsBounds(NMSCoordinateBounds bnd) {
        // True when the latitude ranges overlap and the longitude ranges overlap, judged by a corner
        // of either rectangle lying within the other's range. Any invalid corner gives false.
        boolean bRet = false;
        if (NMSLocationCoordinate2D.isValid(northEast) && NMSLocationCoordinate2D.isValid(southWest) && (NMSLocationCoordinate2D.isValid(bnd.northEast) && NMSLocationCoordinate2D.isValid(bnd.southWest))) {
            bRet |= this.isContainedByLatitude(bnd.northEast);
            bRet |= this.isContainedByLatitude(bnd.southWest);
            bRet |= bnd.isContainedByLatitude(this.northEast);
            if (!bRet)
                return false;
            bRet = this.isContainedByLongitude(bnd.northEast);
            bRet |= this.isContainedByLongitude(bnd.southWest);
            bRet |= bnd.isContainedByLongitude(this.northEast);
            if (!bRet)
                return false;
        }
        return bRet;
    }

    public boolean isEqualToBounds(NMSCoordinateBounds b) {
        if (this == b)
            return true;
        if (b == null)
            return false;
        // Corners are compared with exact double equality; the valid flag is ignored.
        return ((this.northEast.getLatitude() == b.northEast.getLatitude())
            && (this.northEast.getLongitude() == b.northEast.getLongitude())
            && (this.southWest.getLatitude() == b.southWest.getLatitude())
            && (this.southWest.getLongitude() == b.southWest.getLongitude()));
    }

    /**
     * Check for valid data.
     * @return True if data is valid, else false.
     */
    public boolean isValid() { return valid; }

}
