package app.track;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each Placemark into a Waypoint and appends it to
 * WaypointManager.importList. Placemarks that contain a LineString are skipped.
 */
public class KmlParser2 extends DefaultHandler {
	  public boolean inPlacemark;       // true if we are in a Placemark tag
	  public long placemarkCount;


	  public Locator locator;
	  public String text;
	  public static Waypoint currentWaypoint; // waypoint currently being built
	  public boolean needsSave;
	  public int depth;

	  public TrackDatabase store;

	  /**
	   * Returns the number of completed placemarks. The finally block runs on success and on any
	   * exception. If a placemark was still open, its waypoint id is passed to
	   * store.deleteWaypoint.
	   */
	  public static long parse(InputStream input, TrackDatabase store)
	  throws IOException, ParserConfigurationException, SAXException {
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // The handler compares qName with plain tag names, so namespace processing is off and
	    // qName is the tag exactly as written.
	    spf.setFeature("http://xml.org/sax/features/namespaces", false);
	    spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
	    KmlParser2 parser = new KmlParser2(store);

	    SAXParser sp = spf.newSAXParser();
	    // Because a character stream is supplied, the bytes are decoded here with the platform
	    // default charset, not with the encoding the document declares.
	    InputStreamReader reader=new InputStreamReader(input);
	    InputSource inputSource=new InputSource();
	    inputSource.setCharacterStream(reader);
	    // The static is reset so it is never null when the finally block reads it.
	    currentWaypoint = new Waypoint();

	    try { //try .. finally sollte IO Error des sp.parse abfangen, damit der aktuelle Wegpunkt gelöscht wird, wenn IO Fehler auftritt
		    long s=System.currentTimeMillis();
		    sp.parse(inputSource, parser);
		    long e=System.currentTimeMillis();
		    return parser.placemarkCount;
	    } finally {
		    if (parser.needsSave) {
		    	// Waypointziel vom store loeschen
		      	parser.store.deleteWaypoint(currentWaypoint.wayPointId);
		      	parser.needsSave = false;
		    }
	    }
	  }

	  public KmlParser2(TrackDatabase store) {
        long s=System.currentTimeMillis();
	    this.store = store;
	    this.placemarkCount = 0;
	  }

	  @Override
	  public void setDocumentLocator(Locator locator) {
	    this.locator = locator;
	  }

	  @Override
	  public InputSource resolveEntity(String publicId, String systemId) {
	    // external entities are never loaded
	    return new InputSource(new StringReader(""));
	  }

	  @Override
	  public void startElement(String uri, String localName,
	      String qName, Attributes attributes) throws SAXException {

	    // depth counts elements opened inside the current Placemark. Direct children of the
	    // Placemark are at depth 1.
	    if (inPlacemark) {
	      depth++;
	      if (qName.equals("name")
	          || qName.equals("coordinates")
	          || qName.equals("time")
              || qName.equals("description")){
	        // Clears the text so characters() collects only this element's content.
	        text = null;
	      } else if (qName.equals("Placemark")){
	        // If we are in a Placemark and start a new Placemark then the XML is
	        // invalid.
	        throw new SAXException(buildParseError("Invalid KML detected"));
	      } else if (qName.equals("LineString")){
	        // If we are in a LineString then this isn't a point.  Ignore everything
	        // else until we get out of this placemark.
	        inPlacemark = false;
	      }
	    } else if (qName.equals("Placemark")) {
	      long s=System.currentTimeMillis();
	      inPlacemark = true;
	      depth = 0;
	      // Each placemark gets a fresh Waypoint, so entries already in importList are never
	      // overwritten. Group fields are copied as assigned below.
	      currentWaypoint = new Waypoint();
	      currentWaypoint.sourceId=WaypointManager.currentGroup.id;
	      currentWaypoint.radius=WaypointManager.currentGroup.size;
	      currentWaypoint.icon=WaypointManager.currentGroup.sortOrder;
	      currentWaypoint.trackName=WaypointManager.currentGroup.iconPath;
	      currentWaypoint.altitude = 0;
	      currentWaypoint.timestamp = 0;
	      // Stays true while the placemark is open and is cleared once the waypoint is handed to
	      // importList.
	      needsSave = true;
	    }
	  }

