package app.math;

/**
 * A vector given by its direction in degrees and its length, as LaylineCalculator adds boat,
 * ground and current vectors.
 */
public class PolarVector {
    public double angle;
    public double magnitude;

    public PolarVector(double angle, double magnitude) {
        this.angle = angle;
        this.magnitude = magnitude;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }
}
