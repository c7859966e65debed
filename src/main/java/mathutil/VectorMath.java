package mathutil;

public class VectorMath {

    /** Square root of a * b + c, e.g. the length of (x, y) as magnitude(x, x, y * y). */
    public static double magnitude(double a, double b, double c) {
        return Math.sqrt(a * b + c);
    }

    public static double sqrtProductPlus(double a, double b, double c) {
        return magnitude(a, b, c);
    }
}