	  @Override
	  public void endElement(String uri, String localName, String qName)
	  throws SAXException {
	    // Ignore everything outside of a Placemark
	    if (!inPlacemark) return;

	    // If between <Placemark> and </Placemark> then ...
	    if (qName.equals("coordinates")) {
	      // KML gives longitude first, as "lon,lat[,alt]". For "8.5,47.3,410" that is lon 8.5, lat
	      // 47.3, alt 410. A non-numeric part throws NumberFormatException, which ends the parse.
	      String[] parts = text.trim().split(",");
		  if (parts[0] != null) {
			currentWaypoint.setLongitude(Double.parseDouble(parts[0]));
		  }
		  if (parts[1] != null) {
		    currentWaypoint.setLatitude(Double.parseDouble(parts[1]));
		  }
		  if (parts.length > 2 && parts[2] != null) {
		    currentWaypoint.altitude = Double.parseDouble(parts[2]);
		  } else {
		    currentWaypoint.altitude = 0;
		  }
	    } else if (qName.equals("time")) {
	      try {
	    	// A bad time becomes a SAXException that carries the line and column.
	    	long ts = parseDateTime(text.trim());
	        currentWaypoint.timestamp = ts;
	      } catch (IllegalArgumentException e) {
	        throw new SAXException(buildParseError("Unable to parse time: "
	            + text), e);
	      }
	    } else if (qName.equals("name")) {
	      // use only names directly inside the Placemark
	      if (depth == 1 && text != null) {
		      // The depth check keeps only the Placemark's own name and ignores names nested
		      // deeper, such as inside ExtendedData.
		      currentWaypoint.name = text.toString().trim();
	      }
	    } else if (qName.equals("description")){
	      if (depth == 1 && text != null) {
		      currentWaypoint.description = text.trim();
	      }
	    } else if (qName.equals("Placemark")) {
	        // Finished with the current placemark
	        placemarkCount++;
	        WaypointManager.importList.add(currentWaypoint);
	        needsSave = false; // the waypoint was handed over, so a later error doesn't delete it
	        // Every 40 placemarks, garbage collection is requested on API levels below 21.
	        if (placemarkCount % 40 == 0) {
	        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) System.gc();
	        }
	        inPlacemark = false;
	        depth = 0;
	    }

	    // Runs after every end tag. Closing a Placemark leaves depth at -1 until the next
	    // Placemark resets it to 0.
	    text = null;
	    depth--;
	  }

	  // Parses the date and time part of an XML dateTime as UTC.
	  public static final SimpleDateFormat dateFormat;
	  static {
	    // This one instance is shared by all callers. SimpleDateFormat keeps state while parsing,
	    // so parseDateTime must not run concurrently.
	    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    // Parsing as UTC leaves the zone offset to be applied by hand below.
	    dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
	  }

	  // Matches the optional fractional seconds and timezone part of a dateTime.  Ex:
	  // "", ".04Z", "-07:00", "Z".
	  public static final Pattern timeZonePattern = Pattern
	      .compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

	  /**
	   * Converts an XML dateTime value (similar to ISO8601) into the number of
	   * milliseconds since January 1, 1970 (used by java.util.Date and other
	   * java.util.* classes). XML dateTimes are like "2001-01-31T16:00:00-08:00"
	   * (whole seconds) or "2002-05-30T09:00:00.04Z" (partial seconds).
	   *
	   * @param dateTime
	   * @return the number of milliseconds since January 1, 1970 that the dateTime
	   *         represents
	   * @throws IllegalArgumentException if dateTime isn't a valid xml dateTime
	   */
	  public static long parseDateTime(String dateTime) {
	    // The parse stops after the seconds, and pos.getIndex() then points at the remaining
	    // fraction and zone text.
	    ParsePosition pos = new ParsePosition(0);
	    Date d = dateFormat.parse(dateTime, pos);
	    if (d == null) {
	      throw new IllegalArgumentException("Invalid XML dateTime value: '"
	          + dateTime + "' (at position " + pos.getErrorIndex() + ")");
	    }
	    // Whatever follows the seconds must be exactly an optional fraction plus an optional zone.
	    // Anything else is rejected.
	    Matcher m = timeZonePattern.matcher(dateTime.substring(pos.getIndex()));
	    if (!m.matches()) {
	      throw new IllegalArgumentException("Invalid XML dateTime value: "
	          + dateTime);
	    }
	    long time = d.getTime();
	    String secFraction = m.group(1);
	    if (secFraction != null) {
	      float fraction = Float.parseFloat(secFraction);
	      // For example, ".04" gives 0.04 and adds 40 ms. Digits below one millisecond are
	      // truncated.
	      time += (long) (1000.0f * fraction); // convert fraction of a sec to milliseconds
	    }
	    String sign = m.group(2);
	    String hourOffset = m.group(3);
	    String minOffset = m.group(4);
	    if (sign != null && hourOffset != null && minOffset != null) {
	      boolean plusOffset = sign.equals("+");
	      int hours = Integer.parseInt(hourOffset);
	      int minutes = Integer.parseInt(minOffset);
	      // Offsets range up to 14 hours and 59 minutes.
	      if (hours > 14 || minutes > 59) {
	        throw new IllegalArgumentException("Bad timezone in " + dateTime);
	      }
	      // For "-08:00" the offset is 28,800,000 ms. It is added, so 16:00-08:00 becomes 00:00
	      // UTC on the next day. A "+" offset is subtracted instead.
	      long offset = (hours * 60L + minutes) * 60L * 1000L;
	      if (plusOffset) {
	        time -= offset;
	      } else {
	        time += offset;
	      }
	    }
	    return time;
	  }

	  /**
	   * The locator is only set by the parser, so this works only during a parse.
	   */
	  public final String buildParseError(String error) {
	    return "Parsing error at line: " + this.locator.getLineNumber()
	        + " column: " + this.locator.getColumnNumber() + ". " + error;
	  }

	  @Override
	  public void characters(char[] ch, int start, int length) {
	    // A parser may deliver one element's text in several chunks, so the chunks are
	    // concatenated.
	    if (text == null) {
	      text = new String(ch,start,length);
	    } else {
	      text = text + new String(ch, start, length);
	    }
	  }
}
