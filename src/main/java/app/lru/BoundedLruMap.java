/*
 * A LinkedHashMap kept in access order that drops its least recently used entry whenever an
 * insertion pushes the size past a fixed capacity.
 */
package app.lru;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedLruMap<K, V> extends LinkedHashMap<K, V> {
    public final int capacity;

    public BoundedLruMap(int capacity) {
        super(initialCapacity(capacity), 0.6f, true);
        this.capacity = capacity;
    }

    // Rejects a negative capacity before the map is sized from it
    private static int initialCapacity(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must not be negative: " + capacity);
        }
        // With capacity 6 the map is created with 6 / 0.6 + 2 = 12 initial buckets.
        return (int) (capacity / 0.6f) + 2;
    }

    @Override // java.util.LinkedHashMap
    public boolean removeEldestEntry(
            Map.Entry<K, V> eldest) {
        return size() > this.capacity;
    }
}
