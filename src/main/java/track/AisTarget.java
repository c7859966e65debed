/*
 * Holds the decoded fields of one AIS target (ship, base station, weather report, aid to
 * navigation or safety message) together with display state, and renders them as a text block
 * whose lines are separated by "<br/>". toString picks a set of lines by messageType, then adds
 * position, distance and bearing from the app's current navigation fix, CPA figures and the report
 * time. Name lookups and time formatting go through static AisManager helpers, so those must be
 * ready before toString is called.
 */
package track;

import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;

import app.geo.GeoFormat;
import app.geo.GeoPoint;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import app.util.CoordUtil;
import app.track.AisManager;

import java.util.ArrayList;
import java.util.Date;

/** data class for AIS receiver targets */
public class AisTarget
{
	/**
	 * Chooses the toString layout: 4, 8, 9, 14 and 21 each have their own branch, and every other
	 * value uses the general vessel layout.
	 */
	public int messageType;
	public int channel        = 0;
	/**
	 * Kept as a string so toString can pass it to AisManager.getCountry and test its "972" prefix.
	 */
	public String mmsi        = "";
	public long timestamp     = 0;
	public String prefixText  = "";
	public String callsign    = "";
	public String imo         = "";
	public String destination = "";
	public double latitude    = 0.0;
	public double longitude   = 0.0;
	public double altitude    = 0.0;
	public double speed       = 0.0;
	/**
	 * The default 511.0 is above 360, so toString leaves out the heading line until a real heading
	 * is stored.
	 */
	public double heading     = 511.0;
	public double course      = 0.0;
	public int turnRate       = -128;
	public int navStatus      = 0;
	public int positionAccuracy = 0;
	public int epfdType       = 0;
	public int transmitterType = 0;
	public int aisVersion     = 0;
	public int length         = 0;
	public int beam           = 0;
	/** Distances of the AIS antenna from bow, stern, port and starboard in metres (message 5, 19, 24). */
	public int toBow          = 0;
	public int toStern        = 0;
	public int toPort         = 0;
	public int toStarboard    = 0;
	/**
	 * Stored in tenths of a metre; toString divides by 10, so 85 is shown as 8.5 m.
	 */
	public int draught        = 0;
	public int typeCode       = 0;
	public String text        = "";
	public String extraInfo   = "";
	public double offsetLatitude = 0.0;
	public double offsetLongitude = 0.0;
	public long eta           = 0;
	/**
	 * These defaults keep the CPA line hidden, because toString shows it only while tcpa is above
	 * zero.
	 */
	public double cpa         = 100.0;
	public double tcpa        = -100.0; // default: already passed
	public int flags          = 0;

	public Location location  = new Location("AIS");
	public Point screenPoint  = new Point();
	public boolean visible    = false;
	public Path trail         = new Path();
	public int trackId        = 0;
	public ArrayList<GeoPoint> positionHistory = new ArrayList<GeoPoint>();
	public int color          = 0x880000ff;
	public double closestRange = 9999.0;
	/**
	 * Only the value 2 has an effect in toString, where it adds a "Special Maneuver" line.
	 */
	public int maneuver    = 0;

	/**
	 * These two flags are read only in the message 21 branch, where each adds a caution line.
	 */
	public boolean offPosition = false;
	public boolean virtualAid = false;
	/** Toggled from the target's notice dialog. */
	public boolean enabled = true;

