package app.s57;

/**
 * Values kept in the enum maps of the S-57 tables.
 */
public final class DatabaseHelper {

    /** Degrees and minutes of one coordinate. */
    public static final class IntPair {
        public final int degrees;
        public final int minutes;

        public IntPair(int degrees, int minutes) {
            this.degrees = degrees;
            this.minutes = minutes;
        }
    }
}
