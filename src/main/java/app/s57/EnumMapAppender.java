package app.s57;

import java.util.EnumMap;

public final class EnumMapAppender {
    // Puts the entry into the given map and returns a fresh empty map for the given key type
    public static EnumMap putAndRenew(EnumMap map, KindRegistry.Kind kind, AttributeCodes.AttributeCode attr, Class c) {
        map.put(kind, attr);
        // The returned map is empty. The entry stays only in the map passed in.
        return new EnumMap<>(c);
    }
}
