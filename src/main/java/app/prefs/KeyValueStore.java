package app.prefs;

/**
 * Typed values stored under keys (PreferenceStore keeps them in SharedPreferences).
 */
public interface KeyValueStore {
    byte getByte(String key, byte defValue);

    void putByte(String key, byte value);

    double getDouble(String key, double defValue);

    void putDouble(String key, double value);
}
