package androidx.media;

import android.os.Bundle;

/**
 * Helper that the shipped build outlined into this package: a Bundle holding one int.
 */
public final class a_2 {
    public static Bundle a(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }
}
