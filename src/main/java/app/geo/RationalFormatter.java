/*
 * Formats the magnitude of a coordinate as three rationals, with seconds truncated to thousandths.
 */
package app.geo;

/**
 * Absolute value as degrees, minutes and seconds rationals: "DD/1,MM/1,SSSSS/1000"
 */
public class RationalFormatter {
	public static final String toRationalDms(double number) {
		synchronized (RationalFormatter.class) {
			StringBuilder output = new StringBuilder();
			// Example: -12.25 becomes 12.25, so dd is 12, the remainder is 15 minutes, mm is 15
			// and seconds are 0, giving "12/1,15/1,0/1000".
			number = Math.abs(number);
			int dd = (int)number;
			number = (number * 60) - (dd * 60.0);
			int mm = (int)number;
			int ss = (int)((number * 60 - mm * 60.0) * 1000);
			output.setLength(0);
			return output.append(dd).append("/1,").append(mm).append("/1,").append(ss).append("/1000").toString();
		}
	}
}
