package app.map;

public final class NullSafeStrings {
    /**
     * toString is called only for a non-null value, and its result is discarded.
     */
    public static void toStringIfPresent(Object value) {
        if (value != null) {
            value.toString();
        }
    }
}
