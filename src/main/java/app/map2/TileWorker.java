package app.map2;

/**
 * Works through a loader's job queue, nearest priority first, one fetch at a time. It sleeps
 * while paused or while the queue is empty, until notify() on this thread wakes it.
 */
public class TileWorker extends Thread {

    public final TileLoaderBase loader;
    public volatile boolean paused;

    public TileWorker(TileLoaderBase loader) {
        super("TileWorker");
        this.loader = loader;
        setDaemon(true);
    }

    public TileQueue queue() {
        return loader.getQueue();
    }

    public void handle(TileJob job) {
        job.attempts++;
        loader.fetchBitmap(job.tile);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            TileJob job = null;
            synchronized (this) {
                TileQueue queue = queue();
                if (!paused) {
                    synchronized (queue) {
                        job = queue.queue.poll();
                        if (job == null) {
                            queue.wakeLock = false;
                        }
                    }
                }
                if (job == null) {
                    try {
                        // the timeout covers a wake-up that came between the poll and the wait
                        wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            handle(job);
        }
    }
}
