/*
 * Wraps a Track with a mode flag and exposes the track's point count, index and id, giving 0 for
 * each when no track is set.
 */
package app.track;

public class TrackSegmentRef {

    public final static int typeTrack = 0;
    public final static int typeWaypoint = 1;

    public Track target;
    public final int mode;

    /**
     * Whatever the mode, the given track ends up stored as target.
     */
    public TrackSegmentRef(final Track target, int mode) {
        this.mode=mode;
        switch(mode) {
            case typeWaypoint:
                this.target=null;
            default:
                this.target=null;
                this.target=target;
                return;
        }
    }

    /**
     * Each getter reads target the same way for every mode value.
     */
    public int getCount() {
        switch(mode) {
            case typeTrack:
            default:
                return target!=null?target.pointCount:0;
        }
    }

    public int getIndex() {
        switch(mode) {
            case typeTrack:
            default:
                return target!=null?target.index:0;
        }
    }

    public long getId() {
        switch(mode) {
            case typeTrack:
            default:
                return target!=null?target.id:0;
        }
    }

}
