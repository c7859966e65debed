package app.gps;

public class IntervalTimer {
	public long startTime = -100000;
	public double lastValue = -100000;
	public long lastTime = -100000;
	public float lastFloat = -100000;
	public double peakValue = -100000;
	public long elapsedTime = -100000;
	public float ratio = -100000;
	public float offset = -100000;
	public int intervalSeconds=4;
	
	public IntervalTimer(float offsetIn, int intervalSecondsIn) {
		intervalSeconds = intervalSecondsIn;
		startTime = -100000;
		lastValue = -100000;
		lastTime = -100000;
		lastFloat = -100000;
		peakValue = -100000;
		elapsedTime = -100000;
		ratio = -100000;
		offset = -100000;
	}
	
	public boolean isExpired() {
		// Integer division truncates: with intervalSeconds 4, a 3999 ms gap gives 3 and is not yet
		// expired.
		return ((elapsedTime - startTime) / 1000 >= intervalSeconds) ? true : false;
	}
}
