package app.ui;

import android.location.Location;
import android.os.Handler;

import app.geo.GeoFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Format latitude and longitude coordinates as decimal or sexagesimal numbers.
 *
 */
public class CoordinateFormat {
	/**
	 * Formats below FORMAT_UTM_DECI parse each coordinate on its own. Formats 3 to 5 are whole
	 * positions handled by GeoFormat.
	 */
	public static final int FORMAT_DEGREE_MINUTE_DECIMAL = 1;
	public static final int FORMAT_DEGREE_MINUTE_SECONDS = 2;
	public static final int FORMAT_DEGREE_DECIMAL = 0;
	public static final int FORMAT_UTM_DECI = 3;
	public static final int FORMAT_UTM = 4;
	public static final int FORMAT_UK_MAPREF = 5;
	public static int formatType;
	public static Handler handler;

	public static boolean enabled;

	/**
	 * type 0 is checked as latitude (±90) and 1 as longitude (±180). Other types skip the range
	 * check. Example: "51 3" becomes "51:3", which is 51 + 3/60 = 51.05.
	 */
	public static double parseCoordinate(int type, String p) {
		// Use colons as group separators for Location.convert
		p = p.replace(' ', ':');
		// Replace decimal separator by point decimal for Java processing
		p = p.replace(',', '.');
		// Malformed text makes Location.convert throw IllegalArgumentException, which callers
		// catch as a RuntimeException.
		double value = Location.convert(p);
		if (type == 0 && (value > 90.0 || value < -90.0))
			throw new IllegalArgumentException("type=latitude");
		if (type == 1 && (value > 180.0 || value < -180.0))
			throw new IllegalArgumentException("type=longitude");
		return value;
	}

	/**
	 * The range check is ±180 for both axes, and format must be 0 to 2. Example: -5.5 gives "-5.5"
	 * in format 0 and "-5 30" in format 1.
	 */
	public static String formatCoordinate(double coordinate, int format, boolean enabled) {
		// Reject out-of-range and NaN coordinates
		if (coordinate < -180.0 || coordinate > 180.0 || Double.isNaN(coordinate))
			throw new IllegalArgumentException("coordinate=" + coordinate);
		if (format < 0 || format > FORMAT_DEGREE_MINUTE_SECONDS)
			throw new IllegalArgumentException("outputType=" + format);

		StringBuilder sb = new StringBuilder();
		// The sign is written once and the rest works on the absolute value. floor then truncates
		// toward zero, so -5.5 gives "-5 30" rather than "-6 30".
		if (coordinate < 0) {
			sb.append('-');
			coordinate = -coordinate;
		}
		// With enabled, the default locale's symbols may produce a decimal comma. parseCoordinate
		// turns that comma back into a point.
		DecimalFormat fraction = new DecimalFormat("###.######", new DecimalFormatSymbols(enabled ? Locale.getDefault() : Locale.US));

		if (format != FORMAT_DEGREE_DECIMAL) {
			// Example: 10.2575 in format 2 gives 10, then 15.45 minutes gives 15, then 27 seconds,
			// so "10 15 27". The last part has 6 decimals for degrees, 4 for minutes and 3 for
			// seconds.
			// The value is rounded to the last shown digit first, so a carry reaches the higher fields.
			long perMin = format == FORMAT_DEGREE_MINUTE_DECIMAL ? 10000L : 60000L;
			long units = Math.round(coordinate * perMin * 60.0);
			int intpart = (int) (units / (perMin * 60L));
			sb.append(intpart);
			sb.append(' ');
			// Print least significant part with time notation
			coordinate = (units % (perMin * 60L)) / (double) perMin;
			fraction = new DecimalFormat("##.####", new DecimalFormatSymbols(enabled ? Locale.getDefault() : Locale.US));
			if (format != FORMAT_DEGREE_MINUTE_DECIMAL) {
				intpart = (int) Math.floor(coordinate);
				sb.append(intpart);
				sb.append(' ');
				coordinate = (units % perMin) / 1000.0;
				fraction = new DecimalFormat("##.###", new DecimalFormatSymbols(enabled ? Locale.getDefault() : Locale.US));
			}
		}
		sb.append(fraction.format(coordinate));
		return sb.toString();
	}

	/**
	 * Formats 0 to 2 return the latitude and longitude strings, and 3 to 5 return GeoFormat's two
	 * parts. Any other format returns two empty strings.
	 */
	public static String[] formatCoordinatePair(double latitude, double longitude, int format, boolean enabled) {
		String[] input = new String[] { "", "" };
		if (format < FORMAT_UTM_DECI) {
			// Latitude
			input[0] = formatCoordinate(latitude, format, enabled);
			// Longitude
			input[1] = formatCoordinate(longitude, format, enabled);
		} else if (format == FORMAT_UTM_DECI) {
			Location l = new Location("");
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			input = GeoFormat.formatPosition(l, FORMAT_UTM_DECI);
			// Use point decimals unless the locale format is enabled
			input[0] = enabled ? input[0] : input[0].replace(',', '.');
			input[1] = enabled ? input[1] : input[1].replace(',', '.');
		} else if (format == FORMAT_UTM) {
			Location l = new Location("");
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			input = GeoFormat.formatPosition(l, FORMAT_UTM);
		} else if (format == FORMAT_UK_MAPREF) {
			Location l = new Location("");
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			input = GeoFormat.formatPosition(l, FORMAT_UK_MAPREF);
		}
		return input;
	}
}
