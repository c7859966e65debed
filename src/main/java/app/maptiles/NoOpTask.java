package app.maptiles;

/**
 * Task with no special function
 */
public class NoOpTask implements Runnable {

	@Override
	public void run() {
	}

}
