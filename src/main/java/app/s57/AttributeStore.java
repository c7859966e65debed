/*
 * Keeps string values in a two-level map, first by KindRegistry.Kind and then by keyword, with
 * each inner table created on first store; lookup returns null when either level is missing.
 */
package app.s57;

import androidx.collection.ArrayMap;

public class AttributeStore {

    // kind -> (id -> value)
    public final ArrayMap<KindRegistry.Kind, ArrayMap<String, String>> entries = new ArrayMap<>();

    /** Returns the stored value or null. */
    public String lookup(KindRegistry.Kind kind, String keyword)
    {
        ArrayMap<String, String> tbl = entries.get(kind);
        if (tbl == null)
            return null;

        return tbl.get(keyword);
    }

    /** Stores the value and returns it. */
    public String store(KindRegistry.Kind kind, String keyword, String value)
    {
        ArrayMap<String, String> tbl = entries.get(kind);
        // An inner table appears only after the first store for a kind, so a kind never stored has
        // no entry in entries.
        if (tbl == null) {
            tbl = new ArrayMap<>();
            entries.put(kind, tbl);
        }
        tbl.put(keyword, value);
        return value;
    }
}
