/*
 * Converts coordinates between text and degrees and looks up places. parseCoordinate reads decimal
 * or space separated degree text and range-checks it. formatCoordinate writes one value as decimal
 * degrees, degrees with decimal minutes, or degrees minutes seconds, and formatCoordinatePair
 * applies it to a latitude/longitude pair or hands types 3 to 5 to GeoFormat. An instance queries
 * the preference-configured geocoder for places by name, and getPlaceName does the reverse lookup
 * through GeoUtils.
 */
package app.ui;

import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.geo.GeoFormat;
import de.dortetia.synovia.SynoVia;
import synovia.tiles.GeoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoordinateFormatter {
	
	public static Handler mapHandler;
	public static int precision;
	
	/**
	 * Spaces become colons so "12 30 45" is read by Location.convert as degrees, minutes and
	 * seconds, and a decimal comma becomes a point; text of another shape makes Location.convert
	 * throw. Type 0 is checked as latitude (±90), type 1 as longitude (±180), other types not at
	 * all. Output of formatCoordinate reads back through this method.
	 */
	public static double parseCoordinate(int type, String value) {
		String coordinateString = value;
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
	 * The sign is written first and the magnitude formatted, so -12.5125 in type 0 gives
	 * "-12.5125". Type 1 counts units of 1/10000 minute: 12.5125 gives round(12.5125*600000) =
	 * 7507500, degree 12 and remainder 307500/10000 = 30.75, so "12 30.75". Values outside ±180,
	 * NaN or another type throw IllegalArgumentException.
	 */
	public static String formatCoordinate(double coordinate, int outputType) {
		if (coordinate < -180.0 || coordinate > 180.0
				|| Double.isNaN(coordinate))
			throw new IllegalArgumentException("coordinate=" + coordinate);
		if (outputType != 0 && outputType != 1 && outputType != 2)
			throw new IllegalArgumentException("outputType=" + outputType);

		StringBuilder sb = new StringBuilder();

		boolean negative = coordinate < 0.0;
		if (negative) {
			sb.append('-');
			coordinate = -coordinate;
		}

		DecimalFormat formato = null;
		// Decimal degrees keep at most six fractional digits and always use a point, whatever the
		// device locale.
		formato = new DecimalFormat("###.######", new DecimalFormatSymbols(
				Locale.US));

		if (outputType == 1 || outputType == 2) {
			// For example, 12.5125 in type 2 gives degree 12, then 0.5125*60 = 30.75 gives minute
			// 30, then 0.75*60 = 45 gives "12 30 45".
			// The value is rounded to the last shown digit first, so a carry reaches the higher fields.
			long perMin = outputType == 1 ? 10000L : 60000L;
			long units = Math.round(coordinate * perMin * 60.0);
			int deg = (int) (units / (perMin * 60L));
			sb.append(deg);
			sb.append(' ');
			coordinate = (units % (perMin * 60L)) / (double) perMin;
			formato = new DecimalFormat("##.####", new DecimalFormatSymbols(
					Locale.US));

			if (outputType == 2) {
				int min = (int) Math.floor(coordinate);
				sb.append(min);
				sb.append(' ');
				// units % perMin is the part below one whole minute in thousandths of a second, so
				// dividing by 1000 gives seconds.
				coordinate = (units % perMin) / 1000.0;
				formato = new DecimalFormat("##.###", new DecimalFormatSymbols(
						Locale.US));
			}
		}

		sb.append(formato.format(coordinate));
		return sb.toString();
	}

	/**
	 * Types 0 to 2 format each axis separately; 3, 4 and 5 build a Location and take both strings
	 * from GeoFormat.formatPosition, type 3 with commas turned into points. A type above 5 returns
	 * two empty strings, and a negative type reaches formatCoordinate and throws.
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

	public final Locale locale;
	public final String appName;

	/** The OSM place search, its answers in the given locale, asking as the app. */
	public CoordinateFormatter(Locale locale, String appName) {
		this.locale = locale;
		this.appName = appName;
	}

	/**
	 * Places whose name matches the query, at most max of them, from the OSM geocoder (the setting
	 * "geocoderserver"); inside the given bounds unless all four are 0.
	 */
	public List<Address> findAddresses(String query, int max, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
		// The base address comes from the "geocoderserver" preference with a public default; the
		// query is URL-encoded as UTF-8 and limit caps the results at max.
		String url = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("geocoderserver", "https://nominatim.openstreetmap.org")
				+ "/search?format=json&limit=" + max + "&q=" + URLEncoder.encode(query, "UTF-8");
		// The viewbox is sent as minLon, maxLat, maxLon, minLat, that is west, north, east, south,
		// and bounded=1 keeps the results inside it.
		if (minLat != 0 || minLon != 0 || maxLat != 0 || maxLon != 0)
			url += "&bounded=1&viewbox=" + minLon + "," + maxLat + "," + maxLon + "," + minLat;
		// The request blocks on the network, so on Android this method must run off the main
		// thread.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("User-Agent", appName);
		c.setRequestProperty("Accept-Language", locale.getLanguage());
		List<Address> found = new ArrayList<Address>();
		// The whole body is read into memory before parsing; each element needs lat and lon
		// readable as numbers, while a missing display_name leaves an empty address line.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			JSONArray places = new JSONArray(body.toString("UTF-8"));
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				Address a = new Address(locale);
				a.setLatitude(place.getDouble("lat"));
				a.setLongitude(place.getDouble("lon"));
				a.setAddressLine(0, place.optString("display_name"));
				found.add(a);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			c.disconnect();
		}
		return found;
	}

	/** Name of the place at the position, "---" when none is known. */
	public static String getPlaceName(double latitude, double longitude) {
		return GeoUtils.reverseGeocode(latitude, longitude, "---");
	}
}
