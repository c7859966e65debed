/*
 * Converts geographic and navigation values for display and parses some of them back: positions
 * into several grid notations, plus distances, heights, speeds, wind force, bearings and times.
 * All members are static. The number and date formats are built once in the static initializers
 * and shared by every method, so changing a format's settings affects all callers. formatPosition
 * picks a notation by an integer code; its UTM and MGRS branches call latLonToUtm and
 * latitudeBand. parseUtmPoint goes the other way, through bandTable and utmToLatLon, and
 * parseGridRef does the same for British grid references. Unit names come from string-array
 * resources indexed by the unit code, so those methods need SynoVia's application context.
 */
package app.geo;

import android.content.res.Resources;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import app.map2.MathUtils;
import app.track.ExtendedLocation;
import app.track.TrackPoint;
import app.ui.DecimalFormatHelper;
import mathutil.VectorMath;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Class to convert/format geographic values such as coordinates
 *
 */
public class GeoFormat
{

	// formatter to get date
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Same pattern as dateFormat, but the static block below pins it to UTC; dateFormat keeps the
	 * device's default zone.
	 */
	public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	// formatter to get time
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Pinned to UTC below, so a duration given in milliseconds prints as plain hours, minutes and
	 * seconds with no zone offset. For example 3723000 ms gives 01:02:03.
	 */
	public static final SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Hours and minutes only, also pinned to UTC; formatElapsed picks it for long durations.
	 */
	public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Assigned once in the static block below. decimalFormatDot and preciseFormat always use '.'
	 * as the separator; the other formats follow the default locale's symbols.
	 */
	public static DecimalFormat decimalFormat, decimalFormatDot, twoDecimalFormat;
	public static DecimalFormat sixDecimalFormat, paddedTwoDecimalFormat, threeDecimalFormat,
			paddedThreeDecimalFormat, preciseFormat, twoDigitFormat, threeDigitFormat, fiveDigitFormat, sixDigitFormat;

	/**
	 * Runs before any static method can be called, so every shared format is configured before it
	 * is used.
	 */
	static
	{
		// A SimpleTimeZone with offset 0 has no daylight-saving rules, so these formats never
		// shift by an hour.
		utcDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
		utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
		shortTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

		SimpleDateFormat utcDateTimezoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utcDateTimezoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuffer steps = new StringBuffer(10);
		steps.append("%3.1f");

		// Pattern "0.0" gives one fraction digit and at least one integer digit, e.g. 0.25 becomes
		// "0.2" under DecimalFormat's default half-even rounding.
		decimalFormat = new DecimalFormat("0.0");
		decimalFormatDot = new DecimalFormat("0.0");
		// A fresh DecimalFormatSymbols starts from the default locale; only the decimal separator
		// is overridden, and grouping is switched off so the output can be read back as a number.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		decimalFormatDot.setGroupingUsed(false);
		decimalFormatDot.setDecimalFormatSymbols(dfs);
		preciseFormat = new DecimalFormat("0.00000"); // 1 meter
		// preciseFormat gets its own symbols object rather than reusing the one set on
		// decimalFormatDot.
		dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		preciseFormat.setGroupingUsed(false);
		preciseFormat.setDecimalFormatSymbols(dfs);
		threeDecimalFormat = new DecimalFormat("0.000");
		twoDecimalFormat = new DecimalFormat("0.00");
		// Pads the integer part to two digits, e.g. 5.5 becomes "05.50"; formatPosition uses it
		// for seconds.
		paddedTwoDecimalFormat = new DecimalFormat("00.00");
		// E.g. 7.25 becomes "07.250"; formatPosition uses it for decimal minutes.
		paddedThreeDecimalFormat = new DecimalFormat("00.000");
		DecimalFormat utmFormat = new DecimalFormat("000.000000");
		DecimalFormat utmLongitudeFormat = new DecimalFormat("00.000000");
		sixDecimalFormat = new DecimalFormat("0.000000");
		// Fixed-width integer patterns: 7 becomes "07", "007", "00007" or "000007", and fractions
		// are rounded half-even.
		twoDigitFormat = new DecimalFormat("00");
		threeDigitFormat = new DecimalFormat("000");
		fiveDigitFormat = new DecimalFormat("00000");
		sixDigitFormat = new DecimalFormat("000000");
	}
	/**
	 * Twenty ascending values in a 1-2-5 pattern, from 0.01 to 20000; also exposed as scaleSteps.
	 */
	public static final double[] SCALE_STEPS = { 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0,
			2000.0, 5000.0, 10000.0, 20000.0 };
	/**
	 * One shared instance, so formatTrackPosition does not allocate a location per call; its
	 * contents are only meaningful until the next call overwrites them.
	 */
	public static ExtendedLocation scratchLocation = new ExtendedLocation("");

	// latitude band letter, minimum northing, upper latitude, lower latitude
	public static double[][] bandTable = {
			{ 67.0, 1.1E06, -72.0, -80.5 },
			{ 68.0, 2E06, -64.0, -72.0 },
			{ 69.0, 2.8E06, -56.0, -64.0 },
			{ 70.0, 3.7E06, -48.0, -56.0 },
			{ 71.0, 4.6E06, -40.0, -48.0 },
			{ 72.0, 5.5E06, -32.0, -40.0 },
			{ 74.0, 6.4E06, -24.0, -32.0 },
			{ 75.0, 7.3E06, -16.0, -24.0 },
			{ 76.0, 8.2E06, -8.0, -16.0 },
			{ 77.0, 9.1E06, 0.0, -8.0 },
			{ 78.0, 0.0, 8.0, 0.0 },
			{ 80.0, 800000.0, 16.0, 8.0 },
			{ 81.0, 1.7E06, 24.0, 16.0 },
			{ 82.0, 2.6E06, 32.0, 24.0 },
			{ 83.0, 3.5E06, 40.0, 32.0 },
			{ 84.0, 4.4E06, 48.0, 40.0 },
			{ 85.0, 5.3E06, 56.0, 48.0 },
			{ 86.0, 6.2E06, 64.0, 56.0 },
			{ 87.0, 7E06, 72.0, 64.0 },
			{ 88.0, 7.9E06, 84.5, 72.0 } };

	static
	{
		// precomputed terms of the OSGB meridional arc; the results are not used
		Math.toRadians(-2.0);
		double originLatitude = Math.toRadians(49.0);
		power(0.006670540074149084, 2);
		power(0.006670540074149084, 3);
		power(0.006670540074149084, 2);
		power(0.006670540074149084, 3);
		Math.sin(2.0 * originLatitude);
		power(0.006670540074149084, 2);
		power(0.006670540074149084, 3);
		Math.sin(4.0 * originLatitude);
		power(0.006670540074149084, 3);
		Math.sin(originLatitude * 6.0);
	}

