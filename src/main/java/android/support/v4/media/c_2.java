package android.support.v4.media;

/**
 * Helper that the shipped build outlined into this package: a StringBuilder that starts with the
 * given text.
 */
public final class c_2 {
    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}
