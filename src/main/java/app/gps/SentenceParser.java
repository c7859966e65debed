/*
 * Turns raw navigation input into updates on a shared GpsState and on the AIS, aircraft and
 * waypoint stores, and builds NMEA position sentences from an Android Location. NMEA lines enter
 * through parseNmea, which splits them and dispatches on the three-letter sentence type; AIS
 * payloads go on to parseAisVdm. gpsd-style JSON goes through parseGpsdJson, Signal K JSON through
 * parseSignalK, and byte frames through parseHexFrame or parseBinaryFrame, which dispatch on their
 * second byte. Static fields carry state from one call to the next: AIS fragments, satellite
 * counters from GSA and GSV, the +CTSDSR join buffer and the last HDOP-based error. Lines must
 * therefore be fed in the order the receiver sent them. formatSentence runs the other way and
 * seals each sentence with nmeaChecksum.
 */
package app.gps;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import synovia.services.NmeaServiceConnection;

import app.track.AisManager;
import track.AisTarget;
import app.track.AircraftInfo;
import app.track.GpsState;
import app.track.SmsTracker;
import app.track.TrackingHub;
import app.track.WaypointManager;

import app.geo.GeoFormat;
import app.files.Logger2;
import app.util.CoordUtil;
import app.geo2.TileMath;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentenceParser {
    /**
     * When set, $PMTK and $PSRF sentences go to this object and its sendNmea result becomes the
     * parse result. When null, those sentences fall through to the generic splitter like any other
     * line.
     */
    public static NmeaServiceConnection proprietaryParser;
    /**
     * The last sentence split on commas, with the checksum suffix already removed from its final
     * field. parseSentence rewrites it on each call and passes the same array to parseAisVdm for
     * VDM and VDO lines.
     */
    public static String[] fields;
    /**
     * Running count of satellites used in the fix. GSA adds to it and resets it at the start of
     * each run, and a gpsd SKY line recounts it from the satellites flagged as used.
     */
    public static int satelliteCount;
    /**
     * Becomes true once any $GL or $GN talker is seen and is never cleared here. After that, only
     * the last $GL GSV sentence completes a satellite update, and the last $GP GSV sentence no
     * longer does.
     */
    public static boolean glonassSeen = false;
    /**
     * AIS payload text built up across fragments. The first fragment, or a single-part message,
     * replaces it, and each later fragment appends to it, so fragments must arrive in order.
     */
    public static String partialMessage;
    /**
     * Number of satellites decoded since the first GSV sentence of the current $GP or $GL group.
     * It is compared against the GLONASS total to decide whether that group arrived complete.
     */
    public static int gsvCount = 0;
    /**
     * Type of the previous sentence that ran to the end of parseSentence; lines that return early
     * leave it unchanged. GSA uses it to tell whether it continues a run of GSA sentences.
     */
    public static String lastType = "";
    /**
     * A +CTSDSR header line waiting for the line that follows it. It is joined with that line and
     * passed to SmsTracker.
     */
    public static String pendingBuffer;
    /**
     * True between a +CTSDSR header and the next line. While set, the next line is accepted even
     * if it starts with neither '$' nor '!'.
     */
    public static boolean collecting;
    /**
     * Six times the most recent HDOP from a GNS, GGA or GSA sentence; it starts at 50. RMC passes
     * this value to updateAccuracy, so the accuracy shown follows the last dilution value
     * received.
     */
    public static double horizontalError = 50;
    public static float defaultError = 50.0F;
    /**
     * Shared parser for the "time" strings in gpsd TPV lines and RTM fields. DateFormat.parse
     * stops after the seconds, so trailing fractional seconds and a zone letter are ignored rather
     * than rejected.
     */
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {

        // The pattern carries no zone, so fixing the formatter to UTC makes every parsed time
        // count as UTC rather than device-local time.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds one NMEA sentence from a Location: type 0 gives RMC, 1 gives GLL and 3 gives GGA.
     * Coordinates are written as degrees followed by minutes with four decimals, and a hex
     * checksum closes each sentence; GGA also gets a trailing CRLF.
     */
    static public String formatSentence(Location loc, int sentenceType) {
        // Any other sentenceType returns this placeholder text unchanged.
        String answer = "Hallo Welt";

        if (sentenceType == 0) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            // Quoted parts of the pattern are literal text, so formatting a fix time in UTC yields
            // the talker tag, hhmmss, ".000" and the active status 'A' in one step.
            SimpleDateFormat nmeaFormat = new SimpleDateFormat("'$GPRMC,'HHmmss'.000,A,'");
            nmeaFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Degrees come from the truncated absolute value, and the sign goes into the N/S
            // letter later. For example, latitude 52.5125 writes "52" here.
            String latitudeString = String.format("%s%02d", nmeaFormat.format(new Date(loc.getTime())), (int) Math.abs(latitude));
            // The fractional degrees times 60 gives minutes. In the 52.5125 example, 0.5125 × 60 =
            // 30.75, so "30." is written.
            double latDegs = latitude - (int) latitude;
            latDegs *= 60;
            latitudeString = String.format("%s%02d.", latitudeString, (int) Math.abs(latDegs));
            // The minutes' fraction times 10000 is truncated to four digits. For example, 0.75
            // becomes "7500", giving "5230.7500" in all.
            latDegs -= (int) latDegs;
            latDegs *= 10000;
            latitudeString = String.format("%s%04d", latitudeString, (int) Math.abs(latDegs));
            // The hemisphere letter is chosen by sign after the digits are written. Latitude
            // exactly 0 gets 'S' because the test is strictly greater than 0.
            latitudeString = String.format("%s,%c,", latitudeString, latitude > 0 ? 'N' : 'S');

            // Longitude uses three degree digits, so 8.25 degrees is written as "008" and then
            // "15.0000".
            latitudeString = String.format("%s%03d", latitudeString, (int) Math.abs(longitude));
            double lonDegs = longitude - (int) longitude;
            lonDegs *= 60;
            latitudeString = String.format("%s%02d.", latitudeString, (int) Math.abs(lonDegs));
            lonDegs -= (int) lonDegs;
            lonDegs *= 10000;
            latitudeString = String.format("%s%04d", latitudeString, (int) Math.abs(lonDegs));
            latitudeString = String.format("%s,%c,", latitudeString, longitude > 0 ? 'E' : 'W');

            // Locale.US keeps '.' as the decimal separator for speed and bearing. Speed is
            // converted by GeoFormat.toKnots from the Location's own speed value.
            latitudeString = String.format(Locale.US, "%s%3.1f,%3.1f,", latitudeString, GeoFormat.toKnots(loc.getSpeed()),
                    loc.getBearing());

            // The date pattern also writes the two empty magnetic-variation fields and the '*', so
            // the checksum can be appended directly after it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy',,*'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            latitudeString = latitudeString + dateFormat.format(new Date(loc.getTime()));

            // nmeaChecksum skips the '$' and the '*', so it can be given the whole sentence built
            // so far.
            answer = String.format("%s%s", latitudeString,
                    (nmeaChecksum(latitudeString).length() == 1) ?
                            "0" + nmeaChecksum(latitudeString) : nmeaChecksum(latitudeString));

        } else if (sentenceType == 1) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();

            // GLL puts latitude first and the time near the end, unlike RMC, which starts with the
            // time.
            String latitudeString = String.format("$GPGLL,%02d", (int) Math.abs(latitude));
            double latDegs = latitude - (int) latitude;
            latDegs *= 60;
            latitudeString = String.format("%s%02d.", latitudeString, (int) Math.abs(latDegs));
            latDegs -= (int) latDegs;
            latDegs *= 10000;
            latitudeString = String.format("%s%04d", latitudeString, (int) Math.abs(latDegs));
            latitudeString = String.format("%s,%c,", latitudeString, latitude > 0 ? 'N' : 'S');

            latitudeString = String.format("%s%03d", latitudeString, (int) Math.abs(longitude));
            double lonDegs = longitude - (int) longitude;
            lonDegs *= 60;
            latitudeString = String.format("%s%02d.", latitudeString, (int) Math.abs(lonDegs));
            lonDegs -= (int) lonDegs;
            lonDegs *= 10000;
            latitudeString = String.format(Locale.US, "%s%04d", latitudeString, (int) Math.abs(lonDegs));
            latitudeString = String.format("%s,%c,", latitudeString, longitude > 0 ? 'E' : 'W');

            // The pattern writes the UTC time followed by the active status and '*', ready for the
            // checksum.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss',A*'");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            latitudeString = String.format("%s%s", latitudeString, timeFormat.format(new Date(loc.getTime())));
            answer = String.format("%s%s", latitudeString, nmeaChecksum(latitudeString));

        } else if (sentenceType == 3) {

            // GGA is assembled in a StringBuilder and is the only sentence type here that ends
            // with CRLF.
            final StringBuilder snb = new StringBuilder();
            snb.append("$GPGGA,");

            SimpleDateFormat nmeaFormat = new SimpleDateFormat("HHmmss.SS");

            // shift the fix time so that the local-time formatter prints UTC
            Calendar calendar = GregorianCalendar.getInstance();
            long offSet = calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET);

            // For example, with a one-hour zone offset and one hour of DST, 7,200,000 ms is
            // subtracted, so a 12:00 UTC fix that the local formatter would print as 14:00 comes
            // out as "120000.00".
            calendar.setTimeInMillis(loc.getTime() - offSet);
            snb.append(nmeaFormat.format(calendar.getTime()));
            snb.append(",");

            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            String latitudeString = String.format("%02d", (int) Math.abs(latitude));
            double latDegs = latitude - (int) latitude;
            latDegs *= 60;
            latitudeString = String.format("%s%02d.", latitudeString, (int) Math.abs(latDegs));
            latDegs -= (int) latDegs;
            latDegs *= 10000;
            latitudeString = String.format("%s%04d", latitudeString, (int) Math.abs(latDegs));
            latitudeString = String.format("%s,%c,", latitudeString, latitude > 0 ? 'N' : 'S');

            latitudeString = String.format("%s%03d", latitudeString, (int) Math.abs(longitude));
            double lonDegs = longitude - (int) longitude;
            lonDegs *= 60;
            latitudeString = String.format("%s%02d.", latitudeString, (int) Math.abs(lonDegs));
            lonDegs -= (int) lonDegs;
            lonDegs *= 10000;
            latitudeString = String.format("%s%04d", latitudeString, (int) Math.abs(lonDegs));
            latitudeString = String.format("%s,%c", latitudeString, longitude > 0 ? 'E' : 'W');
            snb.append(latitudeString);

            // The fix quality field is always written as 1. The satellite count comes from the
            // "satellites" extra, or is 0 when the Location has no extras.
            snb.append(",1,");
            snb.append(loc.getExtras() != null ? loc.getExtras().getInt("satellites") : 0);
            snb.append(",");
            // Accuracy divided by 6 is written as HDOP, the inverse of the 6 × HDOP that the
            // parser stores in horizontalError. For example, 12 m accuracy gives 2.
            snb.append(GeoFormat.formatValue(loc.getAccuracy() / 6.0F));
            snb.append(",");
            snb.append(GeoFormat.formatDecimal(loc.getAltitude(), 0));
            // Altitude is followed by its unit and by empty geoid-separation and correction-age
            // fields.
            snb.append(",M,,M,,");
            snb.append("*");
            // The checksum covers everything from '$' to '*'; both of those characters are skipped
            // inside nmeaChecksum.
            snb.append(nmeaChecksum(snb.toString()));
            snb.append("\r\n");
            answer = snb.toString();
        }
        return answer;

    }


    /**
     * Decodes one AIS VDM/VDO sentence whose fields hold the fragment count, fragment number,
     * sequence id, channel, armored payload and fill-bit count. It returns true only when a
     * complete message of a handled type was decoded and passed to AisManager.processMessage.
     */
    public static boolean parseAisVdm(String fields[]) {

        // Indexes up to 6 are read below, so shorter arrays are rejected before any are touched.
        if (fields.length < 7) {
            return false;
        }

        int totalMessages = 1;
        int sentenceNumber;

        // A non-numeric fragment number makes the line count as fragment 1. For example, count "2"
        // and number "" start a new two-part payload. The sequence id is only checked for being
        // numeric.
        try {
            totalMessages = Integer.valueOf(fields[1]);
            sentenceNumber = Integer.valueOf(fields[2]);
            try {
                Integer.valueOf(fields[3]).intValue();
            } catch (NumberFormatException ex) {
            }
        } catch (NumberFormatException ex) {
            sentenceNumber = 1;
        }

        char lastLetter = (fields[4].length() > 0) ? fields[4].charAt(0) : '0';

        // multi-part payloads are collected until the last fragment arrives
        if ((totalMessages > 1) && (sentenceNumber == 1)) {
            // The first fragment of a multi-part message replaces any leftover payload and waits
            // for the rest.
            partialMessage = fields[5];
            return false;

        } else if ((totalMessages > 1) && (sentenceNumber < totalMessages)) {
            partialMessage += fields[5];
            return false;

        } else if ((totalMessages > 1) && (sentenceNumber == totalMessages)) {

            // The last fragment completes the payload and falls through to decoding. For example,
            // a two-part message decodes when fragment 2 arrives.
            partialMessage += fields[5];

        } else {
            // A single-part message, or one with an unreadable count, is decoded on its own.
            partialMessage = fields[5];
        }

        // An empty payload field leaves nothing to decode.
        if (partialMessage.length() == 0) {
            return false;
        }

        // A fresh reader is set up for each message. The fill-bit count from field 6 is needed for
        // the length check further down.
        SixBitReader bits = new SixBitReader();
        bits.payload = "";
        bits.bitsLeft = 0;
        bits.charIndex = 0;
        bits.bitBuffer = 0;
        bits.unusedCount = 0;
        bits.payload = bits.payload + partialMessage;
        try {
            // A missing or non-numeric fill-bit field stops decoding with a printed stack trace
            // and a false result.
            bits.unusedCount = Integer.valueOf(fields[6]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // Every type shares the header: a 6-bit type, a 2-bit repeat indicator that is skipped,
        // and a 30-bit MMSI. The reader moves forward in order, so every field that is skipped is
        // still read.
        int messageType = (int) bits.readBits(6);
        bits.readBits(2);
        long mmsi = bits.readBits(30);

        AisTarget ships = new AisTarget();
        ships.messageType = messageType;
        // The MMSI is zero-padded to nine digits, so 2345678 becomes "002345678". It must match
        // that form for the own-vessel comparison below.
        ships.mmsi = String.format("%09d", mmsi);
        ships.timestamp = System.currentTimeMillis();

        // Messages from the vessel's own transponder are dropped.
        if (ships.mmsi.equals(GPSService.ownAisMmsi)) {
            return false;
        }

        // Position reports of types 1 to 3 need at least 168 bits, that is payload characters × 6
        // minus fill bits. For example, 28 characters with 0 fill bits gives exactly 168. A
        // shorter type 1 to 3 message matches no later branch and ends in the final return false.
        if ((bits.payload.length() * 6 - bits.unusedCount >= 168) && messageType < 4 && messageType > 0) {

            long navStatus = bits.readBits(4);
            long turn = bits.readBits(8);
            // Rate of turn is an 8-bit two's complement value. 128 is kept as -128, and other
            // values with the top bit set lose 256, so 246 becomes -10.
            if (turn == 128) {
                turn = -128;
            } else if ((turn & 0x80) == 128) {
                turn -= 256;
            }
            // A speed of 1023 is mapped to 0, and a course of 3600 is mapped to 0 further down.
            // Other values go through CoordUtil.scaleValue with scale 10.
            long speed = bits.readBits(10);
            bits.readBits(1);
            long longitude = bits.readSignedBits(28);
            long latitude = bits.readSignedBits(27);
            long course = bits.readBits(12);
            long heading = bits.readBits(9);
            bits.readBits(6);
            long maneuver = bits.readBits(2);
            ships.navStatus = (int) navStatus;
            int turnRate = (int) turn;
            ships.turnRate = turnRate;
            if (turnRate != 0 && turnRate != -128) {
                Math.pow(turnRate / 4.733, 2.0);
            }
            ships.speed = (speed == 1023) ? 0 : CoordUtil.scaleValue(speed, speed, speed, 10.0);
            double lat = CoordUtil.scaleValue(latitude, latitude, latitude, 600000.0);
            ships.latitude = lat;
            double lon = CoordUtil.scaleValue(longitude, longitude, longitude, 600000.0);
            ships.longitude = lon;
            ships.course = (course == 3600) ? 0 : CoordUtil.scaleValue(course, course, course, 10.0);
            ships.heading = heading;
            ships.maneuver = (int) maneuver;

            // The range checks run after the target has been filled. An out-of-range position
            // returns false before processMessage, so no target is stored.
            if (lat < -90 || lat > 90)
                return false;

            if (lon < -180 || lon > 180)
                return false;

        } else if (messageType == 4) {

            // Base station report: 40 bits of UTC time and 1 accuracy bit are skipped to reach the
            // position.
            bits.readBits(40);
            bits.readBits(1);
            long longitude = bits.readSignedBits(28);
            long latitude = bits.readSignedBits(27);
            ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 600000.0);
            ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 600000.0);

        } else if (messageType == 5) {

            // Static data: a 2-bit version, then the IMO number, then six-bit text padded with
            // '@'. Each text field is cut at its first '@' and later trimmed.
            bits.readBits(2);
            long imo = bits.readBits(30);
            String callSign = bits.readSixBitString(7);
            if (callSign.contains("@")) {
                callSign = callSign.substring(0, callSign.indexOf('@'));
            }
            String shipName = bits.readSixBitString(20);
            if (shipName.contains("@")) {
                shipName = shipName.substring(0, shipName.indexOf('@'));
            }
            long shipType = bits.readBits(8);
            long toBow = bits.readBits(9);
            long toStern = bits.readBits(9);
            long toPort = bits.readBits(6);
            long toStarboard = bits.readBits(6);
            bits.readBits(4);
            long month = bits.readBits(4);
            long day = bits.readBits(5);
            long hour = bits.readBits(5);
            long minute = bits.readBits(6);
            long draught = bits.readBits(8);
            String destination = bits.readSixBitString(20);
            if (destination.contains("@")) {
                destination = destination.substring(0, destination.indexOf('@'));
            }
            // Angle brackets are turned into HTML entities, so a destination containing them stays
            // literal text when shown as markup.
            destination = destination.replaceAll("<", "&lt;");
            destination = destination.replaceAll(">", "&gt;");
            // The ETA is built on the current calendar in the default zone. Only month, day, hour
            // and minute come from the message; the year is the current one.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, (int) month - 1);
            cal.set(Calendar.DATE, (int) day);
            cal.set(Calendar.HOUR_OF_DAY, (int) hour);
            cal.set(Calendar.MINUTE, (int) minute);
            cal.set(Calendar.SECOND, 0);
            ships.imo = Long.toString(imo);
            ships.prefixText = shipName.trim();
            ships.callsign = callSign.trim();
            ships.destination = destination.trim();
            ships.toBow = (int) toBow;
            ships.toStern = (int) toStern;
            ships.toPort = (int) toPort;
            ships.toStarboard = (int) toStarboard;
            // Length is bow plus stern and beam is port plus starboard. For example, 100 + 20
            // gives a length of 120.
            ships.length = (int) (toBow + toStern);
            ships.beam = (int) (toPort + toStarboard);
            ships.draught = (int) draught;
            ships.typeCode = (int) shipType;
            // 0/0/24/60 means "ETA not available"
            if (month != 0 || day != 0 || hour != 24 || minute != 60) {
                // Because the condition uses ||, eta is left unset only when all four fields hold
                // their "not available" values.
                ships.eta = cal.getTimeInMillis();
            }

        } else if (messageType == 9) {

            // SAR aircraft: a 12-bit altitude comes first. Speed is stored as the raw count
            // without the scale of 10 used for ships, and 1023 is still mapped to 0.
            long altitude = bits.readBits(12);
            long speed = bits.readBits(10);
            bits.readBits(1);
            long longitude = bits.readSignedBits(28);
            long latitude = bits.readSignedBits(27);
            long course = bits.readBits(12);
            ships.prefixText = "SAR Aircraft";
            ships.speed = (speed == 1023) ? 0 : speed;
            ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 600000.0);
            ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 600000.0);
            ships.course = CoordUtil.scaleValue(course, course, course, 10.0);
            ships.altitude = altitude;

        } else if (messageType == 14) {
            // Safety text: 2 spare bits are skipped, then the text is trimmed and cut at the first
            // '@' padding character.
            bits.readBits(2);
            String text = bits.readSixBitString(968);
            text = text.trim();
            if (text.contains("@")) {
                text = text.substring(0, text.indexOf('@'));
            }
            ships.text = text;

        } else if (messageType == 18) {
            // Class B position: 8 reserved bits are skipped before speed. The 10 bits after
            // heading are read only to move past them.
            bits.readBits(8);
            long speed = bits.readBits(10);
            bits.readBits(1);
            long longitude = bits.readSignedBits(28);
            long latitude = bits.readSignedBits(27);
            long course = bits.readBits(12);
            long head = bits.readBits(9);
            bits.readBits(10);
            ships.speed = (speed == 1023) ? 0 : CoordUtil.scaleValue(speed, speed, speed, 10.0);
            ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 600000.0);
            ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 600000.0);
            ships.course = CoordUtil.scaleValue(course, course, course, 10.0);
            ships.heading = head;

        } else if (messageType == 19) {
            // Extended class B adds a name, a ship type and dimensions after the same position
            // layout as type 18.
            bits.readBits(8);
            long speed = bits.readBits(10);
            bits.readBits(1);
            long longitude = bits.readSignedBits(28);
            long latitude = bits.readSignedBits(27);
            long course = bits.readBits(12);
            long heading = bits.readBits(9);
            bits.readBits(10);
            String shipName = bits.readSixBitString(20);
            if (shipName.contains("@")) {
                shipName = shipName.substring(0, shipName.indexOf('@'));
            }
            long shipType = bits.readBits(8);
            long tobw = bits.readBits(9);
            long tostern = bits.readBits(9);
            long toport = bits.readBits(6);
            long tostbd = bits.readBits(6);
            ships.prefixText = shipName.trim();
            ships.speed = (speed == 1023) ? 0 : CoordUtil.scaleValue(speed, speed, speed, 10.0);
            ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 600000.0);
            ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 600000.0);
            ships.course = CoordUtil.scaleValue(course, course, course, 10.0);
            ships.heading = heading;
            ships.typeCode = (int) shipType;
            ships.toBow = (int) tobw;
            ships.toStern = (int) tostern;
            ships.toPort = (int) toport;
            ships.toStarboard = (int) tostbd;
            // The dimensions are added the same way as for type 5.
            ships.length = (int) (tobw + tostern);
            ships.beam = (int) (tostbd + toport);

        } else if (messageType == 21) {

            // Aid to navigation: the aid type is stored as typeCode. The four dimension fields and
            // the fix type are read only to skip them.
            long aidtype = bits.readBits(5);
            String shipName = bits.readSixBitString(20);
            if (shipName.contains("@")) {
                shipName = shipName.substring(0, shipName.indexOf('@'));
            }

            bits.readBits(1);
            long longitude = bits.readSignedBits(28);
            long latitude = bits.readSignedBits(27);
            bits.readBits(9);
            bits.readBits(9);
            bits.readBits(6);
            bits.readBits(6);
            bits.readBits(4);
            long second = bits.readBits(6);
            long off = bits.readBits(1);
            bits.readBits(8);
            bits.readBits(1);
            long virtua = bits.readBits(1);

            ships.prefixText = shipName.trim();
            ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 600000.0);
            ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 600000.0);
            ships.typeCode = (int) aidtype;
            // Off-position is flagged only when the flag bit is set and the timestamp second is
            // below 59. A second of 61 leaves it false even with the flag set.
            ships.offPosition = (off == 1) && (second < 59);
            ships.virtualAid = virtua == 1;

        } else if (messageType == 24) {

            // The 2-bit part number selects the layout: part 0 carries only the name, and any
            // other value is read as the part with type, callsign and dimensions.
            if (bits.readBits(2) == 0) {
                String shipName = bits.readSixBitString(20);
                if (shipName.contains("@")) {
                    shipName = shipName.substring(0, shipName.indexOf('@'));
                }
                ships.prefixText = shipName.trim();
            } else {
                // 42 bits between the ship type and the callsign are skipped.
                long shipType = bits.readBits(8);
                bits.readBits(42);
                String callSign = bits.readSixBitString(7);
                if (callSign.contains("@")) {
                    callSign = callSign.substring(0, callSign.indexOf('@'));
                }
                long toBow = bits.readBits(9);
                long toStern = bits.readBits(9);
                long toPort = bits.readBits(6);
                long toStarboard = bits.readBits(6);
                ships.callsign = callSign.trim();
                ships.typeCode = (int) shipType;
                ships.toBow = (int) toBow;
                ships.toStern = (int) toStern;
                ships.toPort = (int) toPort;
                ships.toStarboard = (int) toStarboard;
                ships.length = (int) (toBow + toStern);
                ships.beam = (int) (toPort + toStarboard);
            }

        } else if (messageType == 27) {

            // Long-range broadcast: it uses shorter 18/17-bit coordinates with scale 600 instead
            // of 600000, and a 6-bit speed where 63 becomes 0.
            bits.readBits(1);
            bits.readBits(1);
            long navStatus = bits.readBits(4);
            long longitude = bits.readSignedBits(18);
            long latitude = bits.readSignedBits(17);
            long speed = bits.readBits(6);
            // The 9-bit course is stored in whole degrees with no scaling.
            long course = bits.readBits(9);
            ships.navStatus = (int) navStatus;
            ships.speed = (speed != 63) ? speed : 0;
            ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 600.0);
            ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 600.0);
            ships.course = course;

        } else if (messageType == 20 || messageType == 10 || messageType == 11 || messageType == 15 || messageType == 16
                || messageType == 17 || messageType == 25 || messageType == 26 || messageType == 6 || messageType == 8) {

            if (messageType == 8) {

                // Binary broadcast: 2 spare bits are skipped, and then the DAC and FID pick the
                // application layout. The FID is stored in channel.
                bits.readBits(2);
                long dac = bits.readBits(10);
                long fid = bits.readBits(6);
                ships.channel = (int) fid;

                // DAC 200 FID 10 carries inland vessel data. An 8-character text is read only to
                // move past it.
                if (dac == 200 && fid == 10) {

                    String shipName = bits.readSixBitString(8);
                    if (shipName.contains("@")) {
                        shipName = shipName.substring(0, shipName.indexOf('@'));
                    }
                    long len = bits.readBits(13);
                    long wdt = bits.readBits(10);
                    int classcode = (int) bits.readBits(14);
                    bits.readBits(3);
                    long drt = bits.readBits(11);
                    // Dimensions come in tenths and are rounded. For example, a length of 1105
                    // gives (int)(110.5 + 0.5) = 111.
                    ships.length = (int) (len * 0.1 + 0.5);
                    ships.beam = (int) (wdt * 0.1 + 0.5);
                    ships.draught = (int) (drt * 0.1 + 0.5);

                    int shipType;
                    Handler handler = AisManager.handler;

                    // inland vessel class code to AIS ship type, 99 keeps the current type
                    switch (classcode) {
                        case 8020:
                        case 8023:
                            shipType = 89;
                            break;
                        case 8021:
                        case 8022:
                            shipType = 80;
                            break;
                        case 8000:
                        case 8150:
                        case 8170:
                        case 8160:
                        case 8163:
                            shipType = 99;
                            break;
                        case 8180:
                        case 8161:
                        case 8162:
                            shipType = 90;
                            break;
                        case 8010:
                        case 8030:
                        case 8050:
                        case 8070:
                        case 8090:
                        case 8110:
                        case 8210:
                        case 8220:
                        case 8230:
                        case 8240:
                        case 8250:
                        case 8260:
                        case 8270:
                        case 8280:
                        case 8290:
                            shipType = 79;
                            break;
                        case 8040:
                        case 8310:
                        case 8320:
                        case 8330:
                        case 8340:
                        case 8350:
                        case 8360:
                        case 8370:
                            shipType = 80;
                            break;
                        case 8060:
                        case 8080:
                        case 8100:
                        case 8120:
                            shipType = 89;
                            break;
                        case 8130:
                        case 8140:
                            shipType = 31;
                            break;
                        default:
                            shipType = 0;
                            break;
                    }
                    // A mapped value of 99 keeps the current typeCode. Any class code missing from
                    // the switch maps to 0, which overwrites it.
                    if (shipType != 99) {
                        ships.typeCode = shipType;
                    }

                } else if ((dac == 1) && (fid == 11)) {

                    // DAC 1 FID 11 puts the 24-bit latitude before the 25-bit longitude, with
                    // scale 60000. FID 31 below uses the opposite order.
                    long latitude = bits.readSignedBits(24);
                    long longitude = bits.readSignedBits(25);
                    ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 60000.0);
                    ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 60000.0);
                    int day = (int) bits.readBits(5);
                    int hour = (int) bits.readBits(5);
                    int min = (int) bits.readBits(6);
                    long windSpeed = bits.readBits(7);
                    bits.readBits(7);
                    long windDirection = bits.readBits(9);
                    bits.readBits(9);
                    // The 11-bit air temperature is unsigned and is shifted as raw/10 − 60. For
                    // example, 812 gives 21.2 °C, and 2047 is shown as 0.
                    long temp = bits.readBits(11);
                    bits.readBits(7);
                    bits.readBits(10);
                    long pressure = bits.readBits(9);
                    long pressuretendency = bits.readBits(2);
                    // Wind speed is kept in offsetLongitude and wind direction in offsetLatitude.
                    // 127 and 511 are shown as 0.
                    ships.offsetLongitude = (windSpeed == 127) ? 0 : windSpeed;
                    ships.offsetLatitude = (windDirection == 511) ? 0 : windDirection;
                    ships.extraInfo = ships.extraInfo + String.format("at %02dT%02d:%02d", day, hour, min);
                    ships.extraInfo = ships.extraInfo + "<br/>Wind speed  " + ships.offsetLongitude + " kn";
                    ships.extraInfo = ships.extraInfo + "<br/>Wind dir " + ships.offsetLatitude;
                    ships.extraInfo = ships.extraInfo + String.format("<br/>Temp %.1f °C", (temp == 2047 || temp == -1024) ? 0 : ((temp) / 10.0 + -60.0));
                    // Pressure is the raw value + 800, so 211 shows as 1011. 511 is shown as
                    // "none".
                    ships.extraInfo = ships.extraInfo + "<br/>Pressure " + ((pressure == 511) ? "none" : (pressure + 800));
                    // Tendency 0 appends "--", 1 a backslash and 2 a slash. Value 3 appends
                    // nothing.
                    switch ((int) pressuretendency) {
                        case 0:
                            ships.extraInfo = ships.extraInfo + " --";
                            break;
                        case 1:
                            ships.extraInfo = ships.extraInfo + " \\";
                            break;
                        case 2:
                            ships.extraInfo = ships.extraInfo + " /";
                            break;
                        default:
                    }

                } else if ((dac == 1) && (fid == 31)) {

                    // FID 31 starts with the longitude and has an accuracy bit after the position.
                    // Its temperature is read signed and passed to scaleValue with scale 10
                    // instead of the FID 11 offset formula.
                    long longitude = bits.readSignedBits(25);
                    long latitude = bits.readSignedBits(24);
                    ships.latitude = CoordUtil.scaleValue(latitude, latitude, latitude, 60000.0);
                    ships.longitude = CoordUtil.scaleValue(longitude, longitude, longitude, 60000.0);
                    bits.readBits(1);
                    int day = (int) bits.readBits(5);
                    int hour = (int) bits.readBits(5);
                    int min = (int) bits.readBits(6);
                    long windSpeed = bits.readBits(7);
                    bits.readBits(7);
                    long windDirection = bits.readBits(9);
                    bits.readBits(9);
                    long temp = bits.readSignedBits(11);
                    bits.readBits(7);
                    bits.readBits(10);
                    long pressure = bits.readBits(9);
                    long pressuretendency = bits.readBits(2);
                    ships.offsetLongitude = (windSpeed == 127) ? 0 : windSpeed;
                    ships.offsetLatitude = (windDirection == 511) ? 0 : windDirection;
                    ships.extraInfo = ships.extraInfo + String.format("at %02dT%02d:%02d", day, hour, min);
                    ships.extraInfo = ships.extraInfo + "<br/>Wind speed  " + ships.offsetLongitude + " kn";
                    ships.extraInfo = ships.extraInfo + "<br/>Wind dir " + ships.offsetLatitude;
                    ships.extraInfo = ships.extraInfo + String.format("<br/>Temp %.1f °C", (temp == 2047 || temp == -1024 || temp == 1024) ? 0 : CoordUtil.scaleValue(temp, temp, temp, 10.0));
                    ships.extraInfo = ships.extraInfo + "<br/>Pressure " + ((pressure == 511) ? "none" : (pressure + 800));
                    switch ((int) pressuretendency) {
                        case 0:
                            ships.extraInfo = ships.extraInfo + " --";
                            break;
                        case 1:
                            ships.extraInfo = ships.extraInfo + " \\";
                            break;
                        case 2:
                            ships.extraInfo = ships.extraInfo + " /";
                            break;
                        default:
                    }

                } else {
                    // Binary messages with any other DAC/FID pair are not stored.
                    return false;
                }
            } else {
                // Types in this group other than 8 are recognised but not decoded, so they produce
                // no target.
                boolean logNmea = GPSService.logNmea;
                return false;
            }
        } else {
            boolean logNmea = GPSService.logNmea;
            return false;
        }
        // Every branch that reaches this point hands the filled target on; only this path returns
        // true.
        AisManager.processMessage(ships);
        return true;
    }

    /**
     * Packs pairs of hex digits into bytes, so "0A1F" becomes {0x0A, 0x1F}. A trailing odd
     * character is ignored because the loop needs both digits of a pair.
     */
    public static boolean parseHexFrame(String hexMessage, GpsState aData) {
        int len = hexMessage.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexMessage.charAt(i), 16) << 4)
                    + Character.digit(hexMessage.charAt(i + 1), 16));
        }
        // The decoded bytes follow exactly the same rules as a binary frame passed in directly.
        return parseBinaryFrame(data, aData);
    }

    /**
     * Dispatches on the second byte of the frame, and each type first checks a minimum length.
     * Types 0x00 and 0x14 return true when handled. Types 0x0A, 0x0B and 0x53 update gpsData and
     * still return false.
     */
    public static boolean parseBinaryFrame(byte[] data, GpsState gpsData) {
        if (data == null || data.length < 2) {
            return false;
        }
        // The local name aside, this byte is the frame type used for every branch below.
        int timeStamp = data[1] & 0xFF;

        if (timeStamp == 0x00) {
            if (data.length < 6) {
                return false;
            }
            // Bit 7 of byte 2 is the fix flag.
            boolean hasFix = (data[2] & 0xFF & 0x80L) != 0;
            int byte3 = data[3] & 0xFF;
            int byte4 = data[4] & 0xFF;

            // seconds of the day, the 17th bit sits in the top bit of byte 3
            double hoursOfDay = ((data[5] & 0xFF) << 8 | (0x80L & byte3) << 9 | byte4) / 3600.0F;
            // For example, 43200 seconds gives 12.0 hours of the day, which yields
            // 12:00:00.
            int utcHr = (int) Math.floor(hoursOfDay);
            // Minutes and seconds are split off the fractional hours. Seconds are rounded, so they
            // can reach 60 and carry into the next minute below.
            double minutesOfHour = (hoursOfDay - utcHr) * 60.0;
            int utcMin = (int) Math.floor(minutesOfHour);
            int utcSec = (int) Math.round((minutesOfHour - utcMin) * 60.0);

            // A rounded 60 seconds rolls into the minute, and a resulting 60 minutes rolls into
            // the hour.
            if (utcSec == 60) {
                utcSec = 0;
                utcMin++;
            }
            if (utcMin == 60) {
                utcMin = 0;
                utcHr++;
            }
            // The date is today's date in UTC. Only the time of day comes from the frame.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), utcHr, utcMin, utcSec);
            gpsData.updateTime(cal.getTimeInMillis());
            if (hasFix) {
                gpsData.fixStatus = "fix";
                gpsData.fixState = 1;
            } else {
                gpsData.fixStatus = "no fix";
                gpsData.fixState = 0;
            }
            return true;

        } else if (timeStamp == 0x0A) {

            // Latitude and longitude are three signed bytes each, at offsets 6 and 9.
            if (data.length < 19) {
                return false;
            }
            float fLatitude = parseSigned24(data[6] & 0xFF, data[7] & 0xFF, data[8] & 0xFF);
            float fLongitude = parseSigned24(data[9] & 0xFF, data[10] & 0xFF, data[11] & 0xFF);

            int byte12 = data[12] & 0xFF;
            int byte13 = data[13] & 0xFF;

            int byte14 = data[14] & 0xFF;

            // Speed is 12 bits: byte 15 is shifted up 4 and joined with the high nibble of byte
            // 16. The all-ones value 0xFFF gives 0.
            int speedHigh = (data[15] & 0xFF) << 4;
            int speedLow = (data[16] & 0xF0) >> 4;

            // Other speeds are multiplied by 0.514444 and truncated. For example, 100 gives 51.
            int iSpeed = (speedHigh == 0x0FF0 && speedLow == 0x000F) ? 0
                    : (int) (((float) speedHigh + speedLow) * 0.514444F);
            // The course byte covers the circle in 256 steps of 1.40625 degrees. For example, 64
            // gives 90 and 255 gives 358.
            int iCourse = (int) ((data[18] & 0xFF) * 1.40625F);

            gpsData.setLatitude(fLatitude);
            gpsData.updateLongitude(fLongitude);
            gpsData.updateSpeed(iSpeed);
            gpsData.updateBearing(iCourse);
        } else if (timeStamp == 0x0B) {

            if (data.length < 4) {
                return false;
            }
            // Altitude is a 16-bit big-endian count. Values from 0xFFE0 up are pinned to -305.
            int altitudeHigh = (data[2] & 0xFF) << 8;
            int altitudeLow = data[3] & 0xFF;

            float Altitude;
            if (altitudeHigh == 0x0FF00 && altitudeLow >= 0xE0) {
                Altitude = -305;
            } else {
                // Other counts are multiplied by 5 and divided by 3.28084, then truncated. For
                // example, 200 gives 1000 / 3.28084 = 304.8, which becomes 304.
                Altitude = (int) ((altitudeHigh + altitudeLow) * 5.0 / 3.28084);
            }
            gpsData.updateAltitude(Altitude, true);

        } else if (timeStamp == 0x14) {
            if (data.length < 28) {
                return false;
            }
            int byte2 = data[2] & 0xFF;
            int proto = data[2] & 0xFF;
            // A 24-bit address from bytes 3 to 5 is turned into an uppercase hex string for icao.
            // For example, 0x3C6586 becomes "3C6586".
            int mmsi = ((data[3] & 0xFF) << 16) + ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);

            float fLatitude = parseSigned24(data[6] & 0xFF, data[7] & 0xFF, data[8] & 0xFF);
            float fLongitude = parseSigned24(data[9] & 0xFF, data[10] & 0xFF, data[11] & 0xFF);

            // Altitude is 12 bits times 25, minus 1000. For example, 200 gives 4000.
            int alt = ((data[12] & 0xFF) << 4) + ((data[13] & 0xF0) >> 4);
            float Altitude = alt * 25.0f - 1000.0f;
            // Speed is the raw 12-bit count, without the 0.514444 factor used for type 0x0A.
            int iSpeed = (data[15] & 0xFF) << 4 | (data[16] & 0xF0) >> 4;
            byte byte16 = data[16];
            byte byte17 = data[17];

            int iCourse = (int) ((data[18] & 0xFF) * 1.40625F);

            byte[] callarr = {data[20], data[21], data[22], data[23],
                              data[24], data[25], data[26], data[27]};

            // Bytes 20 to 27 are decoded with the platform's default charset and trimmed to give
            // the flight text.
            String callsign = new String(callarr).trim();

            try {
                AircraftInfo aircraft = new AircraftInfo();
                aircraft.icao = String.format("%X", Integer.valueOf(mmsi));
                aircraft.flight = callsign;
                aircraft.latitude = fLatitude;
                aircraft.longitude = fLongitude;
                aircraft.altitude = (int) Altitude;
                aircraft.speed = iSpeed;
                aircraft.heading = iCourse;
                aircraft.timestamp = System.currentTimeMillis();

                // An exception while building or storing the aircraft is printed and makes the
                // frame return false.
                TrackingHub.updateTarget(aircraft);
                return true;

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

        } else if (timeStamp == 0x53) {

            if (data.length < 30) {
                return false;
            }
            // Only when byte 2 equals 0x58 are the used and visible satellite counts taken from
            // bytes 17 and 18.
            int byte2 = data[2];
            if (byte2 == 0x58) {
                byte byte14 = data[14];
                int sv = data[17] & 0xFF;
                int sva = data[18] & 0xFF;
                gpsData.setUsedSatellites(sv);
                gpsData.visibleSatellites = sva;
                byte byte29 = data[29];

            }
        } else if (timeStamp == 0xCC) {

            if (data.length < 3) {
                return false;
            }
            // After the length check, this frame type changes no state.
            int byte2 = data[2];

        }
        // Every branch without its own return, including unknown frame types, ends here with
        // false.
        return false;
    }

    /**
     * Handles three gpsd JSON classes, picked by the line prefix. TPV and SKY update gpsData
     * unless an external source is active. AIS lines are stored as targets whatever the source. A
     * line starts with one prefix, so at most one block runs.
     */
    public static boolean parseGpsdJson(String zeile, GpsState gpsData) {
        boolean result = false;

        // The prefix test needs "class" to be the first key with no spaces; other key orders are
        // not matched.
        if (zeile.startsWith("{\"class\":\"TPV\"") && !GPSService.externalSource) {
            try {
                JSONObject tpv = new JSONObject(zeile);
                // mode, lat, lon, alt, speed and time are required. If any is missing, getInt,
                // getDouble or getString throws, the line is logged and false is returned. track
                // defaults to 0.
                int iFixMode = tpv.getInt("mode");

                double dLatitude = tpv.getDouble("lat");
                double dLongitude = tpv.getDouble("lon");
                double dAltitude = tpv.getDouble("alt");
                double dBearing = tpv.optDouble("track", 0);
                double dSpeed = tpv.getDouble("speed");
                String sTime = tpv.getString("time");
                long epoch = 0;
                try {
                    // A time that fails to parse leaves epoch at 0, and that value is still passed
                    // to updateTime.
                    epoch = isoFormat.parse(sTime).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();

                }

                gpsData.updateTime(epoch);
                // Mode 3 sets the fix and updates speed and bearing. Any other mode clears the
                // fix, but position and altitude below are still written.
                if (iFixMode == 3) {
                    gpsData.fixStatus = "fix";
                    gpsData.fixState = 1;
                    gpsData.setFixType(1);
                    gpsData.updateSpeed(dSpeed);
                    gpsData.updateBearing(dBearing);
                } else {
                    gpsData.fixStatus = "no fix";
                    gpsData.fixState = 0;
                    gpsData.setFixType(0);
                }
                // The position is written whatever the mode.
                gpsData.setLatitude(dLatitude);
                gpsData.updateLongitude(dLongitude);
                gpsData.updateAltitude(dAltitude, true);

                double dEpx = tpv.optDouble("epx", 0);
                double dEpv = tpv.optDouble("epv", 0);

                // When epx or epv is missing or zero, HDOP falls back to 50/6. Six times that
                // gives the same 50 that horizontalError starts with. Otherwise HDOP is epx/6.
                if (dEpx == 0 || dEpv == 0) {
                    gpsData.setHdop(50 / 6.0);
                } else {
                    gpsData.setHdop(dEpx / 6);
                }

                result = true;

            } catch (JSONException ex) {
                Logger2.logError("SynoVia", "Json " + zeile + " " + ex.getLocalizedMessage());
                result = false;
            }
        }

        // SKY rebuilds the satellite table from its array and recounts used satellites, like the
        // NMEA GSV and GSA pair do together.
        if (zeile.startsWith("{\"class\":\"SKY\"") && !GPSService.externalSource) {
            try {
                JSONObject sat = new JSONObject(zeile);
                JSONArray satellites = sat.getJSONArray("satellites");

                // satelliteIds is cleared here and is not refilled by this block. Only
                // satellitesById is rebuilt.
                satelliteCount = 0;
                gpsData.satelliteIds.clear();
                gpsData.satellitesById.clear();
                // Each entry needs PRN, el, az, ss and used. One missing key aborts the rest of
                // the array after the earlier entries have already been stored.
                for (int i = 0; i < satellites.length(); i++) {
                    GpsState.SatelliteInfo satellite = new GpsState.SatelliteInfo();
                    JSONObject satelit = satellites.getJSONObject(i);
                    satellite.satelliteId = satelit.getInt("PRN");
                    satellite.elevation = satelit.getInt("el");
                    satellite.azimuth = satelit.getInt("az");
                    satellite.snr = satelit.getInt("ss");
                    satellite.usedInFix = satelit.getBoolean("used");

                    if (satellite.usedInFix) {
                        satelliteCount++;
                    }
                    gpsData.satellitesById.put(satellite.satelliteId, satellite);
                }

                // Used satellites are the entries flagged "used". Visible satellites are all
                // entries in the array.
                gpsData.setUsedSatellites(satelliteCount);
                gpsData.visibleSatellites = satellites.length();

                // A missing hdop is only logged; the SKY line still counts as handled.
                try {
                    gpsData.setHdop(sat.getDouble("hdop"));
                } catch (JSONException ex) {
                    Logger2.logError("SynoVia", "Json " + zeile + " " + ex.getLocalizedMessage());
                }
                try {
                    sat.getDouble("vdop");
                } catch (JSONException ex) {
                    Logger2.logError("SynoVia", "Json " + zeile + " " + ex.getLocalizedMessage());
                }
                result = true;
            } catch (JSONException ex) {
                Logger2.logError("SynoVia", "Json " + zeile + " " + ex.getLocalizedMessage());
            }
        }
        // AIS JSON gives the same raw integer fields as the bit decoder, so lat and lon go through
        // the same 600000 scale and speed through the same scale of 10.
        if (zeile.startsWith("{\"class\":\"AIS\"")) {
            try {
                JSONObject aisJson = new JSONObject(zeile);
                AisTarget aisShip = new AisTarget();
                aisShip.messageType = aisJson.getInt("type");
                aisShip.mmsi = aisJson.getString("mmsi");
                aisShip.timestamp = System.currentTimeMillis();

                // Position reports need status, turn, speed, accuracy, lat, lon, course and
                // heading. A missing key throws, and the line is logged.
                if (aisShip.messageType > 0 && aisShip.messageType < 4) {
                    aisShip.navStatus = aisJson.getInt("status");

                    aisShip.turnRate = (int) aisJson.getDouble("turn");
                    aisShip.speed = CoordUtil.scaleValue(
                            aisJson.getInt("speed"), aisJson.getInt("speed"), aisJson.getInt("speed"),
                            10.0);
                    aisJson.getBoolean("accuracy");
                    aisShip.latitude = CoordUtil.scaleValue(
                            aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                            600000.0);
                    aisShip.longitude = CoordUtil.scaleValue(
                            aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                            600000.0);
                    // Course is divided by 10 directly here, while the other types pass it to
                    // scaleValue.
                    aisShip.course = aisJson.getDouble("course") / 10;
                    aisShip.heading = aisJson.getDouble("heading");
                }
                else if (aisShip.messageType == 4) {

                    aisJson.getBoolean("accuracy");
                    aisShip.latitude = CoordUtil.scaleValue(
                            aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                            600000.0);
                    aisShip.longitude = CoordUtil.scaleValue(
                            aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                            600000.0);
                }

                else if (aisShip.messageType == 5) {

                    aisShip.imo = aisJson.getString("imo");
                    aisShip.prefixText = aisJson.getString("shipname").trim();
                    aisShip.callsign = aisJson.getString("callsign").trim();
                    // Angle brackets in the destination are escaped, the same as in the bit
                    // decoder.
                    aisShip.destination = aisJson.getString("destination").trim()
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;");
                    aisShip.toBow = aisJson.optInt("to_bow");
                    aisShip.toStern = aisJson.optInt("to_stern");
                    aisShip.toPort = aisJson.optInt("to_port");
                    aisShip.toStarboard = aisJson.optInt("to_starboard");
                    aisShip.length = aisShip.toBow + aisShip.toStern;
                    aisShip.beam = aisShip.toPort + aisShip.toStarboard;
                    aisShip.draught = aisJson.optInt("draught", 0);
                    try {
                        aisShip.typeCode = aisJson.getInt("shiptype");
                    } catch (JSONException ex) {
                        Logger2.logError("SynoVia", "VDM errer " + aisShip.messageType + " " + aisShip.mmsi + " " + zeile);
                    }
                } else if (aisShip.messageType == 8) {

                    // The FID is stored in channel before the DAC/FID check, as in the bit
                    // decoder.
                    int dac = aisJson.getInt("dac");
                    int fid = aisJson.getInt("fid");
                    aisShip.channel = fid;

                    // Only the DAC 1 meteorological layouts are read; any other binary message
                    // returns false without storing a target.
                    if ((dac == 1) && (fid == 11 || fid == 31)) {

                        aisShip.latitude = CoordUtil.scaleValue(
                                aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                                600000.0);
                        aisShip.longitude = CoordUtil.scaleValue(
                                aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                                600000.0);

                        int countBits = aisJson.getInt("wspeed");
                        int windDirection = aisJson.getInt("wdir");
                        int pressure = aisJson.getInt("pressure");
                        int temp = aisJson.getInt("airtemp");
                        // 127 and 511 are replaced by 0. Wind speed and direction are kept in the
                        // offset fields, as in the bit decoder.
                        aisShip.offsetLongitude = (countBits == 127) ? 0 : countBits;
                        aisShip.offsetLatitude = (windDirection == 511) ? 0 : windDirection;
                        aisShip.extraInfo = aisShip.extraInfo + "Wind speed  " + aisShip.offsetLongitude + " kn";
                        aisShip.extraInfo = aisShip.extraInfo + "<br/>Wind dir " + aisShip.offsetLatitude;
                        // Temperature 2047 or -1024 shows as "none". Pressure is shown as given,
                        // without the +800 offset used in the bit decoder.
                        aisShip.extraInfo = aisShip.extraInfo + "<br/>Temp " + ((temp == 2047 || temp == -1024) ? "none" : CoordUtil.scaleValue(temp, temp, temp, 10.0));
                        aisShip.extraInfo = aisShip.extraInfo + "<br/>Pressure " + ((pressure == 511) ? "none" : (pressure));

                    } else {
                        return false;
                    }
                } else if (aisShip.messageType == 9) {

                    aisShip.speed = CoordUtil.scaleValue(
                            aisJson.getInt("speed"), aisJson.getInt("speed"), aisJson.getInt("speed"),
                            10.0);
                    aisJson.getBoolean("accuracy");
                    aisShip.latitude = CoordUtil.scaleValue(
                            aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                            600000.0);
                    aisShip.longitude = CoordUtil.scaleValue(
                            aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                            600000.0);
                    aisShip.course = CoordUtil.scaleValue(
                            aisJson.getInt("course"), aisJson.getInt("course"), aisJson.getInt("course"),
                            10.0);
                    aisShip.altitude = aisJson.getDouble("alt");

                } else if (aisShip.messageType == 14) {

                    aisShip.text = aisJson.getString("name").trim();

                } else if (aisShip.messageType == 18) {

                    aisShip.speed = CoordUtil.scaleValue(
                            aisJson.getInt("speed"), aisJson.getInt("speed"), aisJson.getInt("speed"),
                            10.0);
                    aisJson.getBoolean("accuracy");
                    aisShip.latitude = CoordUtil.scaleValue(
                            aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                            600000.0);
                    aisShip.longitude = CoordUtil.scaleValue(
                            aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                            600000.0);
                    aisShip.course = CoordUtil.scaleValue(
                            aisJson.getInt("course"), aisJson.getInt("course"), aisJson.getInt("course"),
                            10.0);
                    aisShip.heading = aisJson.getDouble("heading");
                    aisShip.toBow = aisJson.optInt("to_bow");
                    aisShip.toStern = aisJson.optInt("to_stern");
                    aisShip.toPort = aisJson.optInt("to_port");
                    aisShip.toStarboard = aisJson.optInt("to_starboard");
                    aisShip.length = aisShip.toBow + aisShip.toStern;
                    aisShip.beam = aisShip.toPort + aisShip.toStarboard;

                } else if (aisShip.messageType == 19) {

                    aisShip.prefixText = aisJson.getString("shipname").trim();
                    aisShip.typeCode = aisJson.getInt("shiptype");
                    aisShip.speed = CoordUtil.scaleValue(
                            aisJson.getInt("speed"), aisJson.getInt("speed"), aisJson.getInt("speed"),
                            10.0);
                    aisJson.getBoolean("accuracy");
                    aisShip.latitude = CoordUtil.scaleValue(
                            aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                            600000.0);
                    aisShip.longitude = CoordUtil.scaleValue(
                            aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                            600000.0);
                    aisShip.course = CoordUtil.scaleValue(
                            aisJson.getInt("course"), aisJson.getInt("course"), aisJson.getInt("course"),
                            10.0);
                    aisShip.heading = aisJson.getDouble("heading");
                    aisShip.toBow = aisJson.optInt("to_bow", 0);
                    aisShip.toStern = aisJson.optInt("to_stern", 0);
                    aisShip.toPort = aisJson.optInt("to_port", 0);
                    aisShip.toStarboard = aisJson.optInt("to_starboard", 0);
                    aisShip.length = aisShip.toBow + aisShip.toStern;
                    aisShip.beam = aisShip.toPort + aisShip.toStarboard;

                } else if (aisShip.messageType == 21) {

                    aisShip.prefixText = aisJson.getString("name").trim();
                    aisShip.typeCode = aisJson.getInt("aid_type");
                    aisJson.getBoolean("accuracy");
                    aisShip.latitude = CoordUtil.scaleValue(
                            aisJson.getInt("lat"), aisJson.getInt("lat"), aisJson.getInt("lat"),
                            600000.0);
                    aisShip.longitude = CoordUtil.scaleValue(
                            aisJson.getInt("lon"), aisJson.getInt("lon"), aisJson.getInt("lon"),
                            600000.0);
                    aisShip.toBow = aisJson.getInt("to_bow");
                    aisShip.toStern = aisJson.getInt("to_stern");
                    aisShip.toPort = aisJson.getInt("to_port");
                    aisShip.toStarboard = aisJson.getInt("to_starboard");
                    aisShip.length = aisShip.toBow + aisShip.toStern;
                    aisShip.beam = aisShip.toPort + aisShip.toStarboard;

                } else if (aisShip.messageType == 24) {

                    aisShip.prefixText = aisJson.getString("shipname").trim();
                    aisShip.typeCode = aisJson.getInt("shiptype");
                    aisShip.callsign = aisJson.getString("callsign").trim();
                    aisShip.toBow = aisJson.optInt("to_bow", 0);
                    aisShip.toStern = aisJson.optInt("to_stern", 0);
                    aisShip.toPort = aisJson.optInt("to_port", 0);
                    aisShip.toStarboard = aisJson.optInt("to_starboard", 0);
                    aisShip.length = aisShip.toBow + aisShip.toStern;
                    aisShip.beam = aisShip.toPort + aisShip.toStarboard;

                } else {
                    // AIS types not listed above return false and store nothing.
                    return false;
                }

                // A decoded AIS line returns true at once, without reaching the shared result.
                AisManager.processMessage(aisShip);
                return true;

            } catch (JSONException ex) {
                // A malformed AIS line is logged and falls through to the result, which is still
                // false.
                Logger2.logError("SynoVia", "Json " + zeile + " " + ex.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Only IndexOutOfBoundsException is caught. That covers sentences with fewer fields than a
     * branch reads, and an empty GNS mode field. Any other exception from parseSentence reaches
     * the caller.
     */
    public static boolean parseNmea(String incomingString, GpsState gpsData, boolean internal) {
        try {
            return parseSentence(incomingString, gpsData, internal);
        } catch (IndexOutOfBoundsException ex) {
            return false;
        }
    }

    private static boolean parseSentence(String incomingString, GpsState gpsData, boolean internal) {
        boolean hasUpdate = false;

        // Logging happens before the null check, so lines are written to the log even when there
        // is no state to update.
        if (GPSService.logNmea) {
            SynoVia.writeLogLine(incomingString);
        }

        if (gpsData == null) {
            return false;
        }

        String sentence;
        // Anything before the first '$' is dropped, so "xx$GPGGA,…" parses as "$GPGGA,…". Only '$'
        // is searched for, not '!'.
        int idx = incomingString.indexOf("$");

        if (idx != -1 && idx != 0) {
            sentence = incomingString.substring(idx);
        } else {
            sentence = incomingString;
        }

        // Only '$' sentences, '!' AIS lines, +CTSDSR headers, or the line after a header get past
        // this point.
        if (!sentence.startsWith("$") && !sentence.startsWith("!") && !sentence.startsWith("+CTSDSR") && !collecting) {
            return false;
        }

        // a +CTSDSR header is joined with the following line
        if (sentence.startsWith("+CTSDSR")) {
            // The header is held and the call reports true. The next line is joined to it.
            pendingBuffer = sentence;
            collecting = true;
            return true;
        }

        // The joined text goes to SmsTracker, and the buffer is cleared. The current line then
        // continues into normal parsing, so one line can feed both paths.
        if (collecting) {
            pendingBuffer += ',' + sentence;
            String nmea[] = new String[1];
            SmsTracker.parseIncomingPosition(pendingBuffer, gpsData, nmea);
            collecting = false;
            pendingBuffer = "";
        }

        // These proprietary sentences are answered by the proprietary parser when one is set;
        // otherwise they are split like other lines.
        if (sentence.startsWith("$PMTK")) {
            if (proprietaryParser != null) {
                return proprietaryParser.sendNmea(sentence);
            }
        }

        if (sentence.startsWith("$PSRF")) {
            if (proprietaryParser != null) {
                return proprietaryParser.sendNmea(sentence);
            }
        }

        // The sentence is split on every comma, so empty fields stay in place as "" and keep their
        // positions.
        fields = sentence.split(",");
        if (fields[0].length() < 5) {
            return false;
        }

        // When the '*' is not in the last field, the loop searches backwards and cuts the suffix
        // from the first field that holds it. If no field past the tag holds a '*', the line is
        // rejected.
        if (fields[fields.length - 1].indexOf('*') == -1) {
            int i = 1;
            for (i = fields.length - 1; i > 0; i--) {
                if (fields[i].indexOf('*') != -1) {
                    fields[i] = fields[i].substring(0, fields[i].indexOf('*'));
                    break;
                }
            }

            // The loop stops before index 0, so reaching 0 means no checksum marker was found.
            if (i == 0) {
                return false;
            }
        } else {
            fields[fields.length - 1] = fields[fields.length - 1].substring(0,
                    fields[fields.length - 1].indexOf('*'));
        }

        String thisType = "";
        String thisSubtype = "";

        // The type is the last three characters of the tag and the talker is the first three
        // characters of a six-character tag. For example, "$GPRMC" gives "RMC" and "$GP", and
        // "!AIVDM" gives "VDM" and "!AI".
        try {
            thisType = fields[0].substring(fields[0].length() - 3,
                    fields[0].length());
            thisSubtype = fields[0].substring(0, (fields[0].length() == 6) ? 3
                    : 2);
        } catch (Exception ex) {
            return false;
        }

        // Either talker prefix switches GSV completion to the GLONASS rule.
        if (thisSubtype.equals("$GL") || thisSubtype.equals("$GN")) {
            glonassSeen = true;
        }

        // While another source provides the fix, position sentences that do not come from the
        // internal receiver are ignored. Each word in the list is three letters, so only those six
        // types match.
        if (GPSService.externalSource && !internal
                && "RMC GGA GSA GSV GLL GNS".contains(thisType)) {
            return false;
        }

        // This proprietary type is dropped before dispatch.
        if (thisSubtype.equals("$PG") && thisType.equals("LOR")) {
            return false;
        }

        // VTG returns true on success. If parsing throws, nothing is reported and the method
        // continues to the end.
        if (thisType.equals("VTG")) {

            try {
                double trackAngle = parseDouble(fields[1]);

                double speedKnots = parseDouble(fields[5]);
                // A knots value of 0, which includes an empty field, falls back to km/h in field 7
                // converted to knots.
                if (speedKnots == 0) {
                    speedKnots = GeoFormat.kmToNauticalMiles(parseDouble(fields[7]));
                }
                gpsData.updateBearing(trackAngle);
                gpsData.updateSpeed(speedKnots);
                return true;
            } catch (Exception ex) {
                // incomplete sentence, reported as no update
            }

        } else if (thisType.equals("GNS")) {

            // An empty mode field makes charAt throw, which parseNmea turns into false.
            String mode = fields[6];

            // The line is rejected only when the first mode letter is not 'A' and more than one
            // letter is present. For example, "NN" is rejected, while "N" and "AN" pass.
            if (mode.charAt(0) != 'A' && mode.length() > 1 && mode.charAt(0) != 'A') {
                return false;
            }
            gpsData.updateTime(parseHhmmss(fields[1], gpsData.getFixTime()));
            gpsData.setLatitude(parseCoordinate(fields[2], fields[3]));
            gpsData.updateLongitude(parseCoordinate(fields[4], fields[5]));
            gpsData.setUsedSatellites(parseInt(fields[7]));
            // horizontalError becomes 6 × HDOP; for example, HDOP 1.2 gives 7.2. Later RMC lines
            // use this value.
            horizontalError = (6 * parseDouble(fields[8]));
            gpsData.setHdop(parseDouble(fields[8]));
            gpsData.setAltitudeOffset(parseDouble(fields[10]));
            gpsData.updateAltitude(parseDouble(fields[9]), false);
            hasUpdate = true;

        } else if (thisType.equals("RMC")) {

            // The date is applied before the time, and each takes the current fix time as its
            // base, so together they give the full date and time.
            if (!fields[9].equals("")) {
                gpsData.updateTime(parseDdmmyy(fields[9], gpsData.getFixTime()));
            }

            if (!fields[1].equals("")) {
                gpsData.updateTime(parseHhmmss(fields[1], gpsData.getFixTime()));
            }
            // The time has already been stored when an empty latitude rejects the line.
            if (fields[3].equals("")) {
                return false;
            }

            // The status letter goes through applyFixQuality: "A" gives 1 and "V" clears the fix.
            // Internal lines update position even without a fix.
            gpsData.setFixType(applyFixQuality(gpsData, fields[2], fields[0]));
            if (gpsData.getFixType() > 0 || internal) {
                gpsData.updateAccuracy(horizontalError);
                gpsData.updateSpeed(parseDouble(fields[7]));
                gpsData.updateBearing(parseDouble(fields[8]));
                gpsData.setLatitude(parseCoordinate(fields[3], fields[4]));
                gpsData.updateLongitude(parseCoordinate(fields[5], fields[6]));
                // Magnetic variation is negated for 'W'. A value of 0, including an empty field,
                // keeps the earlier declination.
                double declination = parseDouble(fields[10]);
                if (fields[11].equals("W")) {
                    declination = -declination;
                }

                if (declination != 0) {
                    gpsData.setMagneticDeclination(declination);
                }
            }
            hasUpdate = true;

        } else if (thisType.equals("GGA")) {
            // The time is stored even when the latitude below turns out to be empty.
            gpsData.updateTime(parseHhmmss(fields[1], gpsData.getFixTime()));
            if (fields[2].equals("")) {
                return false;
            }

            // The fix quality comes from field 6. See applyFixQuality for how a GGA tag
            // changes the threshold.
            gpsData.setFixType(applyFixQuality(gpsData, fields[6], fields[0]));
            gpsData.setLatitude(parseCoordinate(fields[2], fields[3]));
            gpsData.updateLongitude(parseCoordinate(fields[4], fields[5]));
            gpsData.setUsedSatellites(parseInt(fields[7]));

            horizontalError = (6 * parseDouble(fields[8]));
            gpsData.setHdop(parseDouble(fields[8]));
            gpsData.setAltitudeOffset(parseDouble(fields[11]));
            gpsData.updateAltitude(parseDouble(fields[9]), false);

            hasUpdate = true;

        } else if (thisType.equals("GSA")) {

            // GSA from this talker is ignored.
            if (thisSubtype.equals("$QZ")) {
                return false;
            }

            // A $GP GSA always starts a new list. Other talkers keep adding while GSA sentences
            // follow each other, so two $GN GSA lines in a row are merged.
            if (thisSubtype.equals("$GP") || !lastType.equals("GSA")) {
                satelliteCount = 0;
                gpsData.satelliteIds.clear();
            }
            // Fields 3 to 14 hold up to twelve satellite numbers. Empty ones parse to 0 and are
            // skipped.
            for (int i = 3; i < 15; i++) {
                int sat = parseInt(fields[i]);
                if (sat > 0) {
                    satelliteCount++;
                    gpsData.satelliteIds.add(sat);
                }
            }

            // Used satellites are taken from the collected IDs, not from satelliteCount.
            gpsData.setUsedSatellites(gpsData.satelliteIds.size());

            // PDOP and VDOP are read without being stored. HDOP in field 16 updates both
            // horizontalError and gpsData.
            double pdop = parseDouble(fields[15]);
            horizontalError = 6 * parseDouble(fields[16]);
            gpsData.setHdop(parseDouble(fields[16]));
            parseDouble(fields[17]);

        } else if (thisType.equals("GSV")) {

            // GSV does not set hasUpdate until the last sentence of a group arrives.
            int totalMsgs = parseInt(fields[1]);
            int msgNumber = parseInt(fields[2]);
            int satellites = parseInt(fields[3]);

            // The first $GP GSV sentence resets the visible count and the satellite table. The
            // first $GL sentence only resets the counter used to check GLONASS completeness.
            if (thisSubtype.equals("$GP")) {
                if (msgNumber == 1) {
                    gpsData.setVisibleSatellites(satellites);
                    gpsData.satellitesById.clear();
                    gsvCount = 0;
                }
            } else if (thisSubtype.equals("$GL")) {
                if (msgNumber == 1) {
                    gsvCount = 0;
                }
            }
            // up to four satellites per sentence, depending on the field count
            int sats = fields.length < 17 ? 3 : 4;
            // With four fields per satellite after four header fields, 20 fields hold 4
            // satellites, 16 hold 3, 12 hold 2 and 8 hold 1.
            if (fields.length < 13) {
                sats = 2;
            }
            if (fields.length < 9) {
                sats = 1;
            }

            // The loop also stops at the announced total. For example, sentence 3 of 3 with 10
            // satellites reads only 2 entries, since 8 were in the earlier sentences.
            for (int i = 0; i < sats && (((msgNumber - 1) * 4) + i) < satellites; i++) {
                GpsState.SatelliteInfo satellite = new GpsState.SatelliteInfo();
                satellite.satelliteId = parseInt(fields[4 + (i * 4)]);
                satellite.elevation = parseInt(fields[5 + (i * 4)]);
                satellite.azimuth = parseInt(fields[6 + (i * 4)]);
                satellite.snr = parseInt(fields[7 + (i * 4)]);
                // usedInFix depends on the IDs from the most recent GSA, so a GSA must come before
                // the GSV to mark satellites as used.
                satellite.usedInFix = gpsData.satelliteIds
                        .contains(satellite.satelliteId);
                gpsData.satellitesById.put(satellite.satelliteId, satellite);
                gsvCount++;
            }

            // On the last $GL sentence, the GLONASS count is added to the visible total only when
            // every announced satellite was decoded. The update is reported either way.
            if (msgNumber == totalMsgs && glonassSeen && thisSubtype.equals("$GL")) {
                if (satellites == gsvCount) {
                    gpsData.setVisibleSatellites(gpsData.getVisibleSatellites() + satellites);
                }
                hasUpdate = true;
            } else if (msgNumber == totalMsgs && !glonassSeen) {
                hasUpdate = true;
            }

        } else if (thisType.equals("GLL")) {

            // An empty latitude rejects the line before the time or fix quality is used.
            if (fields[1].equals("")) {
                return false;
            }

            // Time is read only when field 5 exists. The status in field 6 is used only when a
            // further mode field follows it.
            if (fields.length > 6) {
                gpsData.updateTime(parseHhmmss(fields[5], gpsData.getFixTime()));
            }

            if (fields.length > 7) {
                gpsData.setFixType(applyFixQuality(gpsData, fields[6], fields[0]));
            }

            gpsData.setLatitude(parseCoordinate(fields[1], fields[2]));
            gpsData.updateLongitude(parseCoordinate(fields[3], fields[4]));
            hasUpdate = true;

        } else if (thisType.equals("DBK")) {

            // The value in field 3 is passed to updateBiasedSpeed.
            gpsData.updateBiasedSpeed(parseDouble(fields[3]));
            hasUpdate = true;

        } else if (thisType.equals("DBS")) {
            gpsData.updateBiasedSpeed(parseDouble(fields[3]));
            hasUpdate = true;

        } else if (thisType.equals("DBT")) {
            gpsData.updateBiasedSpeed(parseDouble(fields[3]));
            hasUpdate = true;

        } else if (thisType.equals("DPT")) {
            // The offset in field 2 is added to the value in field 1. For example, 10.5 and -0.5
            // pass 10.0.
            double offset = parseDouble(fields[2]);
            gpsData.updateBiasedSpeed(parseDouble(fields[1]) + offset);
            hasUpdate = true;

        } else if (thisType.equals("MWS")) {

            // Reports an update without changing gpsData.
            parseInt(fields[1]);
            SimpleDateFormat dateFormat = GeoFormat.dateFormat;
            hasUpdate = true;

        } else if (thisType.equals("MWV")) {

            // The wind angle is corrected for declination before the reference letter is checked.
            double DIR = gpsData.correctForDeclination(parseDouble(fields[1]));
            double SPD = parseDouble(fields[3]);
            // 'K' converts from km/h and 'M' converts through toKnots. Any other unit letter is
            // used as given.
            if (fields[4].equals("K")) {
                SPD = GeoFormat.kmToNauticalMiles(SPD);
            }
            if (fields[4].equals("M")) {
                SPD = GeoFormat.toKnots(SPD);
            }

            // Status 'A' with reference 'T' adds the current bearing and sets forceVelocity. 'A'
            // with 'R' sets forceLocation and passes true. Any other status changes neither flag
            // nor the heading and speed.
            if (fields[5].equals("A") && fields[2].equals("T")) {
                GpsState.forceVelocity = true;
                DIR = DIR + gpsData.getBearing();
                gpsData.updateHeadingAndSpeed(SPD, DIR, false);

            } else if (fields[5].equals("A") && fields[2].equals("R")) {
                GpsState.forceLocation = true;
                gpsData.updateHeadingAndSpeed(SPD, DIR, true);
            }

            // windUpdated is set even when the status led to no update.
            gpsData.windUpdated = true;
            hasUpdate = true;

        } else if (thisType.equals("MWD")) {
            double windTrueDirection = 0;
            double windSpeed = -1;
            double windMagneticDirection = -1;

            try {
                // A throw here leaves the defaults of 0 and -1 in place. The stack trace is
                // printed and processing continues.
                windTrueDirection = parseDouble(fields[1]);
                windMagneticDirection = parseDouble(fields[3]);
                windSpeed = parseDouble(fields[5]);
                // A knots value of 0 falls back to field 7, which goes through toKnots.
                if (windSpeed == 0) {
                    windSpeed = parseDouble(fields[7]);
                    windSpeed = GeoFormat.toKnots(windSpeed);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // With neither direction field present, nothing can be applied.
            if (fields[1].length() == 0 && fields[3].length() == 0) {
                return false;
            }

            // A true direction of 0, including an empty field, is replaced by the magnetic
            // direction corrected for declination.
            if (windTrueDirection == 0) {
                windTrueDirection = gpsData.correctForDeclination(windMagneticDirection);
            }

            // hasUpdate is used here as the last argument to updateHeadingAndSpeed. It is true
            // only when field 2 is not "T", and it is set to true afterwards either way.
            if (fields[2].equals("T")) {
                GpsState.forceVelocity = true;
            } else {
                GpsState.forceLocation = true;

                hasUpdate = true;
            }
            gpsData.updateHeadingAndSpeed(windSpeed, windTrueDirection, hasUpdate);
            gpsData.windUpdated = true;
            hasUpdate = true;

        } else if (thisType.equals("VWR")) {
            double windDirection = 0;
            double windSpeed = -1;
            boolean reverce = false;

            try {
                windDirection = parseDouble(fields[1]);
                windSpeed = parseDouble(fields[3]);

                // 'L' means the angle is measured to port. It is negated before being wrapped, so
                // 30 L becomes -30.
                reverce = fields[2].equals("L");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The wrapped relative angle still goes through correctForDeclination, the same as the
            // other wind sentences.
            windDirection = gpsData.correctForDeclination(
                    GeoFormat.wrapDegrees360(reverce ? windDirection * -1.0 : windDirection));
            GpsState.forceLocation = true;
            gpsData.windUpdated = true;

            gpsData.updateHeadingAndSpeed(windSpeed, windDirection, true);
            hasUpdate = true;

        } else if (thisType.equals("VWT")) {

            double WIND_DIR = parseDouble(fields[1]);
            // 'L' becomes 360 minus the angle. For example, 30 L gives 330.
            WIND_DIR = GeoFormat.wrapDegrees360((fields[2].equals("L")) ? 360.0 - WIND_DIR : WIND_DIR);
            WIND_DIR = gpsData.correctForDeclination(WIND_DIR);
            double WIND_SPD = parseDouble(fields[3]);

            GpsState.forceLocation = true;
            gpsData.updateHeadingAndSpeed(WIND_SPD, WIND_DIR, true);
            gpsData.windUpdated = true;
            hasUpdate = true;

        } else if (thisType.equals("STW")) {
            double STW = parseDouble(fields[1]);
            double MAG = gpsData.correctForDeclination(parseDouble(fields[3]));
            // Field 5 is passed as the speed and field 3, corrected for declination, as the
            // direction. Field 1 is read without being used.
            double K = parseDouble(fields[5]);
            GpsState.forceVelocity = true;

            gpsData.updateHeadingAndSpeed(K, MAG, false);
            gpsData.windUpdated = true;
            hasUpdate = true;

        } else if (thisType.equals("TXT")) {

        } else if (sentence.startsWith("$FRPOS")) {

            // Matched by its prefix, since its tag splits into the type "POS". Time is applied
            // before date, each on the current fix time.
            gpsData.updateAltitude(parseDouble(fields[5]), false);
            gpsData.updateSpeed(parseDouble(fields[6]));
            gpsData.updateBearing(parseDouble(fields[7]));
            gpsData.updateTime(parseHhmmss(fields[9], gpsData.getFixTime()));
            gpsData.updateTime(parseDdmmyy(fields[8], gpsData.getFixTime()));
            gpsData.setLatitude(parseCoordinate(fields[1], fields[2]));
            gpsData.updateLongitude(parseCoordinate(fields[3], fields[4]));
            hasUpdate = true;

        } else if (thisType.equals("VDM") || thisType.equals("VDO")) {
            // The report mirrors whether the AIS message was fully decoded and stored.
            hasUpdate = parseAisVdm(fields);

        } else if (thisType.equals("WPL")) {

            // The waypoint label is field 5. An empty label stores nothing, but the line still
            // counts as an update.
            double lat = parseCoordinate(fields[1], fields[2]);
            double lon = parseCoordinate(fields[3], fields[4]);
            String label = fields[5];

            if (label != null && label.length() > 0) {
                Context ctx = SynoVia.getAppContext();
                long now = System.currentTimeMillis();
                WaypointManager.addOrUpdateWaypoint(ctx, label, lat, lon, now);
            }
            hasUpdate = true;

        } else if (thisType.equals("HDG")) {
            // Deviation is read and signed but not applied.
            double heading = parseDouble(fields[1]);
            double deviation = parseDouble(fields[2]);
            deviation = fields[3].equals("W") ? -deviation : deviation;
            double variation = parseDouble(fields[4]);
            variation = fields[5].equals("W") ? -variation : variation;

            if (variation != 0) {
                gpsData.setMagneticDeclination(variation);
            }

            // The corrected heading is stored through setVerticalSpeed, which HDT and HDM also use
            // for heading.
            gpsData.setVerticalSpeed(gpsData.correctForDeclination(heading));
            hasUpdate = true;

        } else if (thisType.equals("HDT")) {

            // HDT and HDM store the heading but leave hasUpdate false.
            double bearing = parseDouble(fields[1]);
            gpsData.setVerticalSpeed(bearing);

        } else if (thisType.equals("HDM")) {

            double bearing = parseDouble(fields[1]);
            bearing = gpsData.correctForDeclination(bearing);
            gpsData.setVerticalSpeed(bearing);

        } else if (thisType.equals("ZDA")) {

            // Time is applied first. The date fields are then written over the resulting fix time
            // in UTC, with months 1–12 shifted to Calendar's 0–11.
            gpsData.updateTime(parseHhmmss(fields[1], gpsData.getFixTime()));
            try {
                Calendar utcTime = Calendar.getInstance();
                int day = parseInt(fields[2]);
                int month = parseInt(fields[3]);
                int year = parseInt(fields[4]);
                utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                utcTime.setTimeInMillis(gpsData.getFixTime());
                utcTime.set(Calendar.DATE, day);
                utcTime.set(Calendar.MONTH, month - 1);
                utcTime.set(Calendar.YEAR, year);
                gpsData.updateTime(utcTime.getTimeInMillis());
                hasUpdate = true;
            } catch (Exception ex) {
                // incomplete date, reported as no update
            }

        } else if (thisType.equals("MTW")) {

            // MTW, VLW, ROT, RTM and similar branches parse fields without storing them and report
            // no update.
            parseDouble(fields[1]);
            if (fields[2].equals("F")) {
                SimpleDateFormat dateFormat = GeoFormat.dateFormat;
            }

        } else if (thisType.equals("VLW")) {

            parseDouble(fields[1]);
            parseDouble(fields[3]);

        } else if (thisType.equals("RMB")) {

            // The destination label is field 5 and its position is in fields 6 to 9. A waypoint is
            // stored only when the label is not empty.
            parseDouble(fields[2]);
            fields[3].equals("L");
            String label = fields[5];
            double lat = parseCoordinate(fields[6], fields[7]);
            double lon = parseCoordinate(fields[8], fields[9]);
            if (label != null && label.length() > 0) {
                WaypointManager.addOrUpdateWaypoint(SynoVia.getAppContext(), label, lat, lon,
                        System.currentTimeMillis());
            }
            hasUpdate = true;

        } else if (thisType.equals("BWC")) {

            // The time in field 1 is placed on today's UTC date and used as the waypoint time.
            long timeStamp = parseHhmmss(fields[1], System.currentTimeMillis());
            double lat = parseCoordinate(fields[2], fields[3]);
            double lon = parseCoordinate(fields[4], fields[5]);
            // The label is in field 12, so the line needs at least 13 fields or the index error
            // ends the parse.
            String label = fields[12];
            if (label != null && label.length() > 0) {
                Context ctx = SynoVia.getAppContext();
                WaypointManager.addOrUpdateWaypoint(ctx, label, lat, lon, timeStamp);
            }
            hasUpdate = true;

        } else if (thisType.equals("RTM")) {

            parseIsoTime(fields[1]);
            Integer.valueOf(fields[2]).intValue();
            parseCoordinate(fields[3], fields[4]);
            parseCoordinate(fields[5], fields[6]);
            parseDouble(fields[7]);
            parseDouble(fields[8]);
            parseDouble(fields[9]);

        } else if (thisType.equals("RPM")) {

            // Fields 3 and 4 are passed to updateRpm.
            gpsData.updateRpm(parseDouble(fields[3]), parseDouble(fields[4]));

        } else if (thisType.equals("VHW")) {

            double heading = parseDouble(fields[1]);
            double speed;

            // A true heading of 0, or an empty field, falls back to the magnetic heading corrected
            // for declination.
            if (heading == 0) {
                heading = parseDouble(fields[3]);
                heading = gpsData.correctForDeclination(heading);
            }

            // Knots in field 5 are used when present. Otherwise km/h in field 7 is converted.
            if (fields[5].length() > 0) {
                speed = parseDouble(fields[5]);
            } else {
                speed = parseDouble(fields[7]);
                speed = GeoFormat.kmToNauticalMiles(speed);
            }

            gpsData.setVerticalState(heading, speed);
            hasUpdate = true;

        } else if (thisType.equals("VDR")) {

            // A true direction of 0 falls back to the magnetic value in field 3, which is used
            // without declination correction.
            double currentDirection = parseDouble(fields[1]);
            if (currentDirection == 0) {
                currentDirection = parseDouble(fields[3]);
            }
            double currentSpeed = parseDouble(fields[5]);
            gpsData.fixPending = true;

            gpsData.setVelocityComponents(currentDirection, currentSpeed);
            hasUpdate = true;

        } else if (thisType.equals("XDR")) {

            String function = fields[1];
            // Only the first transducer group is read; its values are not stored, but an update is
            // reported.
            double value = parseDouble(fields[2]);
            String units = fields[3];
            String channel = fields[4];

            if (!channel.equals("PITCH") && !channel.equals("ROLL") && !channel.equals("HEEL")) {
                channel.equals("TRIM");
            }
            hasUpdate = true;

        } else if (sentence.startsWith("$PFEC")) {

        } else if (thisType.equals("SHR")) {

            // The heading in field 2 is corrected for declination and stored like HDG. Roll and
            // pitch are read only.
            double heading = parseDouble(fields[2]);
            parseDouble(fields[4]);
            parseDouble(fields[5]);
            gpsData.setVerticalSpeed(gpsData.correctForDeclination(heading));

        } else if (thisType.equals("ROT")) {

            parseDouble(fields[1]);

        } else if (sentence.startsWith("$PNKEP")) {

            // Only sub-sentence "01" changes state, by passing field 2 to updateSpeed. The others
            // are only parsed.
            if (fields[1].equals("01")) {
                gpsData.updateSpeed(parseDouble(fields[2]));
            }
            if (fields[1].equals("02")) {
                double AirTemperature = parseDouble(fields[2]);
            }
            if (fields[1].equals("03")) {
                double Tx = parseDouble(fields[2]);
                double Ty = parseDouble(fields[3]);
                double Tz = parseDouble(fields[4]);
            }
            if (fields[1].equals("04")) {
                double Rx = parseDouble(fields[2]);
                double Ry = parseDouble(fields[3]);
                double Rz = parseDouble(fields[4]);
                double Bias = parseDouble(fields[5]);
            }
            if (fields[1].equals("05")) {
                double Conductivity = parseDouble(fields[2]);
                parseDouble(fields[3]);
            }

        } else if (thisType.equals("LWY") || thisType.equals("MOB")) {

        } else if (thisType.equals("DSE")) {

            // The DSC-related branches parse numbers and build objects that are discarded. They
            // change no state and report no update.
            Integer.valueOf(fields[1]).intValue();
            long mmsi = Long.valueOf(fields[4]);
            Integer.valueOf(fields[6].substring(0, 4)).intValue();
            Integer.valueOf(fields[6].substring(4)).intValue();

            new Location("AIS");
            new Point();
            new Path();
            new ArrayList<>();
            String label = String.format("%010d", mmsi);
            label.substring(0, 9);
            System.currentTimeMillis();

        } else if (thisType.equals("DSC")) {

            Integer.valueOf(fields[1]).intValue();
            Integer.valueOf(fields[3]).intValue();
            Integer.valueOf(fields[4]).intValue();
            fields[11].equals("E");
            long mmsi = Long.valueOf(fields[2]);
            Integer.valueOf(fields[6].substring(0, 1)).intValue();
            Integer.valueOf(fields[6].substring(1, 3)).intValue();
            Integer.valueOf(fields[6].substring(3, 5)).intValue();
            Integer.valueOf(fields[6].substring(6, 8)).intValue();
            Integer.valueOf(fields[6].substring(8)).intValue();

            new Location("AIS");
            new Point();
            new Path();
            new ArrayList<>();
            String label = String.format("%010d", mmsi);
            label.substring(0, 9);
            System.currentTimeMillis();

        } else if (thisType.equals("TTM")) {

            // Radar target: number, distance and bearing. Bearing and course marked 'R' are made
            // absolute by adding the own heading.
            int id = parseInt(fields[1]);
            double distance = parseDouble(fields[2]);
            double bearing = parseDouble(fields[3]);
            // For example, heading 350 plus relative 20 gives (350 + 20 + 360) % 360 = 10.
            bearing = (fields[4].equals("R")) ? (gpsData.getHeading() + bearing + 360.0) % 360.0 : bearing;

            double speed = parseDouble(fields[5]);
            double course = parseDouble(fields[6]);
            course = (fields[7].equals("R")) ? (gpsData.getHeading() + course + 360.0) % 360.0 : course;
            parseDouble(fields[8]);
            String name = fields[11];

            if (name.length() == 0) {
                // Unnamed targets get "TTM" and a two-digit number; target 7 becomes "TTM 07". TLL
                // uses the same default.
                name = String.format("TTM %02d", id);
            }

            String target = fields[12];
            target.equals("L");

            long timeStamp;
            // The time field is parsed when present, but the stored timestamp is the current time.
            if (fields.length > 14) {
                timeStamp = parseHhmmss(fields[14], System.currentTimeMillis());
            } else {
                timeStamp = System.currentTimeMillis();
            }

            long timestamp = System.currentTimeMillis();

            // radar targets are shown as AIS targets with a synthetic MMSI
            AisTarget aisTarget = new AisTarget();
            aisTarget.messageType = 1;
            aisTarget.typeCode = 99;
            aisTarget.navStatus = 15;

            // The target number is added to 199200000 to form a nine-digit MMSI. Target 7 becomes
            // "199200007", so the same target updates the same entry each time.
            aisTarget.mmsi = String.format("%09d", (id + 199200000));
            aisTarget.timestamp = timestamp;
            aisTarget.prefixText = name;
            // 'K' converts distance and speed from km and 'S' through mphToKnots. Other units are
            // used as given.
            if (fields[10].equals("K")) {
                distance = GeoFormat.kmToNauticalMiles(distance);
                speed = GeoFormat.kmToNauticalMiles(speed);
            } else if (fields[10].equals("S")) {
                distance = GeoFormat.mphToKnots(distance);
                speed = GeoFormat.mphToKnots(speed);
            }

            aisTarget.course = course;
            aisTarget.speed = speed;

            // The target's position is projected from the own position along the absolute bearing
            // and distance. The returned point holds longitude in x and latitude in y.
            PointF where = new PointF(0, 0);
            where.set(TileMath.projectPoint(gpsData.getLatitude(), gpsData.getLongitude(), bearing, distance, where));
            aisTarget.latitude = where.y;
            aisTarget.longitude = where.x;

            AisManager.processMessage(aisTarget);
            hasUpdate = true;

        } else if (thisType.equals("TLL")) {

            // Tracked target with an absolute position, stored the same way as TTM with the same
            // synthetic MMSI and defaults.
            int id = parseInt(fields[1]);
            double lat = parseCoordinate(fields[2], fields[3]);
            double lon = parseCoordinate(fields[4], fields[5]);
            String name = fields[6];

            if (name.length() == 0) {
                name = String.format("TTM %02d", id);
            }
            // The time in field 7 is parsed, but the current time is what gets stored.
            long timeStamp = parseHhmmss(fields[7], System.currentTimeMillis());

            long now = System.currentTimeMillis();
            fields[8].equals("L");

            AisTarget aisTarget = new AisTarget();
            aisTarget.messageType = 1;
            aisTarget.typeCode = 99;
            aisTarget.navStatus = 15;

            aisTarget.mmsi = String.format("%09d", (id + 199200000));
            aisTarget.timestamp = now;
            aisTarget.prefixText = name;

            aisTarget.latitude = lat;
            aisTarget.longitude = lon;

            AisManager.processMessage(aisTarget);
            hasUpdate = true;
        }

        // Only sentences that reach this point update lastType. Lines that return early do not.
        lastType = thisType;
        return hasUpdate;
    }

    /**
     * Sorts Signal K JSON lines by prefix. Hello or "self" lines record the own id and return
     * false. Delta lines either update gpsData when their context names the own vessel, or become
     * AIS targets. Any JSON error is logged, and the line returns false.
     */
    public static boolean parseSignalK(String line, GpsState gpsData) {
        // The own-vessel id is kept in SignalKParser.lastMmsi between calls.
        String knownSelfId = SignalKParser.lastMmsi;
        boolean isServerHello = line.startsWith("{\"name\":\"signalk-server\"");
        JSONException error;

        // A server hello or a "self" line only records the own id. optString returns null when the
        // key is missing.
        if (isServerHello || line.startsWith("{\"self\":")) {
            try {
                SignalKParser.pendingUpdate = new JSONObject(line);
                // The parsed object replaces pendingUpdate, so only the latest line is kept.
                SignalKParser.lastMmsi = SignalKParser.pendingUpdate.optString("self", null);
                return false;
            } catch (JSONException ex) {
                error = ex;
            }
        } else if (line.startsWith("{\"updates\":") || line.startsWith("{\"context\":")) {
            try {
                SignalKParser.pendingUpdate = new JSONObject(line);
                String context = SignalKParser.pendingUpdate.optString("context");
                // Without a known own id, a context holding "uuid" supplies it from the text after
                // its last ':'.
                if (SignalKParser.lastMmsi == null && context.contains("uuid")) {
                    SignalKParser.lastMmsi = context.substring(context.lastIndexOf(":") + 1);
                }
                String self = SignalKParser.lastMmsi;
                // Deltas for the own vessel update gpsData, unless another source is active. In
                // that case they continue and are handled as a target.
                if (self != null && context.contains(self) && !GPSService.externalSource) {
                    SignalKParser.applyUpdates(gpsData, SignalKParser.pendingUpdate);
                    return true;
                }
                // A context without a '.', or none at all, names no target.
                if (context.indexOf('.') < 0) {
                    return false;
                }
                // the id follows the last ':' or, without one, the last '.'
                int separator = context.lastIndexOf(':') + 1;
                // For example, "vessels.urn:mrn:imo:mmsi:211234567" gives id "211234567" and kind
                // "vessels"; "aircraft.xyz" gives id "xyz".
                String id = context.substring(separator == 0 ? context.lastIndexOf('.') + 1 : separator);
                String kind = context.substring(0, context.indexOf('.'));
                // A target carrying the own MMSI is dropped, as in parseAisVdm.
                if (id.equals(GPSService.ownAisMmsi)) {
                    return false;
                }
                AisTarget target = new AisTarget();
                target.messageType = 1;
                target.mmsi = id;
                target.timestamp = System.currentTimeMillis();
                // The kind picks the AIS message type: aids to navigation are 21, aircraft 9, ids
                // starting "00" 4, and any other id 1.
                if (kind.equals("aton") || kind.equals("atons")) {
                    target.messageType = 21;
                } else if (kind.equals("aircraft")) {
                    target.messageType = 9;
                } else if (id.startsWith("00")) {
                    target.messageType = 4;
                }
                // A delta without an "updates" array throws here, and the line is logged.
                SignalKParser.parseVesselValues(target, context, SignalKParser.pendingUpdate.getJSONArray("updates"));
                return true;
            } catch (JSONException ex) {
                error = ex;
            }
        } else {
            // A full model starting with "vessels", or anything that is not a JSON object, is
            // ignored without logging.
            if (line.startsWith("{\"vessels\":") || !line.startsWith("{")) {
                return false;
            }
            try {
                SignalKParser.pendingUpdate = new JSONObject(line);
                SignalKParser.lastMmsi = SignalKParser.pendingUpdate.optString("self", null);
                return false;
            } catch (JSONException ex) {
                error = ex;
            }
        }
        // Every parse failure reaches this point and is logged with the whole line.
        Logger2.logError("SignalK", line + " " + error.getLocalizedMessage());
        return false;
    }

    /**
     * "V" marks no fix. "A" returns 1 without touching fixStatus. A numeric value needs only 1 or
     * more for a GGA tag from any talker, but 3 or more for any other tag. A non-numeric value
     * returns 0 and leaves fixStatus unchanged.
     */
    public static int applyFixQuality(GpsState state, String countBits, String field) {
        // Called with the RMC status letter, the GGA quality digit and the GLL status letter, each
        // with the sentence tag.
        int quality = 0;
        if (countBits.equalsIgnoreCase("V")) {
            state.fixStatus = "no fix";
            state.fixState = 0;
            return quality;
        }

        if (countBits.equalsIgnoreCase("A")) {
            quality = 1;
            return quality;
        }

        try {
            quality = Integer.valueOf(countBits);
        } catch (Exception ex) {
            return 0;
        }
        // The tag is upper-cased with Locale.US, so a lower-case "gga" still matches. For example,
        // "2" under "$GPGGA" gives 1, while "2" under "$GPGLL" gives 0.
        if (field.toUpperCase(Locale.US).endsWith("GGA")) {
            if (quality < 1) {
                state.fixStatus = "no fix";
                state.fixState = 0;
                return 0;
            } else {
                state.fixStatus = "fix";
                state.fixState = 1;
                return 1;
            }
        }

        if (quality < 3) {
            state.fixStatus = "no fix";
            state.fixState = 0;
            return 0;
        } else {
            state.fixStatus = "fix";
            state.fixState = 1;
            return 1;
        }
    }

    /**
     * Turns three bytes into a signed 24-bit count and then into degrees. 0x400000 gives about
     * 90.0, and 0xC00000 gives about -90.0.
     */
    public static float parseSigned24(int high, int middle, int low) {
        int packed = ((high << 8 | middle) << 8 | low) & ~0;

        // sign-extend the 24 bit value
        double value = (float) ((0x800000 & packed) != 0 ? packed | 0xFF000000
                : packed & 0x7FFFFF);

        // The factor makes the largest positive count, 0x7FFFFF, come out at about 180 degrees.
        return (float) (value * 2.1457672e-05);
    }


    /**
     * XOR of every character except '$' and '*', so the whole sentence can be passed in, markers
     * included. For example, "$A*" gives "41".
     */
    public static String nmeaChecksum(String message) {
        int begin = 0;
        int end = message.length();
        int checksum = 0;
        for (int i = begin; i < end; i++) {
            char c = message.charAt(i);
            if ((c == '$') || (c == '*')) {
                continue;
            }
            if (checksum == 0) {
                checksum = (byte) c;
            } else {
                checksum = checksum ^ (byte) c;
            }

        }
        // The result is always two uppercase hex digits, with a leading zero below 0x10.
        return String.format("%02X", checksum);
    }

    /**
     * Puts the ddmmyy date from an NMEA field onto defTime in UTC, keeping the time of day.
     */
    public static long parseDdmmyy(String ddmmyy, long defTime) {
        Calendar utcTime = Calendar.getInstance();
        int value;

        try {
            // A non-numeric or empty field returns the current clock time, not defTime.
            value = Integer.valueOf(ddmmyy);
        } catch (Exception ex) {
            return utcTime.getTimeInMillis();
        }

        // The last two digits are the year, the middle two the month and the leading digits the
        // day.
        int y = value % 100;
        int d = (value / 100) / 100;
        int m = (value / 100) % 100;

        utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcTime.setTimeInMillis(defTime);
        utcTime.set(Calendar.DATE, d);
        utcTime.set(Calendar.MONTH, m - 1);
        // A two-digit year that, read as 20yy, would fall after the current year is taken as 19yy.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (year < y + 2000) {
            utcTime.set(Calendar.YEAR, y + 1900);
        } else {
            utcTime.set(Calendar.YEAR, y + 2000);
        }
        return utcTime.getTimeInMillis();
    }

    /**
     * Empty or malformed fields give 0. Callers cannot tell a missing value from zero, which is
     * why several branches treat 0 as a sign to try another field.
     */
    public static double parseDouble(String field) {
        double d = 0;
        try {
            d = Double.valueOf(field);
        } catch (NumberFormatException ex) {

        }
        return d;
    }

    /**
     * Empty or malformed fields give 0. GSA relies on this to skip empty satellite slots.
     */
    public static int parseInt(String field) {
        int d = 0;
        try {
            d = Integer.valueOf(field);
        } catch (NumberFormatException ex) {

        }
        return d;
    }

    /**
     * Converts NMEA ddmm.mmmm, or dddmm.mmmm, to signed decimal degrees. An empty or malformed
     * value gives 0.
     */
    public static double parseCoordinate(String coordinate, String orientation) {
        double degmin = 0;
        try {
            degmin = Double.valueOf(coordinate);
        } catch (Exception ex) {
            return 0;
        }

        // For example, "4807.038" gives 48 degrees and 7.038 minutes, so 48 + 7.038/60 = 48.1173.
        int degInt = (int) Math.floor(degmin / 100);
        double mins = degmin - (degInt * 100.0);
        double coord = degInt + (mins / 60.0);

        // West and south are negative. Any other orientation letter, empty included, leaves the
        // value positive.
        if (orientation.equalsIgnoreCase("W") || orientation.equalsIgnoreCase("S")) {
            coord *= -1;
        }

        return coord;
    }

    /**
     * A string that cannot be parsed prints a stack trace and gives 0.
     */
    public static long parseIsoTime(String field) {
        long epoch = 0;
        try {
            epoch = isoFormat.parse(field).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return epoch;
    }

    /**
     * Puts an hhmmss time onto the UTC date of defTime. A non-numeric or empty field returns 0,
     * the epoch, instead of defTime.
     */
    public static long parseHhmmss(String hhmmss, long defTime) {
        int s = 0;
        int m = 0;
        int h = 0;

        double utime = 0;
        try {
            utime = Double.valueOf(hhmmss);
        } catch (Exception ex) {
            return 0;
        }
        // Fractional seconds are dropped. For example, "123519.50" becomes 123519, giving hour 12,
        // minute 35 and second 19.
        utime = utime - (utime - Math.floor(utime));

        s = (int) utime % 100;
        m = ((int) utime / 100) % 100;
        h = ((int) utime / 100) / 100;

        Calendar utcTime = Calendar.getInstance();
        utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Year, month and day come from defTime in UTC, so the result stays on the date the caller
        // already holds.
        utcTime.setTimeInMillis(defTime);
        utcTime.set(utcTime.get(Calendar.YEAR), utcTime.get(Calendar.MONTH),
                utcTime.get(Calendar.DATE), h, m, s);
        return utcTime.getTimeInMillis();
    }

}
