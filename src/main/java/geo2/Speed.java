/*
 * A Measurement tagged "KTS"; copy and clone both return a new Speed with the same value.
 */
package geo2;

public class Speed extends Measurement {

    @Override
    public Measurement copy() {
        return new Speed(value);
    }

    @Override
    public Object clone() {
        return new Speed(value);
    }

    public Speed(double d) {
        super(d, "KTS");
    }
}
