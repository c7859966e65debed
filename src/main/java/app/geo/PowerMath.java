package app.geo;

/** <pre>
 *  This class performs simple power computations on incoming values.
 * </pre>
 */
public final class PowerMath {

    /** Compute a scaled and shifted power: base^exponent * factor + offset.
     *  @param base the base value
     *  @param exponent the exponent applied to the base
     *  @param factor the factor applied to the power
     *  @param offset the value added to the result
     */
    public static double computePower(double base, double exponent, double factor, double offset) {
        // Math.pow rules apply, so a negative base with a non-integer exponent gives NaN. For
        // example, 2^3 * 1.5 + 1 = 13.
        return Math.pow(base, exponent) * factor + offset;
    }

}
