package app.util;

/** Small checks of values. */
public class Checks {
    /** Whether the value is there. */
    public static boolean notNull(Object value) {
        return value != null;
    }
}
