/*
 * Translates Signal K delta JSON into app state. parseVesselValues fills an AisTarget from each
 * entry's path and value, cleans up its text fields and hands it to AisManager.processMessage.
 * applyUpdates feeds own-vessel navigation, wind, depth and GNSS readings into a GpsState. Along
 * the way, radians become degrees and metres per second become knots, and most values are then
 * truncated to one decimal by roundToTenth. Paths such as apparent wind or navigation.gnss mark
 * data as the own vessel's, so parseVesselValues drops that target instead of processing it.
 * Shared static state links the calls: defaultAccuracy is set from GNSS dilution and applied on
 * later position fixes, and the two date formats are reused, with their zone reset to UTC on each
 * ETA parse.
 */
package app.gps;

import android.os.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.geo.GeoFormat;
import app.track.AisManager;
import track.AisTarget;
import app.track.GpsState;

public class SignalKParser {
	/**
	 * Holds the vesselId passed to parseVesselValues the last time its values carried an
	 * own-vessel path; nothing else in this class reads it.
	 */
	public static String lastMmsi;
	/**
	 * Matches ETA strings whose date part is the literal 00-00, such as 00-00T14:05Z. Only hours
	 * and minutes are parsed, so the caller must supply the date fields.
	 */
	public static SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("'00-00T'HH:mm'Z'");
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd'T'HH:mm'Z'");
	public static JSONObject pendingUpdate;
	/**
	 * Accuracy given to the GpsState on each position fix in applyUpdates. It starts at 25 and is
	 * replaced by six times the dilution of each navigation.gnss value, so a dilution of 2 gives
	 * 12.
	 */
	public static double defaultAccuracy = 25;
	
	/**
	 * Truncates toward zero to one decimal rather than rounding: 12.37 becomes 123.7, then 123,
	 * then 12.3, and -12.37 becomes -12.3. The int cast clamps the scaled value to the int range,
	 * so inputs beyond about 214 million come back capped.
	 */
	public static double roundToTenth(double value) {
		value *= 10;
		value = (int)value;
		value /= 10;
		return value;
	}

