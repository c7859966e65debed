package app.track;

/** Centre latitude of a recorded route in microdegrees. */
public final class LatitudeMath {

    /**
     * base - (max - min) / divisor, min being the recorder's smallest latitude: with the largest
     * latitude as max and base and a divisor of 2 this is the middle.
     */
    public static int center(TrackRecorder recorder, int max, int divisor, int base) {
        return base - (max - recorder.getStats().getMinLatitude()) / divisor;
    }
}
