/*
 * Immutable pixel position with value equality; moving it always yields a new instance.
 */
package geo;

/** Immutable pixel position. */
public class TileDrawState {

    public final double x;
    public final double y;

    public TileDrawState(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** This position moved by dx and dy. */
    public TileDrawState offset(double dx, double dy) {
        // Leaves this object as it is, so a shared origin is never changed.
        return new TileDrawState(x + dx, y + dy);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TileDrawState)) {
            return false;
        }
        TileDrawState other = (TileDrawState) obj;
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the
        // Double.hashCode values used below.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y;
    }
}
