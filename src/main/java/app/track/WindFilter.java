package app.track;

/**
 * Settings of the wind smoothing that LaylineCalculator keeps: the number of samples, the
 * smoothing factor and the longest sample age in seconds.
 */
public class WindFilter {
    public final int size;
    public final double factor;
    public final double maxAge;

    public WindFilter(int size, double factor, double maxAge) {
        this.size = size;
        this.factor = factor;
        this.maxAge = maxAge;
    }
}
