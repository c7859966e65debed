package app.task;

/** Stand-in for the map engine's listener of a decoding pass; Tile hands it down the tile tree. */
public interface Listener {
}
