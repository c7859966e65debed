/*
 * Small trigonometry helper used by the dock code.
 */
package app.dock;

public final class GeoMath {

    /**
     * The second argument is ignored; the result is the third argument times the sine of the
     * first, e.g. (PI/2, x, 3) gives 3.0.
     */
    public static double sinScaled(double radians, double unused, double multiplier) {
        return multiplier * Math.sin(radians);
    }
}
