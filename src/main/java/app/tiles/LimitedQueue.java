package app.tiles;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Work queue of the download pool: when it is full, handing in a download waits for room instead
 * of being refused.
 */
public class LimitedQueue extends LinkedBlockingQueue<Runnable> {

    public LimitedQueue() {
        super(64);
    }

    @Override
    public boolean offer(Runnable task) {
        try {
            put(task);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
