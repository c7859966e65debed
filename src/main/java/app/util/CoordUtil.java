package app.util;

/**
 * Unit conversions by a divisor: each takes the value as its third argument and the divisor as
 * its fourth (the first two are the value again, or the step of a grid).
 */
public class CoordUtil {

    public static double divide(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double ratio(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double scaleValue(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double scaleE6(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double toDegrees(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double convert(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double convertDistance(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double magnitudeScaled(double a, double b, double value, double divisor) {
        return value / divisor;
    }

    public static double toNauticalMiles(double a, double b, double value, double divisor) {
        return value / divisor;
    }
}
