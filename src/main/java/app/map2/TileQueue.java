package app.map2;

import java.util.PriorityQueue;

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
}
