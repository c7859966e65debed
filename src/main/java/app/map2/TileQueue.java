package app.map2;

import java.util.ArrayList;
import java.util.PriorityQueue;

import app.tiles.TileSource;

/**
 * tile job queue
 *
 */
public class TileQueue {

	public PriorityQueue<TileJob> queue = new PriorityQueue<TileJob>(128);
	public boolean wakeLock;

	/**
	 * add job to the queue unless it is already queued
	 *
	 * @param job tile job to add
	 */
	public synchronized void enqueue(TileJob job) {
		// Linear scan by tile equality; a repeat job is dropped and the queued one keeps its
		// priority.
		if (!queue.contains(job)) {
			queue.offer(job);
		}
	}

	/**
	 * Re-sorts the queue around a new centre tile: jobs of other zoom levels, or of a zoom the
	 * source has no tiles for, are dropped; the others get their squared distance from the centre
	 * as priority, columns wrapping around the world.
	 */
	public synchronized void setCenter(int zoom, int x, int y, TileSource source) {
		int world = 1 << zoom;
		ArrayList<TileJob> kept = new ArrayList<TileJob>();
		for (TileJob job : queue) {
			if (job.tile.zoom != zoom || zoom < source.getMinZoom() || zoom > source.getMaxZoom()) {
				continue;
			}
			int dx = Math.abs(job.tile.x - x);
			dx = Math.min(dx, world - dx);
			int dy = job.tile.y - y;
			job.priority = dx * dx + dy * dy;
			kept.add(job);
		}
		queue.clear();
		queue.addAll(kept);
	}
}
