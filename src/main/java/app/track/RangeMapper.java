/*
 * Computes (v - min) / divisor + offset; mapRange(7, 3, 2, 1) gives 3.
 */
package app.track;

public final class RangeMapper {

    public static double mapRange(double v, double min, double divisor, double offset) {
        return ((v - (min)) / divisor) + offset;
    }
}
