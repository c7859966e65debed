/*
 * Stores bytes and doubles in SharedPreferences by mapping them onto the int and long types that
 * preferences support. Reads go straight to the preferences, while writes gather in one editor
 * that is created lazily and shared by all puts. Every method synchronizes on the instance, so
 * concurrent callers never build two editors.
 */
package app.storage;

import android.content.SharedPreferences;

import app.prefs.KeyValueStore;

public class PreferenceStore implements KeyValueStore {
    public final SharedPreferences prefs;
    /**
     * The editor is null until the first put; puts are staged here and reach storage only once
     * this editor is committed or applied.
     */
    public SharedPreferences.Editor editor;

    public PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public synchronized byte getByte(String key, byte defValue) {
        int value = prefs.getInt(key, defValue);
        // A stored int outside −128..127 cannot come from putByte, so such a value makes the read
        // throw IllegalStateException rather than wrap around.
        if (value < -128 || value > 127) {
            throw new IllegalStateException("byte value out of range: " + value);
        }
        return (byte) value;
    }

    public synchronized void putByte(String key, byte value) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putInt(key, value);
    }

    public synchronized double getDouble(String key, double defValue) {
        // The double is kept as its raw IEEE 754 bits in a long, e.g. 1.0 is stored as
        // 0x3FF0000000000000, so the value round-trips exactly, NaN included.
        long value = this.prefs.getLong(key, Double.doubleToLongBits(defValue));
        return Double.longBitsToDouble(value);
    }

    public synchronized void putDouble(String key, double value) {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        this.editor.putLong(key, Double.doubleToLongBits(value));
    }
}
