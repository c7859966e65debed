package worker;

/**
 * Stand-in for the vector map renderer's worker thread: it runs doWork while hasWork says so,
 * and sleeps until notify() on the thread when there is nothing to do.
 */
public abstract class WorkerThread extends Thread {

    public WorkerThread() {
        setDaemon(true);
    }

    public abstract void doWork() throws InterruptedException;

    public abstract boolean hasWork();

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                synchronized (this) {
                    while (!hasWork()) {
                        wait();
                    }
                }
                doWork();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