	/**
	 * Walks every values array and matches each entry's path exactly, writing the converted value
	 * into ais, so a later entry for the same field overwrites an earlier one. get-style reads
	 * throw JSONException when a value is missing or has the wrong type, which aborts with ais
	 * partly filled and processMessage never called. opt-style reads fall back to 0 or an empty
	 * string instead.
	 */
	public static void parseVesselValues(AisTarget ais, String vesselId, JSONArray values) throws JSONException {
		int valIndex;
		JSONArray valArray;
		JSONObject path;
		String positionString;
		String etaString;
		Calendar etaCal;
		for(int i = 0; i < values.length(); i ++) {
			valArray = values.getJSONObject(i).getJSONArray("values");
			if(valArray.toString().contains("rateOfTurn")) {
				valIndex = 0;
			}
			for(valIndex = 0; valIndex < valArray.length(); valIndex ++) {
				String pathName = valArray.getJSONObject(valIndex).optString("path");
				// own-vessel data: the sender is not an AIS target
				if(pathName.contains("angleApparent") ||
				   pathName.contains("speedApparent") ||
				   pathName.contains("speedTrue") ||
				   pathName.contains("angleTrueWater") ||
				   pathName.contains("belowTransducer") ||
				   pathName.contains("navigation.gnss")) {
					// These substring tests run before the exact matches, so a path such as
					// navigation.gnss.satellites also marks the sender. The target is removed from
					// both the in-memory map and the registry, and the return skips the clean-up
					// below and processMessage.
					lastMmsi = vesselId;
					AisManager.targets.remove(ais.mmsi);
					TargetRegistry.removeTarget(AisManager.context, ais.mmsi);
					return;
				}
				if(pathName.equals("navigation.speedOverGround")) {
					// Speeds arrive in metres per second; dividing by 0.51444, the metres per
					// second in one knot, gives knots. For example, 5.0 becomes 9.719 and is
					// stored as 9.7.
					ais.speed = roundToTenth(
							valArray.getJSONObject(valIndex).getDouble("value") / 0.51444);
				}
				else if(pathName.equals("navigation.courseOverGroundTrue") ||
						pathName.equals("navigation.courseOverGround")) {
					// Angles arrive in radians, and 57.29577951308232 is degrees per radian. For
					// example, 1.5708 becomes about 90.0002 and is stored as 90.0.
					ais.course = roundToTenth(
							valArray.getJSONObject(valIndex).getDouble("value") * 57.29577951308232);
				}
				else if(pathName.equals("navigation.headingTrue")) {
					ais.heading = roundToTenth(
							valArray.getJSONObject(valIndex).getDouble("value") * 57.29577951308232);
				}
				else if(pathName.equals("navigation.state")) {
					// The trimmed text is matched exactly, including case and spelling. Any text
					// not listed sets navStatus to -1 rather than keeping the previous value.
					String state = valArray.getJSONObject(valIndex).getString("value").trim();
					int n;
					Handler handler = AisManager.handler;
					switch (state) {
						case "motoring":
							n = 0;
							break;
						case "anchored":
							n = 1;
							break;
						case "moored":
							n = 5;
							break;
						case "Reserved for future use-14":
							n = 14;
							break;
						case "not under command":
							n = 2;
							break;
						case "restricted manouverability":
							n = 3;
							break;
						case "constrained by draft":
							n = 4;
							break;
						case "sailing":
							n = 8;
							break;
						case "aground":
							n = 6;
							break;
						case "fishing":
							n = 7;
							break;
						default:
							n = -1;
							break;
					}
					ais.navStatus = n;
				}
				else if(pathName.equals("navigation.rateOfTurn")) {
					// Only the sign of the rate is kept: negative gives -1, positive gives 1, and
					// zero or a missing value (optDouble default 0) gives -128.
					double turnRate = valArray.getJSONObject(valIndex).optDouble("value", 0);
					if (turnRate < 0) {
						ais.turnRate = -1;
					} else if (turnRate > 0) {
						ais.turnRate = 1;
					} else {
						ais.turnRate = -128;
					}
				}
				else if(pathName.equals("navigation.position")) {
					// A latitude or longitude missing from the position object becomes 0 rather
					// than keeping the previous coordinate.
					path = valArray.getJSONObject(valIndex).getJSONObject("value");
					ais.latitude = path.optDouble("latitude", 0);
					ais.longitude = path.optDouble("longitude", 0);
				}
				else if(pathName.equals("navigation.position.latitude")) {
					ais.latitude = valArray.getJSONObject(valIndex).optDouble("value", 0);
				}
				else if(pathName.equals("navigation.position.longitude")) {
					ais.longitude = valArray.getJSONObject(valIndex).optDouble("value", 0);
				}
				else if(pathName.equals("navigation.position.altitude")) {
					ais.altitude = roundToTenth(valArray.getJSONObject(valIndex).optDouble("value", 0));
				}
				else if(pathName.equals("navigation.position.timestamp")) {
					// do nothing
				}
				else if(pathName.equals("communication.callsignVhf")) {
					// callsignVhf uses getString and throws when the value is absent, while
					// callsignHf below falls back to an empty string. If both appear, whichever
					// entry comes later wins.
					positionString = valArray.getJSONObject(valIndex).getString("value");
					ais.callsign = positionString.trim();
				}
				else if(pathName.equals("communication.callsignHf")) {
					positionString = valArray.getJSONObject(valIndex).optString("value", "");
					ais.callsign = positionString.trim();
				}
				else if(pathName.equals("mmsi") || pathName.equals("uuid")) {
					// do nothing
				}
				else if(pathName.equals("name")) {
					positionString = valArray.getJSONObject(valIndex).getString("value");
					ais.prefixText = positionString.trim();
				}
				else if(pathName.equals("atonType")) {
					// An id of -1 leaves typeCode untouched, but a missing id reads as 0 and does
					// overwrite it. design.aisShipType below writes the same field without that
					// guard.
					int id = valArray.getJSONObject(valIndex).getJSONObject("value").optInt("id", 0);
					if(id != -1) {
						ais.typeCode = id;
					}
				}
				else if(pathName.equals("navigation.destination")) {
					// Only the commonName inside the destination object is used; the value is
					// trimmed here and escaped after the loop.
					positionString = valArray.getJSONObject(valIndex).getJSONObject("value").optString("commonName", "");
					ais.destination = positionString.trim();
				}
				else if(pathName.equals("navigation.destination.commonName")) {
					positionString = valArray.getJSONObject(valIndex).optString("value", "");
					ais.destination = positionString.trim();
				}
				else if(pathName.equals("navigation.courseGreatCircle.activeRoute.estimatedTimeOfArrival")) {
					etaString = valArray.getJSONObject(valIndex).optString("value", "").trim();
					// Empty values and the two literal strings 00-00T00:00Z and 00-00T24:60Z are
					// skipped, leaving the previous eta in place.
					if(etaString.length() > 0 && !etaString.equals("00-00T00:00Z") && !etaString.equals("00-00T24:60Z")) {
						etaCal = Calendar.getInstance();
						// A value starting with 00-00T uses the time-only format. Any other value
						// must match MM-dd'T'HH:mm'Z'.
						SimpleDateFormat dateFormat = etaString.startsWith("00-00T") ? timeOnlyFormat : dateTimeFormat;
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						try {
							etaCal.setTime(dateFormat.parse(etaString));
							// A parse with no year field yields 1970, so the current year is set
							// afterwards. Time-only values also take today's month and day. For
							// example, 03-15T12:30Z becomes 15 March at 12:30 UTC in the current
							// year.
							etaCal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
							if(etaString.startsWith("00-00T")) {
								etaCal.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
								etaCal.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
							}
							ais.eta = etaCal.getTimeInMillis();
						}
						catch(ParseException ex) {
							// A value that fails to parse is only logged, and eta keeps its
							// earlier value.
							ex.printStackTrace();
						}
					}
				}
				else if(pathName.equals("registrations")) {
					ais.imo = valArray.getJSONObject(valIndex).getJSONObject("value").optString("imo", "");
				}
				else if(pathName.equals("design.length")) {
					// Adding 0.5 before the int cast rounds a positive length to the nearest whole
					// unit: 12.6 becomes 13 and 12.4 becomes 12. If the result is 0, the overall
					// value is read again as an int.
					double len = valArray.getJSONObject(valIndex).getJSONObject("value").optDouble("overall", 0) + 0.5;
					ais.length = (int) len;
					if(ais.length == 0) {
						ais.length = valArray.getJSONObject(valIndex).getJSONObject("value").optInt("overall", 0);
					}
				}
				else if(pathName.equals("design.beam")) {
					ais.beam = (int) (valArray.getJSONObject(valIndex).getDouble("value") + 0.5);
				}
				else if(pathName.equals("design.draft")) {
					// The maximum draft is scaled by ten and rounded, so 2.34 is stored as 23 and
					// 2.36 as 24.
					ais.draught = (int) (valArray.getJSONObject(valIndex).getJSONObject("value").optDouble("maximum", 0) * 10 + 0.5);
				}
				else if(pathName.equals("sensors.ais.fromBow")) {
					// Rounded to the nearest whole value like beam; after the loop it is combined
					// with length.
					ais.positionAccuracy = (int) (valArray.getJSONObject(valIndex).getDouble("value") + 0.5);
				}
				else if(pathName.equals("sensors.ais.fromCenter")) {
					ais.transmitterType = (int) (valArray.getJSONObject(valIndex).getDouble("value") + 0.5);
				}
				else if(pathName.equals("design.aisShipType")) {
					ais.typeCode = valArray.getJSONObject(valIndex).getJSONObject("value").optInt("id", 0);
				}
				else if(pathName.equals("")) {
					// An empty path carries one object holding several fields. Each field absent
					// from it resets its target field to an empty string. Destination is not
					// trimmed here but is trimmed along with the escaping after the loop.
					path = valArray.getJSONObject(valIndex).getJSONObject("value");
					ais.prefixText = path.optString("name", "");
					ais.callsign = path.optString("callsign", "");
					ais.imo = path.optString("imo", "");
					ais.destination = path.optString("destination.commonName", "");
					path.optInt("atonType", -1);
					if(ais.prefixText.length() > 0) {
						ais.prefixText = ais.prefixText.trim();
					}
					if(ais.callsign.length() > 0) {
						ais.callsign = ais.callsign.trim();
					}
					if(ais.imo.length() > 0) {
						ais.imo = ais.imo.trim();
					}
				}
				else if(pathName.equals("/")) {
					ais.prefixText = valArray.getJSONObject(valIndex).getJSONObject("value").optString("name", "");
					if (ais.prefixText != null) {
						ais.prefixText = ais.prefixText.trim();
					}
				}
			}
		}
		// callsign and prefixText must be non-null here, since contains is called on them
		// directly. Each is cut at its first @, so AB12@@@ becomes AB12 and @@@ becomes empty.
		if(ais.callsign.contains("@")) {
			ais.callsign = ais.callsign.substring(0, ais.callsign.indexOf('@'));
		}
		if(ais.prefixText.contains("@")) {
			ais.prefixText = ais.prefixText.substring(0, ais.prefixText.indexOf('@'));
		}
		// Escapes angle brackets: "<A>" -> "&lt;A&gt;".
		if(ais.destination.length() > 0) {
			ais.destination = ais.destination.replaceAll("<", "&lt;");
			ais.destination = ais.destination.replaceAll(">", "&gt;");
			ais.destination = ais.destination.trim();
		}
		// Both derived fields are set only when both of their inputs are positive; otherwise the
		// previous values stay. For example, length 30 with positionAccuracy 10 gives 20.
		if(ais.length > 0 && ais.positionAccuracy > 0) {
			ais.epfdType = ais.length - ais.positionAccuracy;
		}
		if(ais.beam > 0 && ais.transmitterType > 0) {
			ais.aisVersion = ais.beam - ais.transmitterType;
		}
		// Reached only when no own-vessel path was seen, after every entry has been applied and
		// the text cleaned up.
		AisManager.processMessage(ais);
	}
	
