package androidx.appcompat.widget;

/** Integer helper of the map code: (high - low) / divisor + offset, e.g. the middle of a range. */
public final class a_2 {

    public static int a(int high, int low, int divisor, int offset) {
        return (high - low) / divisor + offset;
    }
}
