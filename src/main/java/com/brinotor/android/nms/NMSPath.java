package com.brinotor.android.nms;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of coordinates.
 */
@SuppressWarnings("JavadocReference")
public class NMSPath {

    /**
     * Public and mutable; subclasses and callers change the list in place.
     */
    public List<NMSLocationCoordinate2D> mCoordinates = new ArrayList<>();

    /**
     * Path.
     *
     * @return An NMSPath instance
     */
    public static NMSPath path() {
        // Returns an empty path; coordinates can only be added through NMSMutablePath or the
        // public list.
        return new NMSPath();
    }

    /**
     * Returns the coordinate at the specified position.
     *
     * @param index The position of the coordinate in the path.
     * @return Returns the coordinate at the specified position.
     */
    public NMSLocationCoordinate2D coordinateAtIndex(int index) {
        // Throws IndexOutOfBoundsException outside 0 to count()-1.
        return mCoordinates.get(index);
    }

    /**
     * Returns the number of points in the path.
     *
     * @return The number of points in the path.
     */
    public int count() {
        return mCoordinates.size();
    }

    /**
     * Creates a new path that shares the coordinate list of the other path.
     *
     * @param path The other NMSPath instance.
     * @return NMSPath instance
     */
    public NMSPath initWithPath(NMSPath path) {
        // Ignores this instance. The result aliases the argument's list, so a change made through
        // either path shows in both.
        NMSPath copy = new NMSPath();
        copy.mCoordinates = path.mCoordinates;
        return copy;
    }

}
