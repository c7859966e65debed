package app.track;

/** Centre longitude of a recorded route in microdegrees. */
public final class LongitudeMath {

    /**
     * base + (max - min) / divisor, min being the recorder's smallest longitude: with the largest
     * longitude as max, the smallest as base and a divisor of 2 this is the middle.
     */
    public static int center(TrackRecorder recorder, int max, int divisor, int base) {
        return base + (max - recorder.getStats().getMinLongitude()) / divisor;
    }
}
