/*
 * Puts an IntPair of the two given integers into the map under the given kind.
 */
package app.s57;

import java.util.EnumMap;

public final class EnumMapPutter {
    public static void put(int latDegs, int latMins, EnumMap map, KindRegistry.Kind metTypeEnum) {
        map.put(metTypeEnum, new DatabaseHelper.IntPair(latDegs, latMins));
    }
}
