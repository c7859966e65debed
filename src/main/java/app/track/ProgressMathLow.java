/*
 * Subtracts the whole trend steps since the recorder's min-latitude stat from
 * incomingProgressSeconds, e.g. 50 - (1000 - 400) / 60 = 40.
 */
package app.track;

public final class ProgressMathLow {
	public static int computeProgress(
			final TrackRecorder accuIncoming,
			final int nowInSeconds,
			final int trendAdvanceInSeconds,
			final int incomingProgressSeconds)
	{
		final int startInSeconds = accuIncoming.getStats().getMinLatitude();
		int delta = nowInSeconds - startInSeconds;
		return incomingProgressSeconds - (delta / trendAdvanceInSeconds);
	}
}
