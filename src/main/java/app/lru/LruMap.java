/*
 * The same bounded least-recently-used map as BoundedLruMap, under a shorter name.
 */
package app.lru;

public class LruMap<K, V> extends BoundedLruMap<K, V> {
    public LruMap(int capacity) {
        super(capacity);
    }
}
