/*
 * Keeps timing values that start at a sentinel of -100000 and reports whether the whole seconds
 * between previousTime and spikeTime reach intervalSeconds.
 */
package app.gps;

public class IntervalTimer {
	public long spikeTime = -100000;
	public double value = -100000;
	public long lastTime = -100000;
	public float rate = -100000;
	public double previousValue = -100000;
	public long previousTime = -100000;
	public float previousRate = -100000;
	public float acceleration = -100000;
	public int intervalSeconds=4;
	
	public IntervalTimer(float offsetIn, int intervalSecondsIn) {
		intervalSeconds = intervalSecondsIn;
		spikeTime = -100000;
		value = -100000;
		lastTime = -100000;
		rate = -100000;
		previousValue = -100000;
		previousTime = -100000;
		previousRate = -100000;
		acceleration = -100000;
	}
	
	/**
	 * Integer division truncates, so a gap of 3999 gives 3 and, with intervalSeconds 4, stays
	 * false until the gap reaches 4000.
	 */
	public boolean isExpired() {
		return ((previousTime - spikeTime) / 1000 >= intervalSeconds) ? true : false;
	}
}
