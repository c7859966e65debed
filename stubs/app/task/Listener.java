package app.task;

/** Listener of a decoding pass; Tile hands it down the tile tree. */
public interface Listener {
}