	@Override
	public String toString()
	{
		Handler h = AisManager.handler;
		final StringBuilder builder = new StringBuilder();
		if (messageType == 4) {
			builder.append("Base Station ");
			builder.append("  -- ");
			builder.append(AisManager.getCountry(mmsi));
			builder.append("<br/>");
		} else if (messageType == 9) {
			builder.append("MMSI ");
			builder.append(mmsi);
			builder.append("  -- ");
			builder.append(AisManager.getCountry(mmsi));
			builder.append("<br/>");
			builder.append("Course ");
			builder.append(course);
			builder.append("\u00b0<br/>");
			builder.append("Speed ");
			builder.append(speed);
			builder.append(" kts<br/>");
			builder.append("Altitude ");
			builder.append(altitude);
			builder.append(" m<br/>");
		} else if (messageType == 8) {
			builder.append("MMSI ");
			builder.append(mmsi);
			builder.append("<br/>");
			builder.append("Weather ");
			builder.append("  -- ");
			builder.append(AisManager.getCountry(mmsi));
			builder.append("<br/>");
			builder.append(extraInfo);
			builder.append("<br/>");
		} else if (messageType == 21) {
			builder.append("MMSI ");
			builder.append(mmsi);
			builder.append("<br/>");
			builder.append("Aid of Nav. ");
			builder.append("  -- ");
			builder.append(AisManager.getCountry(mmsi));
			builder.append("<br/>");
			builder.append(AisManager.getAidTypeName(typeCode));
			builder.append("<br/>");
			if (offPosition == true) {
				builder.append("Caution: off position");
				builder.append("<br/>");
			}
			if (virtualAid == true) {
				builder.append("Caution: Virtual element");
				builder.append("<br/>");
			}
		} else if (messageType == 14) {
			builder.append("Safety Message ");
			builder.append(mmsi);
			builder.append("  -- ");
			builder.append(AisManager.getCountry(mmsi));
			builder.append("<br/>");
			builder.append("Text: ");
			builder.append(text);
			builder.append("<br/>");
		} else {
			// General layout for every other message type; the prefix line is written only when
			// prefixText is non-empty.
			if (prefixText.length() > 0) {
				builder.append(prefixText);
				builder.append("<br/>");
			}
			builder.append("MMSI ");
			builder.append(mmsi);
			builder.append("  -- ");
			builder.append(AisManager.getCountry(mmsi));
			builder.append("<br/>");
			// For MMSIs starting with "972", the callsign, IMO, dimension, destination and heading
			// block is skipped and only a non-empty text is shown.
			if (mmsi.startsWith("972") == false) {
				if (text.length() > 0) {
					builder.append("Text: ");
					builder.append(text);
					builder.append("<br/>");
				}
				builder.append("Callsign ");
				builder.append(callsign);
				builder.append("  (");
				builder.append(AisManager.getShipTypeName(typeCode));
				builder.append(")<br/>");
				builder.append("IMO ");
				builder.append(imo);
				builder.append("<br/>");
				builder.append("Dim. ");
				builder.append(length);
				builder.append(" m x ");
				builder.append(beam);
				builder.append(" m x ");
				builder.append((float) draught/10.0f);
				builder.append(" m<br/>");
				builder.append("Destination ");
				builder.append(destination);
				builder.append("<br/>");
				if (maneuver == 2) {
					builder.append("Special Maneuver<br/>");
				}
				if (heading <= 360.0) {
					builder.append("Heading ");
					builder.append(heading);
					builder.append("\u00b0<br/>");
				}
			} else if (text.length() > 0) {
				builder.append("Text: ");
				builder.append(text);
				builder.append("<br/>");
			}
			if (extraInfo.length() > 0) {
				builder.append(extraInfo);
				builder.append("<br/>");
			}
			builder.append("Course ");
			builder.append(course);
			builder.append("\u00b0<br/>");
			builder.append("Speed ");
			builder.append(speed);
			builder.append(" kts<br/>");
			// eta is read as epoch milliseconds; zero or negative means there is no ETA line.
			if (eta > 0) {
				builder.append("ETA ");
				builder.append(AisManager.timeFormat.format(new Date(eta)));
				builder.append("<br/>");
			}
			builder.append("Status ");
			// Values 9 to 13 and anything above 15 fall through to "unknown".
			switch (navStatus) {
			case 0: builder.append("Under way using engine"); break;
			case 1: builder.append("At anchor"); break;
			case 2: builder.append("Not under command"); break;
			case 3: builder.append("Restricted manoeuverability"); break;
			case 4: builder.append("Constrained by her draught"); break;
			case 5: builder.append("Moored"); break;
			case 6: builder.append("Aground"); break;
			case 7: builder.append("Engaged in Fishing"); break;
			case 8: builder.append("Under way sailing"); break;
			case 14: builder.append("AIS-SART"); break;
			case 15: builder.append("Not defined"); break;
			default: builder.append("unknown");
			}
			builder.append("<br/>");
		}
		// A new Location is built from the stored coordinates rather than using the location
		// field, so bearing and distance follow latitude and longitude as they are now.
		Location l = new Location("AIS");
		l.setLatitude(this.latitude);
		l.setLongitude(this.longitude);
		float bearing = SynoVia.getNavData().bearingTo(l);
		double dist = SynoVia.getNavData().distanceTo(l);
		// The metre distance from the nav fix goes through CoordUtil.convertDistance before it is
		// formatted.
		double dist_nm = CoordUtil.convertDistance(dist, dist, dist, 1000.0);
		// Safety messages (type 14) get no coordinates, distance or bearing lines.
		if (messageType != 14) {
			// formatPosition returns latitude and longitude as two strings, written here on
			// separate lines in the format chosen in the GPS preferences.
			String[] ll_str = GeoFormat.formatPosition(l, GPSPrefs.getLocFormat(SynoVia.getAppContext()));
			builder.append(ll_str[0]);
			builder.append("<br/>");
			builder.append(ll_str[1]);
			builder.append("<br/>");
			builder.append("Distance: ");
			builder.append(GeoFormat.formatDistance(dist_nm, 0));
			builder.append("<br/>");
			builder.append("Bearing: ");
			builder.append(GeoFormat.formatBearing(bearing));
			builder.append("<br/>");
		}
		// Base stations and safety messages skip the CPA step; for other targets the target is
		// passed to AisManager.CriticalCPA before cpa and tcpa are read.
		if (messageType != 4 && messageType != 14) {
			AisManager.CriticalCPA(this, SynoVia.getNavData());
			if (this.tcpa > 0.0) {
				// show time to CPA only, if CPA will happen in future
				builder.append(String.format("CPA %3.1f nm - TCPA %d:%02d ", this.cpa, (int)(this.tcpa), (int)((this.tcpa * 60.0) % 60.0)));
				builder.append("<br/>");
			}
		}
		builder.append("Time ");
		builder.append(GeoFormat.formatTime(timestamp));
		builder.append(" - ");
		// The age is the current clock minus timestamp, so a timestamp of 0 gives the full time
		// since the epoch.
		builder.append(GeoFormat.formatDuration(System.currentTimeMillis() - timestamp,1));
		return builder.toString();
	}

	/**
	 * Returns a new GeoPoint on each call, so later changes to latitude or longitude do not reach
	 * points already returned.
	 */
	public GeoPoint getPosition() {
		return new GeoPoint(this.latitude, this.longitude);
	}
}
