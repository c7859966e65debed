package android.support.v4.media;

/** Text helper of the map code: a text followed by a number. */
public final class a_2 {

    public static String a(String text, int number) {
        return text + number;
    }
}
