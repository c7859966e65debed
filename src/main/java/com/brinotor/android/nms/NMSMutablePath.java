package com.brinotor.android.nms;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * A mutable path that can be changed.
 */
@SuppressWarnings("JavadocReference")
public final class NMSMutablePath extends NMSPath {

    /**
     * Adds a coordinate to the end of the path.
     *
     * @param coordinate A new coordinate to add to the path for changing the shape.
     */
    public void addCoordinate(NMSLocationCoordinate2D coordinate) {
        // Appends without checks, so null and duplicate coordinates are accepted.
        mCoordinates.add(coordinate);
    }

    /**
     * Inserts a coordinate into the path at the given position.
     *
     * @param coordinate The coordinate to insert.
     * @param index      The index at which to insert the coordinate
     */
    public void insertCoordinate(NMSLocationCoordinate2D coordinate, Integer index) {
        // Valid indexes run from 0 to count() inclusive; anything else throws
        // IndexOutOfBoundsException. A null index throws NullPointerException on unboxing.
        mCoordinates.add(index, coordinate);
    }

    /**
     * Removes all the coordinates from this path.
     */
    public void removeAllCoordinates() {
        // Paths made by initWithPath share this list, so they are cleared too.
        mCoordinates.clear();
    }

    /**
     * Removes the coordinate at the specified position.
     * Does nothing if the index is null or out of range.
     *
     * @param index The position of the coordinate to remove.
     */
    public void removeCoordinateAtIndex(Integer index) {
        if (index != null && index >= 0 && index < mCoordinates.size()) {
            // intValue() selects List.remove(int), which removes by position. Passing the Integer
            // would call remove(Object) and search for an equal element instead.
            mCoordinates.remove(index.intValue());
        }
    }

    /**
     * Removes the last coordinate, if any.
     */
    public void removeLastCoordinate() {
        if (mCoordinates.size() > 0) {
            mCoordinates.remove(mCoordinates.size() - 1);
        }
    }

    /**
     * Replaces the coordinate at the specified position.
     *
     * @param coordinate The coordinate to be set.
     * @param index      The position of the coordinate to replace.
     */
    public void replaceCoordinateAtIndex(NMSLocationCoordinate2D coordinate, Integer index) {
        // Unlike removeCoordinateAtIndex, this throws for a null or out-of-range index.
        mCoordinates.set(index, coordinate);
    }

}
