/*
 * Wraps one tile as a queued unit of work: equality and the hash depend only on the tile, so a
 * queue can detect duplicates, while ordering depends on the mutable priority.
 */
package app.map2;

import app.tiles.Tile;

import java.io.Serializable;

/**
 * tile job
 *
 */
public class TileJob implements Comparable, Serializable {

	public transient int priority;
	public final Tile tile;
	public int attempts = 0;

	public transient int hash;

	public TileJob(Tile tiles) {
		this.tile = tiles;
		this.hash = tiles.hashCode() + 31;
	}

	@Override
	public int compareTo(Object another) {
		TileJob job = (TileJob) another;
		// Compares instead of subtracting, so a lower priority sorts first and no int overflow can
		// occur.
		int i = this.priority, j = job.priority;
		return (i < j ? -1 : (i > j ? 1 : 0));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TileJob)) {
			return false;
		}
		TileJob job = (TileJob) o;
		if (tile == null) {
			if (job.tile != null) {
				return false;
			}
		} else if (!tile.equals(job.tile)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
