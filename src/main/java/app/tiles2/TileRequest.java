/*
 * Wraps a tile key and passes equality and hashing through to it, so requests for equal keys match
 * in collections.
 */
package app.tiles2;

public class TileRequest<T extends TileKey> {

	private T key;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TileRequest)) return false;
		TileRequest<?> t = (TileRequest<?>)o;
		return key.equals(t.key);
	}
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}
	
}
