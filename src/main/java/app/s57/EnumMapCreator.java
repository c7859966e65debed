/*
 * Builds a new EnumMap over the given key class holding one kind to attribute-code entry and
 * returns it.
 */
package app.s57;

import java.util.EnumMap;

public final class EnumMapCreator {
    public static EnumMap create(Class c, KindRegistry.Kind kind, AttributeCodes.AttributeCode attributeCode) {
        EnumMap<KindRegistry.Kind, AttributeCodes.AttributeCode> result = new EnumMap<>(c);
        result.put(kind, attributeCode);
        return result;
    }
}
