/*
 * Adds to outgoingProgressSeconds the whole trend steps since the recorder's min-longitude stat,
 * e.g. (1000 - 400) / 60 = 10 steps.
 */
package app.track;

public final class ProgressMathHigh {
	public static int computeProgress(
			final TrackRecorder accuOutgoing,
			final int nowInSeconds,
			final int trendAdvanceInSeconds,
			final int outgoingProgressSeconds)
	{
		final int startInSeconds = accuOutgoing.getStats().getMinLongitude();
		int added = (nowInSeconds - startInSeconds) / trendAdvanceInSeconds;
		added += outgoingProgressSeconds;
		return added;
	}
}
