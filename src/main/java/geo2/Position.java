package geo2;

/** Polar position: a length (a Speed or distance) and an Angle. */
public class Position {
    public Measurement length;
    public Measurement angle;

    public boolean isValid() {
        return length.valid && angle.valid;
    }
}
