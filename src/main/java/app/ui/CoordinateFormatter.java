package app.ui;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import app.geo.GeoFormat;
import de.dortetia.synovia.SynoVia;
import synovia.tiles.GeoUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that parse coordinate text into degrees and format degrees as decimal,
 * degree-minute or degree-minute-second text.
 */
public class CoordinateFormatter {
	
	public static Handler mapHandler;
	public static int precision;
	
	/**
	 * type 0 checks latitude against ±90, type 1 checks longitude against ±180, and any other type
	 * skips the range check.
	 */
	public static double parseCoordinate(int type, String value) {
		String coordinateString = value;
		// Spaces become colons and commas become dots, so Location.convert reads "52 31,5" as
		// "52:31.5", which is 52.525 degrees.
		coordinateString = coordinateString.replace(' ', ':');
		coordinateString = coordinateString.replace(',', '.');

		double coordinate = Location.convert(coordinateString);

		if (type == 0 && (coordinate > 90.0 || coordinate < -90.0))
			throw new IllegalArgumentException("type=latitude");
		if (type == 1 && (coordinate > 180.0 || coordinate < -180.0))
			throw new IllegalArgumentException("type=longitude");

		return coordinate;
	}

	/**
	 * outputType 0 gives decimal degrees, 1 gives degrees and decimal minutes, and 2 gives
	 * degrees, minutes and seconds. Values up to ±180 pass, for latitude too.
	 */
	public static String formatCoordinate(double coordinate, int outputType) {
		if (coordinate < -180.0 || coordinate > 180.0
				|| Double.isNaN(coordinate))
			throw new IllegalArgumentException("coordinate=" + coordinate);
		if (outputType != 0 && outputType != 1 && outputType != 2)
			throw new IllegalArgumentException("outputType=" + outputType);

		StringBuilder sb = new StringBuilder();

		// The sign is written once and the rest works on the magnitude, so floor never rounds away
		// from zero. For example, -12.5 in type 1 gives "-12 30".
		boolean negative = coordinate < 0.0;
		if (negative) {
			sb.append('-');
			coordinate = -coordinate;
		}

		DecimalFormat formato = null;
		formato = new DecimalFormat("###.######", new DecimalFormatSymbols(
				Locale.US));

		if (outputType == 1 || outputType == 2) {
			// For example, 12.5125 in type 2 gives degree 12, then 0.5125*60 = 30.75 gives minute
			// 30, then 0.75*60 = 45 gives "12 30 45".
			int deg = (int) Math.floor(coordinate);
			sb.append(deg);
			sb.append(' ');
			coordinate -= (double) deg;
			coordinate *= 60.0;
			formato = new DecimalFormat("##.####", new DecimalFormatSymbols(
					Locale.US));

			if (outputType == 2) {
				int min = (int) Math.floor(coordinate);
				sb.append(min);
				sb.append(' ');
				coordinate -= (double) min;
				coordinate *= 60.0;
				formato = new DecimalFormat("##.###", new DecimalFormatSymbols(
						Locale.US));
			}
		}

		sb.append(formato.format(coordinate));
		return sb.toString();
	}

	/**
	 * Types below 3 go to formatCoordinate. Types 3 to 5 go to GeoFormat.formatPosition. Any
	 * larger type returns two empty strings.
	 */
	public static String[] formatCoordinatePair(double latitude,
			double longitude, int outputType) {
		String title[] = {"", ""};
		if (outputType < 3) {
			title[0] = CoordinateFormatter.formatCoordinate(latitude, outputType);
			title[1] = CoordinateFormatter
					.formatCoordinate(longitude, outputType);
		} else if (outputType == 3) {
			Location loc = new Location("");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			title = GeoFormat.formatPosition(loc, 3);
			// Only type 3 output has its commas turned into dots.
			title[0]= title[0].replace(',', '.');
			title[1]= title[1].replace(',', '.');
		} else if (outputType == 4) {
			Location loc = new Location("");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			title = GeoFormat.formatPosition(loc, 4);
		} else if (outputType == 5) {
			Location loc = new Location("");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			title = GeoFormat.formatPosition(loc, 5);
		}
		
		return title;

	}

	public final Geocoder geocoder;

	/** A place search in the given locale (the app name only names the caller). */
	public CoordinateFormatter(Locale locale, String appName) {
		geocoder = new Geocoder(SynoVia.getAppContext(), locale);
	}

	/** Places whose name matches the query inside the given bounds, at most max of them. */
	public List<Address> findAddresses(String query, int max, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
		return geocoder.getFromLocationName(query, max, minLat, minLon, maxLat, maxLon);
	}

	/** Name of the place at the position, "---" when none is known. */
	public static String getPlaceName(double latitude, double longitude) {
		return GeoUtils.reverseGeocode(latitude, longitude, "---");
	}
}
