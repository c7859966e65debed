package app.map;

public final class NullSafeStrings {
    /**
     * toString of a non-null value; null for null.
     */
    public static String toStringIfPresent(Object value) {
        return value != null ? value.toString() : null;
    }
}