	/**
	 * Conversion of british national grid to latitude/longitude
	 *
	 * @param grid
	 *            Grid point string, e.g. SK 93292 66143
	 * @return WGS84 latitude/longitude in degrees
	 */
	public static double[] parseGridRef(String grid)
	{
		// Stays equal to the input unless the compact, unspaced form is detected below.
		String gridRef = grid;
		// check if there is no space in grid reference
		if (!grid.contains(" ") && grid.charAt(0) >= 'H' && grid.charAt(0) <= 'T' && grid.charAt(1) >= 'A' && grid.charAt(1) <= 'Z')
		{
			// A compact reference such as "SK9329266143" has its digits split in half and the
			// parts spaced, giving "SK 93292 66143". The test needs at least two characters, a
			// first letter from H to T and a second from A to Z; anything else passes through
			// unchanged.
			String digits = grid.substring(2);
			// add spaces
			String splitDigits = digits.substring(0, digits.length() / 2) + " " + digits.substring(digits.length() / 2);
			gridRef = grid.substring(0, 2) + " " + splitDigits;
		}

		// split the input gridstring components
		String[] gridProps = gridRef.split(" ");
		// Rejoins the letters with both digit groups into one unspaced string. The spaced form
		// must therefore have exactly three parts (letters, easting, northing); a single part is
		// used as it is.
		String joined = new StringBuilder().append(gridProps[0]).append(gridProps.length > 1 ? gridProps[1] + gridProps[2] : "").toString();

		// get first character
		char firstLetter = joined.charAt(0);
		// get second character
		int secondLetter = joined.charAt(1);

		// first half of the digits is easting, second half is northing
		int digitCount = (joined.length() - 2) / 2;
		// Half of the digits after the two letters are easting and the rest northing; for ten
		// digits, easting is characters 2 to 6 and northing starts at index 7.
		int northingStart = digitCount + 2;
		// Integer.parseInt throws NumberFormatException if either digit group contains anything
		// but digits.
		int easting = Integer.parseInt(joined.substring(2, northingStart));
		int northing = Integer.parseInt(joined.substring(northingStart));

		// Scales both values to meters by precision: 2 digits per axis are kilometers (times
		// 1000), 3 are hundreds of meters, 4 are tens. Five digits are already meters, and any
		// other count is left unscaled. For example "SK 93 66" gives 93000 and 66000.
		if (digitCount == 2)
		{
			easting = easting * 1000;
			northing = northing * 1000;
		}
		else if (digitCount == 3)
		{
			easting = easting * 100;
			northing = northing * 100;
		}
		else if (digitCount == 4)
		{
			easting = easting * 10;
			northing = northing * 10;
		}

		// 500 km square offsets of the first letter
		if (firstLetter == 'H')
		{
			// 'S' needs no offset. 'H' lies 1000 km north, 'N' 500 km north, 'O' 500 km both north
			// and east, and 'T' 500 km east. Any other first letter gets no offset.
			northing = northing + 1000000;
		}
		else if (firstLetter == 'N')
		{
			northing = northing + 500000;
		}
		else if (firstLetter == 'O')
		{
			northing = northing + 500000;
			easting = easting + 500000;
		}
		else if (firstLetter == 'T')
		{
			easting = easting + 500000;
		}

		// skip 73 due to missing I
		int letterIndex = (secondLetter > 73 ? secondLetter - 1 : secondLetter) - 65;

		// Calculate easting, northing for the 100km square reference
		double squareEasting = letterIndex % 5 * 100000;
		// letterIndex / 5 is integer division before the floor. Worked example for "SK 93292
		// 66143": 'K' is 75, giving letterIndex 9, so squareEasting is 9 % 5 = 4, i.e. 400000, and
		// squareNorthing is (4 - 1) * 100000 = 300000. That makes e1 = 493292 and a grid northing
		// of 366143.
		double squareNorthing = (4.0 - Math.floor(letterIndex / 5)) * 100000.0;

		// Easting
		double e1 = easting + squareEasting;

		// True origin of the projection in radians; formatPosition's British branch uses the same
		// two values when going the other way.
		double lat0 = Math.toRadians(49.0);
		double lon0 = Math.toRadians(-2.0);

		// Northing relative to the true origin (false northing -100 km)
		double n1 = northing + squareNorthing - -100000.0;

		// OSGB36 projection on the Airy 1830 ellipsoid, iterate the latitude until the meridional arc matches
		double lp1 = n1 / 6.375020480988971E06 + lat0;
		// Declared outside the loop because the while test reads the last residual.
		double residual;
		// Each pass evaluates the meridional arc from the origin latitude to the current estimate
		// lp1, as a series in the difference i and the sum j of the two latitudes. residual is how
		// many meters that arc falls short of n1. The estimate then moves by residual over the
		// same divisor used for the first guess, and the loop stops once residual drops below 1
		// mm.
		do
		{
			double i = lp1 - lat0;
			double m1 = 1.0016767257673973 * i;
			double m2 = Math.sin(i) * 0.0050280722824740985;
			double j = lp1 + lat0;
			double m3 = m1 - Math.cos(j) * m2;
			double m4 = Math.sin(i * 2.0) * 5.258157614724851e-06;
			double m5 = Math.cos(2.0 * j) * m4 + m3;
			double m6 = Math.sin(i * 3.0) * 6.83150200284311e-09;
			residual = n1 - (m5 - Math.cos(j * 3.0) * m6) * 6.353722489488311E06;
			lp1 = residual / 6.375020480988971E06 + lp1;
		}
		while (residual >= 0.001);

		// v and r are the two radii of curvature at the footpoint latitude lp1; n3 = v / r, and
		// eta2 = n3 - 1 feeds the higher-order coefficients.
		double v = Math.pow(1.0 - sinSquared(lp1) * 0.006670540074149084, -0.5) * 6.375020480988971E06;
		double r = Math.pow(1.0 - sinSquared(lp1) * 0.006670540074149084, -1.5) * 6.332495651397012E06;
		double n3 = v / r;
		double eta2 = n3 - 1.0;
		// s1, s3 and s6 correct the latitude in powers 2, 4 and 6 of the easting offset. s7, s9,
		// s12 and s15 give the longitude in powers 1, 3, 5 and 7. s2, s4, s8, s10 and s13 are
		// shared denominators.
		double s1 = Math.tan(lp1) / (2.0 * r * v);
		double s2 = Math.tan(lp1) / (Math.pow(v, 3.0) * (r * 24.0));
		double s3 = (tanSquared(lp1) * 3.0 + 5.0 + eta2 - tanSquared(lp1) * 9.0 * eta2) * s2;
		double s4 = Math.tan(lp1) / (Math.pow(v, 5.0) * (r * 720.0));
		double s5 = tanSquared(lp1) * 90.0 + 61.0;
		double s5b = tanSquared(lp1) * 45.0;
		double s6 = (tanSquared(lp1) * s5b + s5) * s4;
		double s7 = secant(lp1) / v;
		double s8 = secant(lp1) / (v * 6.0 * v * v);
		double s9 = (tanSquared(lp1) * 2.0 + n3) * s8;
		double s10 = secant(lp1) / (Math.pow(v, 5.0) * 120.0);
		double s11 = tanSquared(lp1) * 28.0 + 5.0;
		double s11b = tanSquared(lp1) * 24.0;
		double s12 = (tanSquared(lp1) * s11b + s11) * s10;
		double s13 = secant(lp1) / (Math.pow(v, 7.0) * 5040.0);
		double s14 = tanSquared(lp1) * 662.0 + 61.0;
		double s14b = tanSquared(lp1) * 1320.0;
		double s14c = tanSquared(lp1) * s14b + s14;
		double s14d = tanSquared(lp1) * 720.0;
		double s14e = tanSquared(lp1) * s14d;
		double s15 = (tanSquared(lp1) * s14e + s14c) * s13;

		// easting relative to the true origin (false easting 400 km)
		double dE = e1 - 400000.0;
		// The nested calls are evaluated innermost first: lp1 is combined with the s1 term in dE
		// squared, then the s3 term in dE to the 4th, then the s6 term in dE to the 6th.
		double lat = MathUtils.subtractPowerTerm(dE, 6.0, s6,
				GeoMath.addPowerTerm(dE, 4.0, s3, MathUtils.subtractPowerTerm(dE, 2.0, s1, lp1)));
		// The longitude series starts from lon0 plus s7 times dE, then folds in the s9, s12 and
		// s15 terms in dE to the 3rd, 5th and 7th.
		double lon = MathUtils.subtractPowerTerm(dE, 7.0, s15,
				GeoMath.addPowerTerm(dE, 5.0, s12, MathUtils.subtractPowerTerm(dE, 3.0, s9, s7 * dE + lon0)));

		// Converting lat,lon into degrees
		double[] osgbLatLon = { Math.toDegrees(lat), Math.toDegrees(lon) };

		// Converting OSGB36 lat/lon to WGS 84 using a Helmert transformation
		double PHI = Math.toRadians(osgbLatLon[0]);
		// The Helmert step works on radians, so the degrees just computed are converted back.
		double LAMBDA = Math.toRadians(osgbLatLon[1]);
		// Prime-vertical radius on the same ellipsoid as the grid projection, using the same
		// eccentricity constant as the inverse series above.
		double NU2 = 6.377563396E06 / Math.sqrt(1.0 - sinSquared(PHI) * 0.006670540074149084);
		// The height above the ellipsoid is taken as zero, so NUH equals NU2.
		double NUH = NU2 + 0.0;
		// Geodetic latitude and longitude become Earth-centred Cartesian X, Y, Z, with Z shortened
		// by the ellipsoid's flattening factor.
		double X2 = Math.cos(LAMBDA) * (Math.cos(PHI) * NUH);
		double Y2 = Math.sin(LAMBDA) * (Math.cos(PHI) * NUH);
		double Z2 = Math.sin(PHI) * (NU2 * 0.9933294599258509 + 0.0);

		// Three small rotation angles, converted from degrees to radians for the small-angle
		// rotation terms.
		double rx = Math.toRadians(4.172222e-05);
		double ry = Math.toRadians(6.861111e-05);
		double rz = Math.toRadians(0.00023391666);
		double negRx = -rx;

		// Each output axis is the input scaled by a factor near 1, plus a translation, plus the
		// cross products of the rotation angles with the other two axes. This is the linearised
		// seven-parameter transform.
		double Xb = ry * Z2 + (negRx * Y2 + (0.9999795106 * X2 + 446.448));
		double Yb = negRx * Z2 + (Y2 * 0.9999795106 + (rz * X2 + -124.157));
		double Zb = Z2 * 0.9999795106 + (rx * Y2 + (-ry * X2 + 542.06));

		// atan of Yb / Xb covers only -90 to 90 degrees, which spans every longitude with positive
		// Xb, including all of Britain.
		double lonDegrees = Math.toDegrees(Math.atan(Yb / Xb));
		double p = VectorMath.sqrtProductPlus(Yb, Yb, Xb * Xb);
		// First latitude guess on the target ellipsoid, ignoring the height correction; the loop
		// below refines it.
		PHI = Math.atan(Zb / (0.99330562 * p));

		// Iterating to find the WGS 84 latitude
		for (int i = 1; i < 10; i++)
		{
			// nu is already multiplied by the eccentricity squared, so each update is atan((Zb +
			// e² nu sin PHI) / p). The loop always runs nine times and has no convergence test.
			double nu = 6.378137E06 / Math.sqrt(1.0 - sinSquared(PHI) * 0.00669438) * 0.00669438;
			PHI = Math.atan((Math.sin(PHI) * nu + Zb) / p);
		}

		// Element 0 is the latitude and element 1 the longitude, both in degrees on the target
		// datum.
		return new double[] { Math.toDegrees(PHI), lonDegrees };

	}

	/**
	 * exponent must be at least 1. With 0 or a negative value the recursion never reaches the base case.
	 */
	public static double power(double number, int exponent)
	{
		// Repeated multiplication by recursion: power(x, 3) returns x * (x * x) after three calls.
		if (exponent == 1)
		{
			return number;
		}
		else
		{
			return number * power(number, exponent - 1);
		}
	}

	public static double tanSquared(double x)
	{
		return Math.tan(x) * Math.tan(x);
	}

	public static double sinSquared(double x)
	{
		return Math.sin(x) * Math.sin(x);
	}

	public static double secant(double x)
	{
		// Grows without bound as x nears plus or minus 90 degrees in radians, where the cosine
		// approaches zero.
		return 1 / Math.cos(x);

	}

	/**
	 * Projects WGS84 degrees onto UTM and returns a Bundle under the keys UTM_ZONE, UTM_ZONE_INT
	 * and UTM_VALUES; formatPosition reads the same keys back. The zone carries the latitude band
	 * letter from latitudeBand.
	 */
	public static Bundle latLonToUtm(double latitude, double longitude)
	{
		// Element 0 holds the northing and element 1 the easting; callers index it in that order.
		double[] utmValues = { 0.0, 0.0 };

		// normalize longitude to -180...180
		double lonShifted = longitude + 180;
		// (int) truncates toward zero, so longitudes from -180 to 180 are left unchanged; e.g. 190
		// is shifted to 370, 360 is removed and -170 remains.
		double wraps = (int) (lonShifted / 360.0) * 360;
		double lonNormalized = lonShifted - wraps - 180.0;
		// Multiplies by pi/180 to convert degrees to radians.
		double lat = latitude * 0.017453292519943295;
		double lon = lonNormalized * 0.017453292519943295;

		// Six-degree zones counted from 180 degrees west; e.g. longitude 9.5 gives (189.5 / 6) =
		// 31.58, truncated to 31, plus 1, so zone 32.
		int zoneNumber = (int) ((180.0 + lonNormalized) / 6.0) + 1;
		// The widened zone 32 of the standard UTM exceptions, between 56 and 64 degrees north and
		// 3 to 12 degrees east.
		if (latitude >= 56.0 && latitude < 64.0 && lonNormalized >= 3.0 && lonNormalized < 12.0)
		{
			zoneNumber = 32;
		}

		// In the 72 to 84 degree band only zones 31, 33, 35 and 37 are used, each widened.
		// parseUtmPoint rejects the skipped even zones 32, 34 and 36 in band X.
		if (latitude >= 72.0 && latitude < 84.0)
		{
			if (lonNormalized >= 0.0 && lonNormalized < 9.0)
			{
				zoneNumber = 31;
			}
			else if (lonNormalized >= 9.0 && lonNormalized < 21.0)
			{
				zoneNumber = 33;
			}
			else if (lonNormalized >= 21.0 && lonNormalized < 33.0)
			{
				zoneNumber = 35;
			}
			else if (lonNormalized >= 33.0 && lonNormalized < 42.0)
			{
				zoneNumber = 37;
			}
		}

		// Central meridian of the zone: for zone 32 it is 31 * 6 - 180 + 3 = 9 degrees.
		double longitudeOrigin = (zoneNumber - 1) * 6 - 180 + 3;
		// E.g. "32U" for latitude 50, longitude 9.5.
		String zoneName = String.format("%d%c", zoneNumber, latitudeBand(latitude));

		// WGS84 ellipsoid
		double sinE2 = Math.sin(lat) * 0.00669438;
		// N is the radius of curvature perpendicular to the meridian, a over the square root of 1
		// minus e² sin² of the latitude. T is tan² of the latitude, C is cos² of the latitude
		// times a constant, and A is the longitude offset from the central meridian times the
		// cosine of the latitude.
		double N = 6.378137E06 / Math.sqrt(1.0 - Math.sin(lat) * sinE2);
		double tan = Math.tan(lat);
		double T = Math.tan(lat) * tan;
		double cosE2prim = Math.cos(lat) * 0.006739496752268451;
		double C = Math.cos(lat) * cosE2prim;
		double A = (lon - longitudeOrigin * 0.017453292519943295) * Math.cos(lat);

		// M is the meridional arc from the equator: a series in the latitude and the sines of 2, 4
		// and 6 times it, scaled by the same radius as N's numerator.
		double M1 = 0.9983242984503243 * lat - Math.sin(lat * 2.0) * 0.002514607064228144;
		double M = (Math.sin(lat * 4.0) * 2.639046602129982e-06 + M1 - Math.sin(lat * 6.0) * 3.418046101696858e-09)
				* 6.378137E06;
		double T2 = T * T;

		// Easting series up to A to the 5th, multiplied by the 0.9996 scale factor times N, plus
		// 500 km so that the central meridian lands at 500000.
		double utmEasting = ((72.0 * C + (5.0 - 18.0 * T + T2) - 0.39089081163157013) * A * A * A * A * A
				/ 120.0 + ((1.0 - T + C) * A * A * A / 6.0 + A)) * (0.9996 * N) + 500000.0;
		// Northing is M plus the series in A², A⁴ and A⁶ times tan(lat) times N, all scaled by
		// 0.9996; at the equator on the central meridian every term is zero.
		double utmNorthing = (((C * 600.0 + (61.0 - T * 58.0 + T2) - 2.2240339282485886) * A * A * A * A * A
				* A / 720.0
				+ ((4.0 * C * C + (9.0 * C + (5.0 - T))) * A * A * A * A / 24.0 + A * A / 2.0))
				* (Math.tan(lat) * N) + M) * 0.9996;

		// Southern latitudes get 10000 km added so northings stay positive; e.g. a raw northing of
		// -1000000 is stored as 9000000.
		utmValues[0] = latitude < 0.0 ? utmNorthing + 1E07 : utmNorthing;
		utmValues[1] = utmEasting;

		Bundle bundle = new Bundle();
		bundle.putString("UTM_ZONE", zoneName);
		bundle.putInt("UTM_ZONE_INT", zoneNumber);
		bundle.putDoubleArray("UTM_VALUES", utmValues);
		return bundle;
	}

