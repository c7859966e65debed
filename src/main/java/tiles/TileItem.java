package tiles;

/** An item of a tile that sorts and knows its duplicates. */
public interface TileItem extends Comparable<TileItem> {
    boolean isDuplicateOf(TileItem other);
}