	/**
	 * Proceeds only when the first update has a values array, but then walks every update. The
	 * first update's timestamp is the one applied to position fixes from all of them. Each path
	 * changes the GpsState directly, so the order of entries in the JSON is the order of the state
	 * changes.
	 */
	public static void applyUpdates(GpsState state, JSONObject json) throws JSONException {
		JSONArray valArray;
		JSONObject pathValue;
		double longitude;
		double latitude;
		long time;
		String value;
		if(json.getJSONArray("updates").getJSONObject(0).has("values")) {
			String timeString = json.getJSONArray("updates").getJSONObject(0).optString("timestamp", null);
			JSONArray array = json.getJSONArray("updates");
			// trueWind holds the last wind speed, apparentWind the last angle value;
			// a wind update is applied once both are non-zero, then both are cleared
			double trueWind = 0;
			// Several later branches also store into apparentWind as a scratch value and do not
			// clear it, so that value counts as the angle for a following wind speed entry.
			double apparentWind = 0;
			for(int i = 0; i < array.length(); i ++) {
				valArray = array.getJSONObject(i).getJSONArray("values");
				for (int j = 0; j < valArray.length(); j++) {
					value = valArray.getJSONObject(j).optString("path");
					if (value.equals("environment.wind.angleApparent")) {
						// An apparent pair sets forceLocation and passes true; a true pair
						// (speedTrue with directionTrue) sets forceVelocity and passes false. The
						// speed is converted to knots only at the call, so 5 m/s with 0.5 rad
						// calls updateHeadingAndSpeed with about 9.72 and 28.65.
						apparentWind = valArray.getJSONObject(j).getDouble("value") * 57.29577951308232;
						if (apparentWind != 0 && trueWind != 0) {
							state.wasSimulated = true;
							GpsState.forceLocation = true;
							state.updateHeadingAndSpeed(trueWind / 0.51444, apparentWind, true);
							trueWind = 0;
							apparentWind = 0;
						}
					}
					else if (value.equals("environment.wind.speedApparent")) {
						trueWind = valArray.getJSONObject(j).getDouble("value");
						if (apparentWind != 0 && trueWind != 0) {
							state.wasSimulated = true;
							GpsState.forceLocation = true;
							state.updateHeadingAndSpeed(trueWind / 0.51444, apparentWind, true);
							trueWind = 0;
							apparentWind = 0;
						}
					}
					else if (value.equals("environment.wind.speedTrue")) {
						trueWind = valArray.getJSONObject(j).getDouble("value");
						if (apparentWind != 0 && trueWind != 0) {
							state.wasSimulated = true;
							GpsState.forceVelocity = true;
							state.updateHeadingAndSpeed(trueWind / 0.51444, apparentWind, false);
							trueWind = 0;
							apparentWind = 0;
						}
					}
					else if (value.equals("environment.wind.directionTrue")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value") * 57.29577951308232;
						if (apparentWind != 0 && trueWind != 0) {
							state.wasSimulated = true;
							GpsState.forceVelocity = true;
							state.updateHeadingAndSpeed(trueWind / 0.51444, apparentWind, false);
							trueWind = 0;
							apparentWind = 0;
						}
					}
					else if (value.equals("environment.wind.angleTrueWater")) {
						// This angle takes part in the pairing, but a match only clears both
						// values without touching the state.
						apparentWind = valArray.getJSONObject(j).getDouble("value") * 57.29577951308232;
						if (apparentWind != 0 && trueWind != 0) {
							trueWind = 0;
							apparentWind = 0;
						}
					} else if (value.equals("environment.current")) {
						pathValue = valArray.getJSONObject(j).getJSONObject("value");
						pathValue.optDouble("setTrue", 0);
						pathValue.optDouble("drift", 0);
					}
					else if(value.equals("navigation.courseOverGroundTrue") ||
							value.equals("navigation.courseOverGround")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value") * 57.29577951308232;
						state.updateBearing(roundToTenth(apparentWind));
					} else if (value.equals("navigation.speedOverGround")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value");
						state.updateSpeed(roundToTenth(apparentWind / 0.51444));
					} else if (value.equals("navigation.magneticVariation")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value") * 57.29577951308232;
						// The declination is stored in degrees without truncation, unlike the
						// neighbouring values.
						state.magneticDeclination = apparentWind;
					} else if (value.equals("navigation.courseOverGroundMagnetic") ||
							value.equals("navigation.headingMagnetic")) {
						// ignored
					} else if (value.equals("navigation.headingTrue")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value") * 57.29577951308232;
						state.setVerticalSpeed(roundToTenth(apparentWind));
					} else if (value.equals("navigation.speedThroughWater")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value");
						double speed = roundToTenth(apparentWind / 0.51444);
						// When filters are enabled, the sample is added before the estimate is
						// read, so the stored value already includes this reading.
						if(state.filtersEnabled) {
							state.hFilter.addSample(speed);
							speed = state.hFilter.getEstimate();
						}
						state.height = speed;
					} else if (value.equals("navigation.datetime")) {
						time = 0;
						try {
							time = GeoFormat.parseDateTime(valArray.getJSONObject(j).getString("value"), "yyyy-MM-dd'T'HH:mm:ss.SSS");
						} catch (Exception e) {
							// unparsable times are skipped
						}
						// A parse failure leaves time at 0, and this check then skips the update;
						// a parsed time that is not positive is skipped too.
						if(time > 0) {
							state.updateTime(time);
						}
					} else if (value.equals("navigation.position")) {
						pathValue = valArray.getJSONObject(j).getJSONObject("value");
						latitude = pathValue.optDouble("latitude", 0);
						longitude = pathValue.optDouble("longitude", 0);
						// A full position sets accuracy, fix type 1 and, when the update has a
						// parsable timestamp, the time, before storing the coordinates. The
						// latitude-only branch below stores just the latitude and the longitude
						// branch does the rest, so a position split across two entries completes
						// when its longitude arrives.
						state.updateAccuracy(defaultAccuracy);
						state.setFixType(1);
						if(timeString != null) {
							try {
								time = GeoFormat.parseDateTime(timeString, "yyyy-MM-dd'T'HH:mm:ss.SSS");
								if(time > 0) {
									state.updateTime(time);
								}
							} catch (Exception e) {
								// unparsable times are skipped
							}
						}
						state.setLatitude(latitude);
						state.updateLongitude(longitude);
					} else if (value.equals("navigation.position.latitude")) {
						state.setLatitude(valArray.getJSONObject(j).optDouble("value", 0));
					} else if (value.equals("navigation.position.longitude")) {
						longitude = valArray.getJSONObject(j).optDouble("value", 0);
						state.updateAccuracy(defaultAccuracy);
						state.setFixType(1);
						if(timeString != null) {
							try {
								time = GeoFormat.parseDateTime(timeString, "yyyy-MM-dd'T'HH:mm:ss.SSS");
								if(time > 0) {
									state.updateTime(time);
								}
							} catch (Exception e) {
								// unparsable times are skipped
							}
						}
						state.updateLongitude(longitude);
					} else if (value.equals("mmsi") || value.equals("uuid")) {
						// do nothing
					} else if (value.equals("navigation.gnss")) {
						pathValue = valArray.getJSONObject(j).getJSONObject("value");
						// The quality becomes the fix type. The dilution is read as an int, so 1.5
						// becomes 1, and defaultAccuracy becomes 6 per unit of dilution for the
						// next position fix.
						state.setFixType(pathValue.optInt("quality", 0));
						state.setUsedSatellites(pathValue.optInt("satellites", 0));
						int dilution = pathValue.optInt("horizontalDilution", 0);
						defaultAccuracy = 6 * (double) dilution;
						state.setHdop(dilution);
					} else if (value.equals("navigation.position.altitude")) {

					}
					else if(value.equals("performance.velocityMadeGood")) {

					}
					else if(value.equals("environment.depth.belowTransducer") ||
							value.equals("environment.depth.belowKeel")) {
						apparentWind = valArray.getJSONObject(j).getDouble("value");
						state.updateBiasedSpeed(roundToTenth(apparentWind));
					} else if(value.equals("navigation.position.timestamp")) {
						time = 0;
						try {
							time = GeoFormat.parseDateTime(valArray.getJSONObject(j).getString("value"), "yyyy-MM-dd'T'HH:mm:ss.SSS");
						} catch (Exception e) {
							// unparsable times are skipped
						}
						if(time > 0) {
							state.updateTime(time);
						}
					}
				}
			}
		}
	}
}