	/**
	 * Inverse of latLonToUtm: takes northing, easting and a zone string such as "32U", and writes
	 * the longitude to x and the latitude to y, both in degrees as floats.
	 */
	public static PointF utmToLatLon(double northing, double easting, String zone, PointF pointf)
	{
		PointF result;
		// Reusing the caller's PointF avoids an allocation; with null a new one is created and
		// returned.
		if (pointf != null)
		{
			result = pointf;
		}
		else
		{
			result = new PointF(0.0F, 0.0F);
		}

		// WGS84, 0.99330562 = 1 - e^2
		double e1 = (1.0 - Math.sqrt(0.99330562)) / (Math.sqrt(0.99330562) + 1.0);

		// Removes the 500 km false easting, so x is the signed distance from the central meridian.
		double x = easting - 500000.0;

		// Everything before the last character is the zone number and the last character is the
		// band letter, so "32U" gives 32; trim also accepts "32 U".
		int zoneNumber = Integer.parseInt(zone.substring(0, zone.length() - 1).trim());
		// bands before 'N' are southern and use a false northing of 10000 km
		double y = zone.charAt(zone.length() - 1) - 78 >= 0 ? northing : northing - 1E07;
		// Decremented so that the next line yields the central meridian; zone 32 gives 31 * 6 -
		// 180 + 3 = 9.
		zoneNumber--;

		double longitudeOrigin = zoneNumber * 6 - 180 + 3;

		// mu divides the northing by the scale factor and by a constant radius; the next three
		// lines add the sine series in 2, 4 and 6 times mu to reach the footpoint latitude
		// phi1Rad.
		double mu = y / 0.9996 / 6.367449145945056E06;
		double e1rad = e1 * 3.0 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0;
		double phi1a = Math.sin(mu * 2.0) * e1rad + mu;
		double phi1b = Math.sin(mu * 4.0) * (21.0 * e1 * e1 / 16.0 - 55.0 * e1 * e1 * e1 * e1 / 32.0) + phi1a;
		double phi1Rad = Math.sin(mu * 6.0) * (151.0 * e1 * e1 * e1 / 96.0) + phi1b;

		// n1, t1, c1 and r1 are the curvature and trigonometric terms evaluated at the footpoint
		// latitude rather than at the unknown final latitude.
		double sinE2 = Math.sin(phi1Rad) * 0.00669438;
		double n1 = 6.378137E06 / Math.sqrt(1.0 - Math.sin(phi1Rad) * sinE2);
		double tan = Math.tan(phi1Rad);
		double t1 = Math.tan(phi1Rad) * tan;
		double cosE2prim = Math.cos(phi1Rad) * 0.006739496752268451;
		double c1 = Math.cos(phi1Rad) * cosE2prim;
		double sinE2b = Math.sin(phi1Rad) * 0.00669438;
		double r1 = 6.33543932722994E06 / Math.pow(1.0 - Math.sin(phi1Rad) * sinE2b, 1.5);
		// d is the distance from the central meridian in units of the scaled radius; both series
		// below are powers of it.
		double d = x / (0.9996 * n1);
		double latFactor = Math.tan(phi1Rad) * n1 / r1;
		double c1Squared3 = 3.0 * c1 * c1;

		// Longitude offset from the central meridian: the series in d, d³ and d⁵ divided by
		// cos(phi1Rad), then multiplied by 180/pi to get degrees.
		double lon = ((24.0 * t1 * t1 + (28.0 * t1 + (5.0 - c1 * 2.0) - c1Squared3 + 0.05391597401814761)) * d * d
				* d * d * d / 120.0 + (d - (t1 * 2.0 + 1.0 + c1) * d * d * d / 6.0)) / Math.cos(phi1Rad)
				* 57.29577951308232;

		// Latitude is the footpoint latitude minus the series in d², d⁴ and d⁶ times latFactor,
		// then converted to degrees.
		result.y = (float) ((phi1Rad - ((45.0 * t1 * t1 + (298.0 * c1 + (90.0 * t1 + 61.0)) - 1.6983531815716497 - c1Squared3)
				* d * d * d * d * d * d / 720.0 + (d * d / 2.0 - (10.0 * c1 + (t1 * 3.0 + 5.0)
				- 4.0 * c1 * c1 - 0.06065547077041606) * d * d * d * d / 24.0)) * latFactor) * 57.29577951308232);
		// Adds the central meridian back to the offset.
		result.x = (float) (lon + longitudeOrigin);

		return result;

	}

	/**
	 * Divides by the same knots-to-mph factor that the speed methods multiply by; e.g. 11.533 mph
	 * gives 10 knots.
	 */
	public static double mphToKnots(double mph)
	{
		return mph / 1.153296464;
	}

	/**
	 * Unit code 1 means feet; any other code leaves the value in meters. The code also indexes the
	 * altmeasure string array for the unit name, so a code beyond that array's length throws.
	 */
	public static String formatAltitude(float altitude, int unit)
	{
		Resources res = SynoVia.getAppContext().getResources();

		double value = altitude;
		// check value is in meters or feet
		if (unit == 1)
		{
			// Meters to feet: 100 m becomes 328.08 ft.
			value = value * 3.280839895;
		}
		StringBuffer result = new StringBuffer();
		DecimalFormatHelper.appendFormatted(decimalFormat, value, result, ' ');
		String unitname = res.getStringArray(R.array.entryvalues_list_altmeasure)[unit];
		result.append(unitname);
		return result.toString();
	}

