package app.map2;

/**
 * value - factor * base^exponent, e.g. a tile column relative to the centre of a world of
 * 2^zoom tiles: offsetByPower(2, zoom, 0.5, column).
 */
public class MathUtils {

    public static double subtractPowerTerm(double base, double exponent, double factor, double value) {
        return value - factor * Math.pow(base, exponent);
    }

    public static double offsetByPower(double base, double exponent, double factor, double value) {
        return subtractPowerTerm(base, exponent, factor, value);
    }

    public static double offsetByHalfPower(double base, double exponent, double factor, double value) {
        return subtractPowerTerm(base, exponent, factor, value);
    }

    public static double scaleValue(double base, double exponent, double factor, double value) {
        return subtractPowerTerm(base, exponent, factor, value);
    }

    public static double normalizeTile(double base, double exponent, double factor, double value) {
        return subtractPowerTerm(base, exponent, factor, value);
    }
}