	/**
	 * One fraction digit with '.' whatever the locale, e.g. 12.34 gives "12.3".
	 */
	public static String formatDecimalDegrees(double degrees)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(decimalFormatDot.format(degrees));
		return sb.toString();
	}

	public static String formatDate(long datetime)
	{
		// Uses dateFormat, so the date is in the device's zone, unlike the UTC formats.
		return dateFormat.format(new Date(datetime));
	}

	/**
	 * Input is in meters; distUnit 0 converts to nautical miles, 1 to statute miles, and any other
	 * code keeps kilometers. Below one unit the output switches to a smaller unit, chosen by the
	 * unit's name string in the resources rather than by its code.
	 */
	public static String formatDistanceMetric(double distanceMeters, int distUnit)
	{
		Resources res = SynoVia.getAppContext().getResources();

		// Kilometers first, because both conversion factors below are defined per kilometer.
		double value = distanceMeters / 1000; // convert to km

		// convert km to nautical miles or miles
		if (distUnit == 0)
		{
			value = value / 1.852;
		}
		else if (distUnit == 1)
		{
			// Kilometers to nautical miles, then nautical miles to statute miles; e.g. 1.852 km
			// becomes 1.1533 mi.
			value = value / 1.852 * 1.153296464;
		}

		StringBuffer buffer = new StringBuffer();
		if (value < 1)
		{
			// less than 1km, nm or mi
			String unitName = res.getStringArray(R.array.entryvalues_list_distformat)[distUnit];
			// E.g. 800 m gives value 0.8, which becomes "800 m". The (int) cast truncates, so
			// 0.8009 km also shows 800.
			if (unitName.equals("km"))
			{
				// distance in meters
				buffer.append((int) (value * 1000));
				buffer.append(" m");
			}
			else if (unitName.equals("mi"))
			{
				// distance in feet
				buffer.append((int) (value * 5280));
				// 0.5 mi gives 2640 ft.
				buffer.append(" ft");
			}
			else
			{
				// distance unit remains
				DecimalFormatHelper.appendFormatted(threeDecimalFormat, value, buffer, ' ');
				unitName = res.getStringArray(R.array.entryvalues_list_distformat)[distUnit];
				buffer.append(unitName);
			}
			return buffer.toString();
		}
		// One unit or more gets one fraction digit followed by the unit name from the distformat
		// array.
		DecimalFormatHelper.appendFormatted(decimalFormat, value, buffer, ' ');
		String unitName = res.getStringArray(R.array.entryvalues_list_distformat)[distUnit];
		buffer.append(unitName);
		return buffer.toString();
	}

	/**
	 * Input is in kilometers (no /1000 here). The result has no unit name, and the cut-off
	 * compares the absolute value, so -0.5 also gets three decimals.
	 */
	public static String formatDistanceNumber(double distance, int distUnit)
	{
		// convert km to nautical miles or miles
		if (distUnit == 0)
		{
			distance = distance / 1.852;
		}
		else if (distUnit == 1)
		{
			distance = distance / 1.852 * 1.153296464;
		}
		StringBuffer sb = new StringBuffer();
		// E.g. 0.4 gives "0.400" and 12.34 gives "12.3".
		if (Math.abs(distance) < 1)
		{
			sb.append(threeDecimalFormat.format(distance));
			return sb.toString();
		}
		sb.append(decimalFormat.format(distance));
		return sb.toString();
	}

	/**
	 * Input in kilometers. Values under 1 after conversion get three decimals, otherwise one, and
	 * the unit name is appended. Unlike formatDistanceNumber, the test uses the signed value, so
	 * any negative distance takes the three-decimal path.
	 */
	public static String formatDistanceWithUnit(double distance, int distUnit)
	{
		Resources res = SynoVia.getAppContext().getResources();
		// convert km to nautical miles or miles
		if (distUnit == 0)
		{
			distance = distance / 1.852;
		}
		else if (distUnit == 1)
		{
			distance = distance / 1.852 * 1.153296464;
		}
		StringBuffer sb = new StringBuffer();
		String unitName;

		if (distance < 1)
		{
			DecimalFormatHelper.appendFormatted(threeDecimalFormat, distance, sb, ' ');
			unitName = res.getStringArray(R.array.entryvalues_list_distformat)[distUnit];
			sb.append(unitName);
			return sb.toString();
		}
		DecimalFormatHelper.appendFormatted(decimalFormat, distance, sb, ' ');
		unitName = res.getStringArray(R.array.entryvalues_list_distformat)[distUnit];
		sb.append(unitName);
		return sb.toString();
	}

	/**
	 * Returns three strings whose meaning depends on format: 0 decimal degrees, 1 degrees and
	 * minutes, 2 degrees, minutes and seconds, 3 UTM, 4 MGRS, 5 British grid, 6 Irish grid, 7
	 * Swiss grid, 8 plain five-decimal degrees.
	 */
	public static String[] formatPosition(Location loc, int format)
	{
		// define variable to save converted latitude,longitude
		String[] converted = new String[3];
		// Placeholders that remain for an unknown format code; slot 2 is never overwritten by any
		// branch.
		converted[0] = "Lat";
		converted[1] = "Lon";
		converted[2] = "Zone";

		// get loc latitude and longitude from location
		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();

		if (format == 0)
		{

			// decimal degrees - formatted
			double f_lat = Math.abs(loc.getLatitude());

			double f_lon = Math.abs(loc.getLongitude());

			// Absolute value with six decimals, followed by the hemisphere letter taken from the
			// sign of the original coordinate.
			StringBuffer sb = new StringBuffer();
			DecimalFormatHelper.appendFormatted(sixDecimalFormat, f_lat, sb, ' ');
			sb.append(loc.getLatitude() < 0.0 ? 'S' : 'N');
			converted[0] = sb.toString();

			sb = new StringBuffer();
			DecimalFormatHelper.appendFormatted(sixDecimalFormat, f_lon, sb, ' ');
			sb.append(loc.getLongitude() < 0.0 ? 'W' : 'E');
			converted[1] = sb.toString();
		}
		else if (format == 1)
		{
			double f_lat = Math.abs(loc.getLatitude());

			double f_lon = Math.abs(loc.getLongitude());

			// Whole degrees, then the fraction times 60 as minutes; e.g. 48.8584 gives 48 and
			// 51.504, so "48 51.504 N".
			StringBuffer sb = new StringBuffer();
			int dlat = (int) (f_lat);
			sb.append(dlat).append(' ').append(paddedThreeDecimalFormat.format((f_lat - dlat) * 60.0));
			sb.append(' ').append((loc.getLatitude() < 0.0 ? 'S' : 'N'));
			converted[0] = sb.toString();

			sb = new StringBuffer();
			int dlon = (int) (f_lon);
			sb.append(dlon).append(' ').append(paddedThreeDecimalFormat.format((f_lon - dlon) * 60.0));
			sb.append(' ').append((loc.getLongitude() < 0.0 ? 'W' : 'E'));
			converted[1] = sb.toString();
		}
		else if (format == 2)
		{
			double f_lat = Math.abs(loc.getLatitude());
			double f_lon = Math.abs(loc.getLongitude());

			// Continuing the example: minutes truncate to 51, and seconds are (0.8584 - 51/60) *
			// 3600 = 30.24, so "48 51 30.24 N".
			StringBuffer sb = new StringBuffer();
			int dlat = (int) (f_lat);
			int mlat = (int) ((f_lat - dlat) * 60.0);
			sb.append(dlat).append(' ').append(twoDigitFormat.format(mlat));
			sb.append(' ').append(paddedTwoDecimalFormat.format(((f_lat - dlat) - mlat / 60.0) * 3600.0));
			sb.append(' ').append((loc.getLatitude() < 0.0 ? 'S' : 'N'));
			converted[0] = sb.toString();

			sb = new StringBuffer();
			int dlon = (int) (f_lon);
			int mlon = (int) ((f_lon - dlon) * 60.0);
			sb.append(dlon).append(' ').append(twoDigitFormat.format(mlon));
			sb.append(' ').append(paddedTwoDecimalFormat.format(((f_lon - dlon) - mlon / 60.0) * 3600.0));
			sb.append(' ').append((loc.getLongitude() < 0.0 ? 'W' : 'E'));
			converted[1] = sb.toString();
		}
		else if (format == 3)
		{
			// UTM
			Bundle utm = latLonToUtm(loc.getLatitude(), loc.getLongitude());
			StringBuffer sb = new StringBuffer();
			// Slot 0 is the zone and easting, slot 1 the northing, both with two decimals; the
			// array index order matches latLonToUtm's northing-first layout.
			sb.append(utm.getString("UTM_ZONE")).append(' ').append(twoDecimalFormat.format(utm.getDoubleArray("UTM_VALUES")[1]));

			converted[0] = sb.toString();

			StringBuffer northingText = new StringBuffer();
			northingText.append(twoDecimalFormat.format(utm.getDoubleArray("UTM_VALUES")[0]));

			converted[1] = northingText.toString();

		}
		else if (format == 4)
		{
			// MGRS
			Bundle utm = latLonToUtm(latitude, longitude);
			String.format("%s %7.2f", utm.getString("UTM_ZONE"), utm.getDoubleArray("UTM_VALUES")[1]);
			String.format("%7.2f", utm.getDoubleArray("UTM_VALUES")[0]);
			// MGRS is derived from the UTM zone, easting and northing computed just above.
			int locutmZoneNumber = utm.getInt("UTM_ZONE_INT");
			double locutmEasting = utm.getDoubleArray("UTM_VALUES")[1];
			double locutmNorthing = utm.getDoubleArray("UTM_VALUES")[0];

			StringBuilder MGRS = new StringBuilder();

			// round to nearest 1 m
			double prec = Math.pow(10.0, 0);
			// prec is 1, so both values are rounded half-even to whole meters.
			double E = roundHalfEven(locutmEasting / prec) * prec;
			double N = roundHalfEven(locutmNorthing / prec) * prec;

			char[] gridLetters = { 'A', 'A', 'A' };
			gridLetters[0] = latitudeBand(latitude);

			// column letter set based on UTM zone number
			int set = locutmZoneNumber % 6;
			// Zones repeat the column letters every six zones, and a remainder of 0 means set 6.
			// Sets 1 and 4 start at 'A', 2 and 5 at 'J', and 3 and 6 at 'S'; these match
			// parseUtmPoint's letter ranges.
			if (set == 0)
				set = 6;
			int e100k;
			if (set == 1 || set == 4)
			{
				e100k = 65;
			}
			else if (set == 2 || set == 5)
			{
				e100k = 74;
			}
			else if (set == 3 || set == 6)
			{
				e100k = 83;
			}
			else
			{
				e100k = 65;
			}
			// row letters of even sets start 1500 km further
			double rowOffset = set % 2 == 0 ? 1.5E06 : 0.0;
			if (N == 1E07)
				N -= 1.0; // limit northing to 9999999
			// Row letters repeat every 2000 km (20 letters of 100 km), so only the position within
			// that cycle matters; e.g. 5540000 becomes 1540000.
			while (N >= 2E06)
				N -= 2E06;
			// Worked example with N = 1540000: an even set subtracts 1500000, leaving 40000, which
			// gives row 'A'. An odd set gives 15.4, i.e. 'P', which the two skips below move to
			// 'R'.
			double rowNorthing = N - rowOffset;
			if (rowNorthing < 0.0)
				rowNorthing += 2E06;
			gridLetters[2] = (char) (int) (rowNorthing / 100000.0 + 65.0);
			if (gridLetters[2] > 'H')
				gridLetters[2]++; // skip 'I'
			if (gridLetters[2] > 'N')
				gridLetters[2]++; // skip 'O'
			if (gridLetters[0] == 'V' && locutmZoneNumber == 31 && E == 500000.0)
				E -= 1.0; // fix special case
			// E / 100000 gives 1 to 8 for normal eastings. E.g. 512345 in set 1 gives 5 - 1 + 'A'
			// = 'E'. In set 2, 612345 gives 'O', which the next line moves to 'P'.
			gridLetters[1] = (char) ((char) (int) (E / 100000.0) - 1 + e100k);
			if (e100k == 74 && gridLetters[1] > 'N')
				gridLetters[1]++; // skip 'O' in column names

			// Meters within the 100 km square; values that would print as 100000 are capped at
			// 99999 to keep five digits.
			double eX = E % 100000.0;
			if (eX >= 99999.5)
				eX = 99999.0;
			double nX = rowNorthing % 100000.0;
			if (nX >= 99999.5)
				nX = 99999.0;

			// E.g. "32U NU 12345 40000": zone and band, column and row letters, then two
			// zero-padded five-digit groups.
			MGRS.append(locutmZoneNumber).append(gridLetters[0]).append(' ').append(gridLetters[1]).append(gridLetters[2]).append(' ')
					.append(String.format("%05d", (int) eX)).append(' ').append(String.format("%05d", (int) nX));
			converted[0] = MGRS.toString();
			converted[1] = "";
			// Returning here has the same effect as falling through: slot 2 still holds the
			// placeholder.
			return converted;
		}
		else if (format == 5)
		{
			// British national grid: WGS 84 to OSGB36 (Helmert transformation)
			double f_lat = loc.getLatitude();
			double f_lon = loc.getLongitude();
			// The British branch first converts the WGS84 position to Earth-centred X, Y, Z at
			// zero height.
			double phi = Math.toRadians(f_lat);
			double lambda = Math.toRadians(f_lon);
			double nu = 6.378137E06 / Math.sqrt(1.0 - sinSquared(phi) * 0.00669438);
			double nuH = nu + 0.0;
			double xi = Math.cos(lambda) * (Math.cos(phi) * nuH);
			double yi = Math.sin(lambda) * (Math.cos(phi) * nuH);
			double zi = Math.sin(phi) * (nu * 0.99330562 + 0.0);
			// Same parameters as in parseGridRef with every sign flipped and the reciprocal scale,
			// so the transform runs from WGS84 towards the grid's datum.
			double rx = Math.toRadians(-4.172222e-05);
			double ry = Math.toRadians(-6.861111e-05);
			double rz = Math.toRadians(-0.00023391666);
			double negRx = -rx;
			double xp = ry * zi + (negRx * yi + (xi * 1.0000204894 + -446.448));
			double yp = negRx * zi + (yi * 1.0000204894 + (rz * xi + 124.157));
			double zp = zi * 1.0000204894 + (rx * yi + (-ry * xi + -542.06));
			// Back to latitude and longitude on the grid's ellipsoid: the longitude directly, the
			// latitude by nine fixed iterations like those in parseGridRef.
			double lonDegrees = Math.toDegrees(Math.atan(yp / xp));
			double p = VectorMath.sqrtProductPlus(yp, yp, xp * xp);
			double PHI = Math.atan(zp / (0.9933294599258509 * p));
			for (int i = 1; i < 10; i++)
			{
				double nu2 = 6.377563396E06 / Math.sqrt(1.0 - sinSquared(PHI) * 0.006670540074149084) * 0.006670540074149084;
				PHI = Math.atan((Math.sin(PHI) * nu2 + zp) / p);
			}
			double[] osgbLatLon = { Math.toDegrees(PHI), lonDegrees };

			// OSGB36 lat/lon to national grid (transverse mercator on Airy 1830)
			double lat0 = Math.toRadians(49.0);
			double lon0 = Math.toRadians(-2.0);
			double phiO = Math.toRadians(osgbLatLon[0]);
			double lambdaO = Math.toRadians(osgbLatLon[1]);
			// v, n3 and eta2 mean the same as in parseGridRef, but here they are evaluated at the
			// point's own latitude.
			double v = Math.pow(1.0 - sinSquared(phiO) * 0.006670540074149084, -0.5) * 6.375020480988971E06;
			double rhoBase = 1.0 - sinSquared(phiO) * 0.006670540074149084;
			double n3 = v / (Math.pow(rhoBase, -1.5) * 6.332495651397012E06);
			double eta2 = n3 - 1.0;
			// m1 to m5 are the same meridional arc series as parseGridRef's loop; termI adds the
			// -100 km false northing to that arc.
			double dLat = phiO - lat0;
			double m1 = Math.sin(dLat) * 0.0050280722824740985;
			double sLat = lat0 + phiO;
			double m2 = 1.0016767257673973 * dLat - Math.cos(sLat) * m1;
			double m3 = Math.sin(dLat * 2.0) * 5.258157614724851e-06;
			double m4 = Math.cos(2.0 * sLat) * m3 + m2;
			double m5 = Math.sin(dLat * 3.0) * 6.83150200284311e-09;
			double termI = (m4 - Math.cos(sLat * 3.0) * m5) * 6.353722489488311E06 + -100000.0;
			double termII = Math.cos(phiO) * (Math.sin(phiO) * (v / 2.0));
			double termIII = (9.0 * eta2 + (5.0 - tanSquared(phiO))) * (Math.pow(Math.cos(phiO), 3.0) * (Math.sin(phiO) * (v / 24.0)));
			double termIIIA = (Math.pow(Math.tan(phiO), 4.0) + (61.0 - tanSquared(phiO) * 58.0))
					* (Math.pow(Math.cos(phiO), 5.0) * (Math.sin(phiO) * (v / 720.0)));
			double termIV = Math.cos(phiO) * v;
			double termV = (n3 - tanSquared(phiO)) * (Math.pow(Math.cos(phiO), 3.0) * (v / 6.0));
			double termVI = (14.0 * eta2 + (Math.pow(Math.tan(phiO), 4.0) + (5.0 - tanSquared(phiO) * 18.0)) - tanSquared(phiO) * 58.0 * eta2)
					* (Math.pow(Math.cos(phiO), 5.0) * (v / 120.0));
			double dLon = lambdaO - lon0;
			// Northing is termI plus the termII, termIII and termIIIA terms in powers 2, 4 and 6
			// of dLon. Easting starts from termIV times dLon plus the 400 km false easting and
			// adds the termV and termVI terms in powers 3 and 5.
			double north = GeoMath.addPowerTerm(dLon, 6.0, termIIIA,
					GeoMath.addPowerTerm(dLon, 4.0, termIII, GeoMath.addPowerTerm(dLon, 2.0, termII, termI)));
			double east = GeoMath.addPowerTerm(dLon, 5.0, termVI, GeoMath.addPowerTerm(dLon, 3.0, termV, termIV * dLon + 400000.0));

			// Index of the 100 km square; only squares 0 to 6 east and 0 to 12 north get letters,
			// anything else prints "--". E.g. east 493292 and north 366143 give squares 4 and 3.
			double eastSquares = east / 100000.0;
			double floorEast = Math.floor(eastSquares);
			double northSquares = north / 100000.0;
			double floorNorth = Math.floor(northSquares);

			String gridRef;
			if (!(floorEast < 0.0) && !(floorEast > 6.0) && !(floorNorth < 0.0) && !(floorNorth > 12.0))
			{
				int abE = (int) Math.floor(eastSquares);
				int abN = (int) Math.floor(northSquares);

				// 500 km square letter
				int majorLetter = abN < 5 ? abE < 5 ? 83 : 84 : abN < 10 ? abE < 5 ? 78 : 79 : 72;
				// 100 km square letter, skipping 'I'
				int rowStart = (4 - abN % 5) * 5 + 65;
				// Continuing the example, rowStart is (4 - 3) * 5 + 65 = 70 and letterCode is 74.
				// Since that is at or past 'I' it becomes 75, 'K', giving "SK".
				int letterCode = abE % 5 + rowStart;
				char minorLetter = (char) (letterCode >= 73 ? letterCode + 1 : letterCode);

				// Meters within the square, rounded to the nearest meter: 493292 - 400000 gives
				// 93292.
				double eastingDigits = Math.floor(east - abE * 100000 + 0.5);
				double northingDigits = Math.floor(north - abN * 100000 + 0.5);

				// The local variable holds the same shared static instance; the northing is
				// formatted with it and appended directly after the helper's easting output.
				DecimalFormat fiveDigitFormat = GeoFormat.fiveDigitFormat;
				StringBuffer sb = new StringBuffer();

				sb.append((char) majorLetter);
				sb.append(minorLetter);
				sb.append(' ');
				DecimalFormatHelper.appendFormatted(fiveDigitFormat, eastingDigits, sb, ' ');
				gridRef = sb.append(fiveDigitFormat.format(northingDigits)).toString();
			}
			else
			{
				gridRef = "--";
			}
			converted[0] = gridRef;
			converted[1] = "";

		}
		else if (format == 6)
		{
			// Irish grid
			double f_lat = loc.getLatitude();
			double f_lon = loc.getLongitude();

			String gridRef;
			// Only positions inside this latitude and longitude box are converted; outside it the
			// result is "--".
			if (!(f_lat > 55.70478042) && !(f_lat < 51.2185403) && !(f_lon > -4.81914048) && !(f_lon < -10.86344068))
			{
				// WGS 84 to cartesian coordinates
				double latin = Math.toRadians(f_lat);
				double lonin = Math.toRadians(f_lon);
				double vTTET = 6.378137E06 / Math.sqrt(1.0 - sinSquared(latin) * 0.00669438);
				double vH = vTTET + 0.0;
				double xi = Math.cos(lonin) * (Math.cos(latin) * vH);
				double yi = Math.sin(lonin) * (Math.cos(latin) * vH);
				double zi = Math.sin(latin) * (vTTET * 0.99330562 + 0.0);

				// Helmert parameters applied in reverse direction
				double sign = -1;
				double delta_x = 482.53 * sign;
				double delta_y = -130.596 * sign;
				double delta_z = 564.557 * sign;
				double ds = -8.15 * sign / 1E06;
				double rx = Math.toRadians(-0.00028944444444444444) * sign;
				double ry = Math.toRadians(-5.9444444444444445e-05) * sign;
				double rz = Math.toRadians(-0.00017527777777777778);
				// ds is in parts per million: -8.15 flipped by sign gives 8.15e-6, so scale is
				// 1.00000815.
				double scale = ds + 1.0;
				double negRx = -rx;
				double xp = ry * zi + (negRx * yi + (xi * scale + delta_x));
				double yp = negRx * zi + (yi * scale + (rz * sign * xi + delta_y));
				double zp = zi * scale + (rx * yi + (-ry * xi + delta_z));

				double lonDegrees = Math.toDegrees(Math.atan(yp / xp));
				double p = VectorMath.sqrtProductPlus(yp, yp, xp * xp);
				double PHIQ = Math.atan(zp / (0.99332945985 * p));
				// Nine fixed iterations of the latitude on the grid's ellipsoid, as in the British
				// branch.
				for (int i = 1; i < 10; i++)
				{
					double nu = 6.377340189E06 / Math.sqrt(1.0 - sinSquared(PHIQ) * 0.00667054015) * 0.00667054015;
					PHIQ = Math.atan((Math.sin(PHIQ) * nu + zp) / p);
				}
				double[] irishLatLon = { Math.toDegrees(PHIQ), lonDegrees };

				// lat/lon to Irish grid (transverse mercator)
				double lat0 = Math.toRadians(53.5);
				// The projection origin for this grid. termI adds 250 km false northing and east
				// starts from 200 km false easting; otherwise the series matches the British
				// branch.
				double lon0 = Math.toRadians(-8.0);
				double phiI = Math.toRadians(irishLatLon[0]);
				double lambdaI = Math.toRadians(irishLatLon[1]);
				double v = Math.pow(1.0 - sinSquared(phiI) * 0.00667054015, -0.5) * 6.377563395906615E06;
				double rhoBase = 1.0 - sinSquared(phiI) * 0.00667054015;
				double n3 = v / (Math.pow(rhoBase, -1.5) * 6.33502160321505E06);
				double eta2 = n3 - 1.0;
				double dLat = phiI - lat0;
				double m1 = Math.sin(dLat) * 0.005028072448522802;
				double sLat = lat0 + phiI;
				double m2 = 1.0016767258227932 * dLat - Math.cos(sLat) * m1;
				double m3 = Math.sin(dLat * 2.0) * 5.258157961727816e-06;
				double m4 = Math.cos(2.0 * sLat) * m3 + m2;
				double m5 = Math.sin(dLat * 3.0) * 6.8315026785284186e-09;
				double termI = (m4 - Math.cos(sLat * 3.0) * m5) * 6.356256908205645E06 + 250000.0;
				double termII = Math.cos(phiI) * (Math.sin(phiI) * (v / 2.0));
				double termIII = (9.0 * eta2 + (5.0 - tanSquared(phiI))) * (Math.pow(Math.cos(phiI), 3.0) * (Math.sin(phiI) * (v / 24.0)));
				double termIIIA = (Math.pow(Math.tan(phiI), 4.0) + (61.0 - tanSquared(phiI) * 58.0))
						* (Math.pow(Math.cos(phiI), 5.0) * (Math.sin(phiI) * (v / 720.0)));
				double termIV = Math.cos(phiI) * v;
				double termV = (n3 - tanSquared(phiI)) * (Math.pow(Math.cos(phiI), 3.0) * (v / 6.0));
				double termVI = (eta2 * 14.0 + (Math.pow(Math.tan(phiI), 4.0) + (5.0 - tanSquared(phiI) * 18.0)) - tanSquared(phiI) * 58.0 * eta2)
						* (Math.pow(Math.cos(phiI), 5.0) * (v / 120.0));
				double dLon = lambdaI - lon0;
				double north = GeoMath.addPowerTerm(dLon, 6.0, termIIIA,
						GeoMath.addPowerTerm(dLon, 4.0, termIII, GeoMath.addPowerTerm(dLon, 2.0, termII, termI)));
				double east = GeoMath.addPowerTerm(dLon, 5.0, termVI, GeoMath.addPowerTerm(dLon, 3.0, termV, termIV * dLon + 200000.0));

				// letter of the 100 km square within the 500 km square, skipping 'I'
				double eastSquares = east / 500000.0;
				double northSquares = north / 500000.0;
				Math.floor(eastSquares);
				Math.floor(northSquares);
				// The position within its 500 km block is split into a 5 by 5 grid of 100 km
				// cells. Letters run from the top row, so the row index counts down from 20.
				// Worked example: east 316000 and north 234000 give column floor(0.632 * 5) = 3
				// and row floor(0.468 * 5) = 2. rowBase is then 10 and the index 13, which the
				// next line lifts past 'I' to 14, 'O'.
				double rowBase = 20.0 - Math.floor((northSquares - Math.floor(northSquares)) * 5.0) * 5.0;
				double letterIndex = Math.floor((eastSquares - Math.floor(eastSquares)) * 5.0) + rowBase;
				double adjustedIndex = letterIndex > 7.5 ? letterIndex + 1.0 : letterIndex;

				// E.g. "O 16000 34000": the letter, then the meters within the 100 km square, each
				// through the five-digit pattern, which also rounds fractions.
				gridRef = new StringBuffer().append((char) (int) (adjustedIndex + 65.0)).append(' ')
						.append(fiveDigitFormat.format(east % 100000.0)).append(' ').append(fiveDigitFormat.format(north % 100000.0))
						.toString();
			}
			else
			{
				gridRef = "--";
			}

			converted[0] = gridRef;
			converted[1] = "";
		}
		else if (format == 7)
		{
			// Swiss grid
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();
			double alt = loc.getAltitude();

			double[] swiss = new double[3];

			// Degrees become sexagesimal DD.MMSS and then whole seconds, so the polynomial works
			// in arc-seconds.
			double latSeconds = dmsToSeconds(degreesToDms(lat));
			double lonSeconds = dmsToSeconds(degreesToDms(lon));
			// Seconds relative to the projection origin, in units of 10000". swiss[0] is the
			// easting, swiss[1] the northing and swiss[2] the height.
			double latAux = (latSeconds - 169028.66) / 10000.0;
			double lonAux = (lonSeconds - 26782.5) / 10000.0;

			// swiss[0], the easting, is a polynomial in lonAux and latAux with terms up to the
			// third power.
			swiss[0] = MathUtils.subtractPowerTerm(lonAux, 3.0, 44.54,
					MathUtils.subtractPowerTerm(latAux, 2.0, lonAux * 0.36, 211455.93 * lonAux + 600072.37 - 10938.51 * lonAux * latAux));

			latSeconds = dmsToSeconds(degreesToDms(lat));
			lonSeconds = dmsToSeconds(degreesToDms(lon));
			latAux = (latSeconds - 169028.66) / 10000.0;
			lonAux = (lonSeconds - 26782.5) / 10000.0;

			// swiss[1], the northing, is the matching polynomial with latAux terms up to the third
			// power and a lonAux squared term.
			swiss[1] = GeoMath.addPowerTerm(latAux, 3.0, 119.79,
					GeoMath.addPowerTerm(latAux, 2.0, 76.63, GeoMath.addPowerTerm(lonAux, 2.0, 3745.25, 308807.95 * latAux + 200147.07))
							- Math.pow(lonAux, 2.0) * 194.56 * latAux);

			double latDms = degreesToDms(lat);
			double lonDms = degreesToDms(lon);
			swiss[2] = (dmsToSeconds(latDms) - 169028.66) / 10000.0 * 6.94
					+ ((dmsToSeconds(lonDms) - 26782.5) / 10000.0 * 2.73 + (alt - 49.55));

			if (swiss[0] == 0.0 && swiss[1] == 0.0)
			{
				// no data yet
				converted[0] = "--";
				converted[1] = "";
			}
			else
			{
				// Both coordinates print as six-digit integers, e.g. 600072.37 becomes "600072".
				converted[0] = sixDigitFormat.format(swiss[0]);
				converted[1] = sixDigitFormat.format(swiss[1]);
			}
		}
		else if (format == 8)
		{
			// Raw signed degrees with five decimals and '.', latitude and longitude in separate
			// slots.
			converted[0] = preciseFormat.format(loc.getLatitude());
			converted[1] = preciseFormat.format(loc.getLongitude());
		}
		return converted;
	}

	/**
	 * Eight-degree bands from 'C' at -80 to 'X', skipping 'I' and 'O'. 'X' reaches up to 84
	 * inclusive. Latitudes below -80 or above 84, and NaN, give 'Z'. E.g. 50.1 gives 'U'.
	 */
	public static char latitudeBand(double latitude)
	{
		char letterDesignator = 'Z';
		if ((84 >= latitude) && (latitude >= 72))
			letterDesignator = 'X';
		else if ((72 > latitude) && (latitude >= 64))
			letterDesignator = 'W';
		else if ((64 > latitude) && (latitude >= 56))
			letterDesignator = 'V';
		else if ((56 > latitude) && (latitude >= 48))
			letterDesignator = 'U';
		else if ((48 > latitude) && (latitude >= 40))
			letterDesignator = 'T';
		else if ((40 > latitude) && (latitude >= 32))
			letterDesignator = 'S';
		else if ((32 > latitude) && (latitude >= 24))
			letterDesignator = 'R';
		else if ((24 > latitude) && (latitude >= 16))
			letterDesignator = 'Q';
		else if ((16 > latitude) && (latitude >= 8))
			letterDesignator = 'P';
		else if ((8 > latitude) && (latitude >= 0))
			letterDesignator = 'N';
		else if ((0 > latitude) && (latitude >= -8))
			letterDesignator = 'M';
		else if ((-8 > latitude) && (latitude >= -16))
			letterDesignator = 'L';
		else if ((-16 > latitude) && (latitude >= -24))
			letterDesignator = 'K';
		else if ((-24 > latitude) && (latitude >= -32))
			letterDesignator = 'J';
		else if ((-32 > latitude) && (latitude >= -40))
			letterDesignator = 'H';
		else if ((-40 > latitude) && (latitude >= -48))
			letterDesignator = 'G';
		else if ((-48 > latitude) && (latitude >= -56))
			letterDesignator = 'F';
		else if ((-56 > latitude) && (latitude >= -64))
			letterDesignator = 'E';
		else if ((-64 > latitude) && (latitude >= -72))
			letterDesignator = 'D';
		else if ((-72 > latitude) && (latitude >= -80))
			letterDesignator = 'C';
		return letterDesignator;
	}

	/**
	 * One decimal with '.' in any locale; unit 1 converts meters to feet first, e.g. 100 m gives
	 * "328.1".
	 */
	public static String formatHeightPrecise(double height, int heightUnit)
	{
		double value = height;
		// check value is in meters or feet
		if (heightUnit == 1)
		{
			value = value * 3.280839895;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(decimalFormatDot.format(value));
		return sb.toString();
	}

	/**
	 * Adds 0.5 and truncates, which rounds halves up for positive values: 12.5 gives "13" and 12.4
	 * gives "12".
	 */
	public static String formatHeightRounded(double height, int heightUnit)
	{
		double value = height;
		// check value is in meters or feet
		if (heightUnit == 1)
		{
			value = value * 3.280839895;
		}
		StringBuffer sb = new StringBuffer();
		sb.append((int) (value + 0.5));
		return sb.toString();
	}

	/**
	 * Above 99.9 the value is rounded to a whole number, e.g. 123.6 gives "124" and 99.95 gives
	 * "100". At or below 99.9 it keeps one decimal, e.g. "5.0".
	 */
	public static String formatHeightValue(double height, int heightUnit)
	{
		double value = height;
		// check value is in meters or feet
		if (heightUnit == 1)
		{
			value = value * 3.280839895;
		}
		DecimalFormat localFormat;
		if (value > 99.9)
		{
			localFormat = twoDigitFormat;
		}
		else
		{
			localFormat = decimalFormat;
		}
		return localFormat.format(value);
	}

	/**
	 * Above 99.9 the value is truncated, not rounded (123.6 gives "123"), followed by a space and
	 * the unit name. Smaller values go through DecimalFormatHelper with one decimal and then the
	 * unit name.
	 */
	public static String formatHeightWithUnit(double height, int heightUnit)
	{
		Resources res = SynoVia.getAppContext().getResources();

		double value = height;
		// check value is in meters or feet
		if (heightUnit == 1)
		{
			value = value * 3.280839895;
		}
		StringBuffer sb = new StringBuffer();
		String unitName;
		if (value > 99.9)
		{
			sb.append((int) value);
			sb.append(' ');
			unitName = res.getStringArray(R.array.entryvalues_list_altmeasure)[heightUnit];
			sb.append(unitName);
			return sb.toString();
		}
		DecimalFormatHelper.appendFormatted(decimalFormat, value, sb, ' ');
		unitName = res.getStringArray(R.array.entryvalues_list_altmeasure)[heightUnit];
		sb.append(unitName);
		return sb.toString();
	}

	public static String decodeSpaces(String text)
	{
		// Only '+' is turned into a space; percent escapes are left as they are.
		return text.replace("+", " ");
	}

	// convert decimal degrees to the sexagesimal notation DD.MMSS
	public static double degreesToDms(double coordinates)
	{
		// floor is used for both parts, so negative inputs count down from the next lower whole
		// degree. Worked example: 46.9511 gives 46 degrees, 57.066 minutes truncated to 57, and
		// 3.96 seconds, returned as 46 + 0.57 + 0.000396 = 46.570396.
		double rawDegrees = (int) Math.floor(coordinates);
		double minutes = (coordinates - rawDegrees) * 60.0;
		double degrees = (int) Math.floor(minutes);
		return (minutes - degrees) * 60.0 / 10000.0 + (degrees / 100.0 + rawDegrees);
	}

	// convert the sexagesimal notation DD.MMSS to seconds
	public static double dmsToSeconds(double coordinates)
	{
		// Reverses degreesToDms: 46.570396 gives 46 * 3600 + 57 * 60 + 3.96 = 169023.96 seconds.
		double degrees = Math.floor(coordinates);
		double minutesSeconds = (coordinates - degrees) * 100.0;
		double minutes = Math.floor(minutesSeconds);
		return degrees * 3600.0 + (minutes * 60.0 + (minutesSeconds - minutes) * 100.0);
	}

	/**
	 * E.g. 18.52 km gives 10 nautical miles.
	 */
	public static double kmToNauticalMiles(double distance)
	{
		// distance is in kilometers. nautical mile = 1852m
		return distance / 1.852;
	}

	/**
	 * The input is an area in square kilometers. Unit 0 multiplies by 1/1.852², unit 1 by 0.386,
	 * unit 3 by one million, and unit 2 leaves it unchanged. E.g. 2 km² in unit 0 gives 0.583,
	 * printed "0.583" since it is below 1. No unit name is appended.
	 */
	public static String formatScaledValue(double value, int distanceUnit)
	{
		Resources res = SynoVia.getAppContext().getResources();
		// convert square kilometers to the selected unit
		if (distanceUnit == 0)
		{
			value = value * 0.2915533495981;
		}
		else if (distanceUnit == 1)
		{
			value = value * 0.386;
		}
		else if (distanceUnit == 3)
		{
			value = value * 1000000;
		}
		StringBuffer sb = new StringBuffer();
		if (value < 1)
		{
			sb.append(threeDecimalFormat.format(value));
			return sb.toString();
		}
		sb.append(decimalFormat.format(value));
		return sb.toString();
	}

	/**
	 * Every conversion goes through knots (m/s divided by 0.51444); mph and km/h scale knots
	 * again. Unit 4 gives minutes per kilometer and 5 minutes per mile: 3 m/s is 5.83 knots, so
	 * 32.398 / 5.83 = 5.56 min/km. For units 4 and 5 a speed of zero divides by zero and returns
	 * Infinity. Unit 3 and unknown codes keep m/s.
	 */
	public static double convertSpeedAbs(double metersPerSecond, int speedunit)
	{
		double speed = metersPerSecond;

		if (speedunit == 0)
		{
			// convert to knots
			speed = metersPerSecond / 0.51444;
		}
		else if (speedunit == 1)
		{
			// convert to mph
			speed = metersPerSecond / 0.51444 * 1.153296464;
		}
		else if (speedunit == 2)
		{
			// convert to km/h
			speed = metersPerSecond / 0.51444 * 1.850000023841858;
		}
		else if (speedunit == 4)
		{
			// convert to minutes per km
			speed = 32.397688100977 / (metersPerSecond / 0.51444);
		}
		else if (speedunit == 5)
		{
			// convert to minutes per mile
			speed = 52.139024959179 / (metersPerSecond / 0.51444);
		}
		// use absolute value
		return Math.abs(speed);
	}

	/**
	 * Same conversions as convertSpeedAbs, then one decimal without a unit name, e.g. 3 m/s in
	 * unit 0 gives "5.8".
	 */
	public static String formatSpeedAbs(double metersPerSecond, int speedunit)
	{
		double speed = metersPerSecond;

		if (speedunit == 0)
		{
			// convert to knots
			speed = metersPerSecond / 0.51444;
		}
		else if (speedunit == 1)
		{
			// convert to mph
			speed = metersPerSecond / 0.51444 * 1.153296464;
		}
		else if (speedunit == 2)
		{
			// convert to km/h
			speed = metersPerSecond / 0.51444 * 1.850000023841858;
		}
		else if (speedunit == 4)
		{
			// convert to minutes per km
			speed = 32.397688100977 / (metersPerSecond / 0.51444);
		}
		else if (speedunit == 5)
		{
			// convert to minutes per mile
			speed = 52.139024959179 / (metersPerSecond / 0.51444);
		}
		String speed_text = decimalFormat.format(Math.abs(speed));

		StringBuffer sb = new StringBuffer();
		sb.append(speed_text);

		// use only speed without unit name and absolute value
		return sb.toString();
	}

	/**
	 * Here unit 4 means Beaufort force, not pace, and is printed as a truncated integer. Unit 5 is
	 * not converted. Negative speeds keep their sign except under Beaufort, where they count as
	 * force 0.
	 */
	public static String formatSpeedOrInt(double metersPerSecond, int speedunit)
	{
		Resources res = SynoVia.getAppContext().getResources();

		double speed = metersPerSecond;

		if (speedunit == 0)
		{
			// convert to knots
			speed = metersPerSecond / 0.51444;
		}
		else if (speedunit == 1)
		{
			// convert to mph
			speed = metersPerSecond / 0.51444 * 1.153296464;
		}
		else if (speedunit == 2)
		{
			// convert to km/h
			speed = metersPerSecond / 0.51444 * 1.850000023841858;
		}
		else if (speedunit == 4)
		{
			// convert to beaufort scale
			speed = windSpeedToBeaufort(metersPerSecond);
		}
		StringBuffer sb = new StringBuffer();
		if (speedunit == 4)
		{
			// show integer number instead of float number
			sb.append((int) speed);
		}
		else
		{
			sb.append(decimalFormat.format(speed));
		}
		return sb.toString();
	}

	/**
	 * A negative input starts from speed 0 before conversion. The result is made non-negative,
	 * printed with one decimal, and followed by a space and the unit name from the speedformat
	 * array.
	 */
	public static String formatSpeedWithUnit(double metersPerSecond, int speedunit)
	{
		Resources res = SynoVia.getAppContext().getResources();
		double speed = 0.0;

		if (!(metersPerSecond < 0))
		{
			speed = metersPerSecond;
		}
		if (speedunit == 0)
		{
			// convert to knots
			speed = speed / 0.51444;
		}
		else if (speedunit == 1)
		{
			// convert to mph
			speed = 1.153296464 * (metersPerSecond / 0.51444);
		}
		else if (speedunit == 2)
		{
			// convert to km/h
			speed = speed / 0.51444 * 1.850000023841858;
		}
		else if (speedunit == 4)
		{
			// convert to minutes per km
			speed = 32.397688100977 / (speed / 0.51444);
		}
		else if (speedunit == 5)
		{
			// convert to minutes per mile
			speed = 52.139024959179 / (speed / 0.51444);
		}
		speed = Math.abs(speed);

		StringBuffer sb = new StringBuffer();
		sb.append(decimalFormat.format(speed));
		String speedunit_text = res.getStringArray(R.array.entryvalues_list_speedformat)[speedunit];
		sb.append(' ');
		sb.append(speedunit_text);
		return sb.toString();
	}

	public static String formatTime(long timestamp)
	{
		// Formats in the device's zone, so the input is treated as a point in time, not a
		// duration.
		return timeFormat.format(new Date(timestamp));
	}

	/**
	 * Durations are formatted as UTC clock times, so anything of 24 hours or more wraps, e.g. 25
	 * hours shows "01:00:00". When distUnit is 1 and the duration exceeds one hour, seconds are
	 * dropped: 5400000 ms gives "01:30".
	 */
	public static String formatElapsed(long timeElapsed, int distUnit)
	{
		SimpleDateFormat formatter;
		if (distUnit == 1 && timeElapsed > 3600 * 1000)
		{
			formatter = shortTimeFormat;
		}
		else
		{
			// use UTC formatter to show correct elapsed times
			formatter = utcTimeFormat;
		}
		return formatter.format(new Date(timeElapsed));
	}

	/**
	 * Parses value as UTC and returns epoch milliseconds. parse with a ParsePosition does not need
	 * to consume the whole string, so trailing text is ignored. A failed parse leaves the
	 * position's index at 0, so the retry starts from the beginning.
	 */
	public static long parseDateTime(String value, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		ParsePosition position = new ParsePosition(0);
		java.util.Date date = format.parse(value, position);
		if (date == null)
		{
			// retry without the fractional part of the pattern
			String shortPattern = pattern.substring(0, pattern.lastIndexOf('.'));
			SimpleDateFormat shortFormat = new SimpleDateFormat(shortPattern);
			shortFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = shortFormat.parse(value, position);
			if (date == null)
			{
				// The error index comes from the retry with the shortened pattern.
				throw new IllegalArgumentException("Invalid dateTime value: '" + value + "' (at position "
						+ position.getErrorIndex() + ")");
			}
		}
		return date.getTime();
	}

	/**
	 * Negative speeds are clamped to 0 first. Unit 4 shows the Beaufort force as an integer plus a
	 * space; the other units use one decimal through DecimalFormatHelper. Both are followed by the
	 * unit name from the windspeedformat array.
	 */
	public static String formatWindSpeed(double metersPerSecond, int speedunit)
	{
		Resources res = SynoVia.getAppContext().getResources();
		double speed = metersPerSecond;
		if (speed < 0.0)
		{
			speed = 0.0;
		}
		if (speedunit == 0)
		{
			// convert to knots
			speed = speed / 0.51444;
		}
		else if (speedunit == 1)
		{
			// convert to mph
			speed = speed / 0.51444 * 1.153296464;
		}
		else if (speedunit == 2)
		{
			// convert to km/h
			speed = speed / 0.51444 * 1.850000023841858;
		}
		else if (speedunit == 4)
		{
			// convert to Beaufort
			speed = windSpeedToBeaufort(speed);
		}
		StringBuffer sb = new StringBuffer();
		String speed_unit;
		if (speedunit == 4)
		{ // beaufort scale
			sb.append((int) (speed));
			sb.append(' ');
			speed_unit = res.getStringArray(R.array.entryvalues_list_windspeedformat)[speedunit];
		}
		else
		{
			DecimalFormatHelper.appendFormatted(decimalFormat, speed, sb, ' ');
			speed_unit = res.getStringArray(R.array.entryvalues_list_windspeedformat)[speedunit];
		}
		sb.append(speed_unit);
		return sb.toString();
	}

	// convert wind speed in m/s to the Beaufort scale
	public static double windSpeedToBeaufort(double windSpeed)
	{
		// A speed exactly at a threshold belongs to the higher force, e.g. 8.0 gives 5, while 7.99
		// gives 4; 32.7 and above give 12.
		return windSpeed < 0.3 ? 0.0
				: windSpeed < 1.6 ? 1.0
				: windSpeed < 3.4 ? 2.0
				: windSpeed < 5.5 ? 3.0
				: windSpeed < 8.0 ? 4.0
				: windSpeed < 10.8 ? 5.0
				: windSpeed < 13.9 ? 6.0
				: windSpeed < 17.2 ? 7.0
				: windSpeed < 20.8 ? 8.0
				: windSpeed < 24.5 ? 9.0
				: windSpeed < 28.5 ? 10.0
				: windSpeed < 32.7 ? 11.0
				: 12.0;
	}

	// return a representative wind speed for the given Beaufort force
	public static double beaufortSpeed(int windSpeed)
	{
		// Each value lies inside windSpeedToBeaufort's band for that force, so converting it back
		// returns the same force; e.g. 7.5 falls between 5.5 and 8.0, force 4. Force 0 and
		// anything outside 1 to 12 give 0.0.
		return windSpeed == 1 ? 1.0
				: windSpeed == 2 ? 3.0
				: windSpeed == 3 ? 5.0
				: windSpeed == 4 ? 7.5
				: windSpeed == 5 ? 10.0
				: windSpeed == 6 ? 13.0
				: windSpeed == 7 ? 17.0
				: windSpeed == 8 ? 20.0
				: windSpeed == 9 ? 24.0
				: windSpeed == 10 ? 28.0
				: windSpeed == 11 ? 32.0
				: windSpeed == 12 ? 35.0
				: 0.0;
	}

	// convert m/s to knots
	public static double toKnots(double speed)
	{
		// E.g. 5.1444 gives 10 knots.
		return speed / 0.51444;
	}

	/**
	 * Unlike convertSpeedAbs, the sign is kept and unit 4 yields a Beaufort force; unit 5 and
	 * unknown codes return the input unchanged.
	 */
	public static double convertWindSpeed(double metersPerSecond, int speedunit)
	{
		Resources res = SynoVia.getAppContext().getResources();

		double speed = metersPerSecond;

		if (speedunit == 0)
		{
			// convert to knots
			speed = metersPerSecond / 0.51444;
		}
		else if (speedunit == 1)
		{
			// convert to mph
			speed = metersPerSecond / 0.51444 * 1.153296464;
		}
		else if (speedunit == 2)
		{
			// convert to km/h
			speed = metersPerSecond / 0.51444 * 1.850000023841858;
		}
		else if (speedunit == 4)
		{
			// convert to Beaufort
			speed = windSpeedToBeaufort(metersPerSecond);
		}

		return speed;
	}

	/**
	 * Round given x value to an integer, using half-even rounding.
	 *
	 * @param x The initial value.
	 */
	public static int roundHalfEven(double x)
	{
		// The (int) cast truncates toward zero, and the remainder decides. 2.6 gives 3, 2.5 gives
		// 2 and 3.5 gives 4, since exact halves go to the even neighbour. formatPosition applies
		// it to non-negative UTM values.
		int xInt = (int) x;
		double remainder = x - xInt;
		if (remainder > 0.5)
		{
			return (xInt + 1);
		}
		else if (remainder == 0.5 && xInt % 2 == 1)
		{
			return (xInt + 1);
		}
		return xInt;
	}

	public static GeoPoint updateLocation(Location location, GeoPoint point)
	{
		// With null a new GeoPoint is created, otherwise the caller's object is updated in place;
		// either way the updated point is returned.
		if (point == null)
		{
			point = new GeoPoint(0, 0);
		}
		point.setFromLocation(location);
		return point;
	}

	/**
	 * Overwrites the shared scratchLocation, so calls must not overlap.
	 */
	public static String[] formatTrackPosition(TrackPoint trackPoint, int formatPosition)
	{
		// The strings in the returned array do not depend on scratchLocation once built.
		scratchLocation.setFromPoint(trackPoint);
		return formatPosition(scratchLocation, formatPosition);
	}

	/**
	 * Expects four space-separated parts such as "32U NU 12345 40000": zone and band, column and
	 * row letters, then easting and northing digits. It returns a fresh PointF left at (0, 0) when
	 * the letters do not fit the zone's set or the band is outside C to X.
	 */
	public static PointF parseUtmPoint(String coord, PointF outPoint)
	{
		PointF pf = new PointF();
		String[] parts = coord.split(" ");
		char[] utmGridReference = { 'A', 'A', 'A' };
		int ltrMin;
		int ltrMax;
		int set;
		// grid zone designator
		int utmZoneNumber = Integer.valueOf(parts[0].substring(0, parts[0].length() - 1));
		utmGridReference[0] = parts[0].charAt(parts[0].length() - 1);
		utmGridReference[1] = parts[1].charAt(0);
		utmGridReference[2] = parts[1].charAt(1);
		// Digit groups shorter than five are scaled to meters: 4 digits times 10, 3 times 100, 2
		// times 1000; one or five digits stay as they are.
		double easting_Value = Double.valueOf(parts[2]);
		if (parts[2].length() == 4)
		{
			easting_Value = easting_Value * 10.0;
		}
		if (parts[2].length() == 3)
		{
			easting_Value = easting_Value * 100.0;
		}
		if (parts[2].length() == 2)
		{
			easting_Value = easting_Value * 1000.0;
		}
		double northing_Value = Double.valueOf(parts[3]);
		if (parts[3].length() == 4)
		{
			northing_Value = northing_Value * 10.0;
		}
		if (parts[3].length() == 3)
		{
			northing_Value = northing_Value * 100.0;
		}
		if (parts[3].length() == 2)
		{
			northing_Value = northing_Value * 1000.0;
		}
		// In band X the even zones 32, 34 and 36 are not used, matching latLonToUtm's widened
		// zones.
		if (utmGridReference[0] == 'X' && (utmZoneNumber == 32 || utmZoneNumber == 34 || utmZoneNumber == 36))
		{
			return pf;
		}
		set = utmZoneNumber % 6;
		if (set == 0)
		{
			set = 6;
		}
		// Each set allows eight column letters, the same starting letters latLonToUtm uses.
		switch (set)
		{
			case 1:
			case 4:
				ltrMin = 'A';
				ltrMax = 'H';
				break;
			case 2:
			case 5:
				ltrMin = 'J';
				ltrMax = 'R';
				break;
			case 3:
			case 6:
				ltrMin = 'S';
				ltrMax = 'Z';
				break;
			default:
				ltrMin = 'A';
				ltrMax = 'A';
				break;
		}
		// row letters of even sets start 1500 km further
		double rowOffset = set % 2 == 0 ? 1.5e6 : 0.0;
		// Rows run from 'A' to 'V', giving twenty 100 km rows with 'I' and 'O' skipped.
		if (utmGridReference[1] >= ltrMin && utmGridReference[1] <= ltrMax && utmGridReference[2] <= 'V')
		{
			// Worked example: row 'R' is 17 * 100000, reduced by the two skips below to 1500000
			// for an odd set. Row 'A' in an even set starts at 1500000 from the offset.
			double rowNorthing = (utmGridReference[2] - 'A') * 100000.0 + rowOffset;
			// Column number times 100 km, counted from the set's first letter: set 1 'E' gives
			// 500000. Set 2 'P' gives 700000, which the skip of 'O' brings to 600000.
			double columnEasting = (utmGridReference[1] - 'A' - (ltrMin - 'A') + 1) * 100000.0;
			if (ltrMin == 'J' && utmGridReference[1] > 'O')
			{
				columnEasting = columnEasting - 100000.0;
			}
			if (utmGridReference[2] > 'O')
			{
				rowNorthing = rowNorthing - 100000.0;
			}
			if (utmGridReference[2] > 'I')
			{
				rowNorthing = rowNorthing - 100000.0;
			}
			// The even-set offset can push a row past the 2000 km cycle, so it is wrapped back.
			if (rowNorthing >= 2.0e6)
			{
				rowNorthing = rowNorthing - 2.0e6;
			}
			// bandTable starts at 'C', so the index is shifted by 2, then by 3 after the skipped
			// 'I' and by 4 after the skipped 'O'; e.g. 'U' gives row 16.
			int letterIndex = utmGridReference[0] - 'A';
			double minNorthing;
			// minimum northing of the latitude band ('I' and 'O' are not used)
			if (utmGridReference[0] >= 'C' && utmGridReference[0] <= 'H')
			{
				minNorthing = bandTable[letterIndex - 2][1];
			}
			else if (utmGridReference[0] >= 'J' && utmGridReference[0] <= 'N')
			{
				minNorthing = bandTable[letterIndex - 3][1];
			}
			else if (utmGridReference[0] >= 'P' && utmGridReference[0] <= 'X')
			{
				minNorthing = bandTable[letterIndex - 4][1];
			}
			else
			{
				return pf;
			}
			// Picks the first northing at or above the band's minimum whose position in the 2000
			// km cycle matches the row. Worked example: band 'U' has minimum 5300000, which is
			// 1300000 in the cycle. Row offset 1500000 is 200000 ahead, so the northing is 5500000
			// plus 40000 = 5540000.
			double cycleNorthing = minNorthing;
			while (cycleNorthing >= 2.0e6)
			{
				cycleNorthing = cycleNorthing - 2.0e6;
			}
			double northingDiff = rowNorthing - cycleNorthing;
			double northing = minNorthing + (northingDiff < 0.0 ? northingDiff + 2.0e6 : northingDiff) + northing_Value;
			// parts[0] still carries the band letter, which utmToLatLon uses to tell the southern
			// from the northern hemisphere.
			return utmToLatLon(northing, columnEasting + easting_Value, parts[0], pf);
		}
		return pf;
	}

	/**
	 * Signed turn from angle1 to angle2, in -180 to 180 for inputs from 0 to 360: 350 to 10 gives
	 * 20, and 10 to 350 gives -20.
	 */
	public static double angleDifference(double angle1, double angle2)
	{
		double a = angle2 - angle1;
		if (a < 0)
		{
			a += 360.0;
		}
		if (a > 180)
		{
			a -= 360;
		}
		return a;
	}

	// normalize the given angle (restrict to 0...360 deg. interval)
	public static double normalizeDegrees(double angle)
	{
		// Applies a single correction, so only inputs from -360 up to 720 land in 0 to 360; e.g.
		// -30 gives 330 and 370 gives 10.
		double a = angle;
		if (a < 0)
		{
			a += 360.0;
		}
		else if (a >= 360)
		{
			a -= 360.0;
		}
		return a;
	}

	// wrap angle value so range is 0...360
	public static double wrapDegrees360(double angle)
	{
		// Removes whole turns by integer division of the truncated angle, then lifts negatives by
		// one turn. The fraction is kept: 725.5 gives 5.5, -30 gives 330 and -725 gives 355.
		double value = angle;
		double circ = 360.0;
		double quotient = (int) angle / 360;
		double wrapped = value - quotient * circ;
		// negative values have to be made non-negative
		if (wrapped < 0)
		{
			wrapped = wrapped + circ;
		}
		return wrapped;
	}

	/**
	 * Negative bearings get one turn added, then three digits with rounding: 5 gives "005", -10
	 * gives "350", and 359.6 gives "360".
	 */
	public static String formatBearingPadded(double value)
	{
		double bValue = value;
		// make bearing positive
		if (bValue < 0)
		{
			bValue = bValue + 360;
		}
		return threeDigitFormat.format(bValue);
	}

	/**
	 * One decimal followed by the degree sign, e.g. -10 gives "350.0°".
	 */
	public static String formatBearingWithDegree(double value)
	{
		double bValue = value;
		// make bearing positive
		if (bValue < 0)
		{
			bValue = bValue + 360;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(decimalFormat.format(bValue));
		sb.append('\u00B0');
		return sb.toString();
	}

	public static String formatBearing(double value)
	{
		double bValue = value;
		// make bearing positive
		if (bValue < 0)
		{
			bValue = bValue + 360;
		}
		// Same as formatBearingWithDegree without the degree sign.
		return decimalFormat.format(bValue);
	}

	// The same formats under the names that the docks, overlays and parsers use.

	public static final DecimalFormat ONE_DECIMAL_FORMAT = decimalFormat;
	/**
	 * These run after the static block above in source order, so they point at the already-built
	 * instances. Each alias is the same object as its original, so changing one changes the other.
	 */
	public static final DecimalFormat FIVE_DECIMAL_FORMAT = preciseFormat;
	public static final DecimalFormat temperatureFormat = decimalFormat;
	public static final double[] scaleSteps = SCALE_STEPS;

	public static String formatDistance(double distance, int distUnit)
	{
		// Input in kilometers, as in formatDistanceWithUnit.
		return formatDistanceWithUnit(distance, distUnit);
	}

	public static String formatHeight(double height, int heightUnit)
	{
		return formatHeightWithUnit(height, heightUnit);
	}

	public static String formatSpeed(double speed, int speedunit)
	{
		return formatSpeedWithUnit(speed, speedunit);
	}

	public static double convertSpeed(double speed, int speedunit)
	{
		// Returns the absolute converted value, with unit 4 as minutes per kilometer rather than
		// Beaufort.
		return convertSpeedAbs(speed, speedunit);
	}

	public static String[] formatLocation(Location loc, int format)
	{
		return formatPosition(loc, format);
	}

	public static String formatDuration(long timeElapsed, int distUnit)
	{
		return formatElapsed(timeElapsed, distUnit);
	}

	public static double normalizeAngle(double angle)
	{
		return normalizeDegrees(angle);
	}

	/** With '.' as the separator, as NMEA wants it. */
	public static String formatDecimal(double value, int heightUnit)
	{
		// heightUnit 1 multiplies by the feet factor before formatting, so pass any other code for
		// a plain value.
		return formatHeightPrecise(value, heightUnit);
	}

	public static String formatValue(float value)
	{
		// The float is widened to double and printed with one decimal and '.'.
		return formatDecimalDegrees(value);
	}
}
