/*
 * Builds outgoing position and waypoint SMS texts from editable templates, sends SMS, and turns
 * incoming tracker messages in many layouts into position updates. Constructing an SmsTracker
 * registers the static smsReceiver once; that receiver answers position requests from the
 * configured number and passes every other message to WaypointManager. Templates are copied from
 * the app assets into StoragePaths.confDir on first use, so later edits to the copies are kept.
 * State shared across calls lives in static fields: the registered receiver, the TrackDatabase
 * that stores failed sends, the entries list filled from JSON, and one shared compact date
 * formatter.
 */
package app.track;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.SMSPrefs;
import de.dortetia.synovia.sailtimer.R;
import app.files.Logger2;
import app.files.StoragePaths;
import geo.AppUtils;
import app.geo.GeoFormat;
import synovia.tiles.GeoUtils;
import app.geo2.TileMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its own onReceive is empty; plugin broadcasts are handled by the static smsReceiver, which the
 * constructor registers.
 */
public class SmsTracker extends BroadcastReceiver {
	
	public static final Uri REPORTS_URI = Uri.parse("content://de.example.synovia.sailtimer/reports");
	public static final Uri STORAGE_URI = Uri.parse("content://de.example.synovia.sailtimer/storage");
	
	/**
	 * A non-null value means registration has already happened, so later instances skip
	 * registering again for the whole process.
	 */
	public static BroadcastReceiver receiver;
	
	public Context context;
	
	/**
	 * Registers smsReceiver only the first time an instance is built, on the context passed to
	 * that first call. Later instances only keep their own context.
	 */
	public SmsTracker(Context context) {
		this.context = context;
		
		if (receiver == null)
		{
			// Set before registering, so the null check above is what keeps smsReceiver from being
			// registered twice.
			receiver = smsReceiver;
			
			final IntentFilter filter = new IntentFilter(
					"org.example.synovia.plugin.sms.RECEIVE");
			// The SMS plugin is another app, so the receiver is exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			else
				context.registerReceiver(receiver, filter);
		}
	}

	
	/**
	 * Created lazily inside the sent-result callback of sendSms and used there to store records of
	 * failed sends.
	 */
	public static TrackDatabase sender;
	
	/**
	 * Copies the named asset to the path given as dataDir, but only when nothing exists at that
	 * path yet, so a user-edited copy is never overwritten. It creates StoragePaths.confDir first
	 * and gives up without copying if that fails. An IOException is printed and swallowed, so
	 * callers carry on and then read the file themselves.
	 */
	public static void copyAssetIfMissing(File dataDir, String file) 
	{
		if (!dataDir.exists()) 
		{
			String dataFileName = dataDir.getAbsolutePath();
			try 
			{
				InputStream in  = SynoVia.getAppContext().getAssets().open(file);
				File confDir = new File(StoragePaths.confDir);
				if (!confDir.exists()) 
				{
					if (!confDir.mkdirs()) 
					{
						return;
					}
				}
				
				OutputStream out = new FileOutputStream(dataFileName);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) 
				{
					out.write(buf, 0, len);
				}
				out.flush();
				out.close();
				in.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}	
		}				
	}

	
	/**
	 * Reads the sms.txt template and fills its placeholders from loc. readLine drops line
	 * terminators, so a template spread over several lines becomes one line with no breaks. Time
	 * and date are formatted in UTC. For example, a fix at 45,296,000 ms after the epoch yields
	 * "123456" for %time. If the template cannot be read, the error is logged and whatever was
	 * read so far is returned, which may be an empty string.
	 */
	public static String buildSmsMessage(Location loc)
	{
		String content = "";
		File messageFile = new File(StoragePaths.confDir+"sms.txt");
		// Ensures the template exists before it is opened; with no asset and no file, the
		// FileNotFoundException branch below handles it.
		copyAssetIfMissing(messageFile, "sms.txt");
		
		try 
		{
			InputStream instream = new FileInputStream(messageFile);
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
		
			while (( line = buffreader.readLine()) != null) 
			{
				content += line;
			}
			buffreader.close();
			instream.close();		
			
			SimpleDateFormat hour = new SimpleDateFormat("HHmmss"); 
			hour.setTimeZone(TimeZone.getTimeZone("UTC"));
			// replaceAll treats the pattern as a regular expression; "%time" and "%date" contain
			// no special characters, so they match literally.
			content = content.replaceAll("%time", hour.format(new java.sql.Date(loc.getTime())));				
			
			SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd"); 
			date.setTimeZone(TimeZone.getTimeZone("UTC"));
			content = content.replaceAll("%date", date.format(new java.sql.Date(loc.getTime())));				

			// Returns latitude at index 0 and longitude at index 1.
			String [] pos = GeoFormat.formatPosition(loc, 8);
			content = content.replaceAll("%lat", pos[0]);				
			content = content.replaceAll("%lon", pos[1]);				
			// String.format with no locale uses the default one, so a German locale writes a
			// decimal comma. Width 3 is only a minimum: 5.06 becomes "5.1" and 123.45 becomes
			// "123.5". Location reports altitude in meters, speed in meters per second and bearing
			// in degrees.
			content = content.replace("%alt", String.format("%3.1f", loc.getAltitude()));
			content = content.replace("%speed", String.format("%3.1f", loc.getSpeed()));
			content = content.replace("%dir", String.format("%3.1f", loc.getBearing()));
			
			// Reverse geocoding is tried only when the template asks for it and a network is
			// connected or connecting. Otherwise the placeholder becomes "-". getActiveNetworkInfo
			// returns null when no network is active, which the check covers.
			if (content.contains("%adr"))
			{
				ConnectivityManager cm =
				        (ConnectivityManager)SynoVia.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				boolean online = (netInfo != null && netInfo.isConnectedOrConnecting());
				
				String loca = "-"; 
				if (online)
					loca = GeoUtils.reverseGeocode(loc.getLatitude(), loc.getLongitude(), "none");

				content = content.replace("%adr", loca);
			}
			if (content.contains("%cell"))
			{
				TelephonyManager telMan = (TelephonyManager) SynoVia.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
				
				// The negated AND is true when either fine or coarse location is granted. Without
				// both, the %cell placeholder stays in the text unchanged.
				if (!(ContextCompat.checkSelfPermission(SynoVia.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(SynoVia.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
				{
					Object cell = telMan.getCellLocation();
					// Only GSM cells are handled; any other cell type, or null, leaves %cell in
					// place.
					if (cell instanceof GsmCellLocation)
					{
						GsmCellLocation loc2 = (GsmCellLocation) cell;

						int cid = loc2.getCid();
						int lac = loc2.getLac();
						
						String mcc_mnc = telMan.getNetworkOperator();
						
						// The operator string comes first, then LAC and CID zero-padded to eight
						// digits. LAC 1234 and CID 56789 give "<operator>/00001234/00056789"; a
						// value of -1 would give "-0000001".
						content = content.replace("%cell", String.format("%s/%08d/%08d", mcc_mnc, lac, cid));
					}
				}
			}
		} 
		catch (FileNotFoundException e) 
		{
			Logger2.logError("SynoVia", "sms " + e.getMessage());
		}
		catch (IOException e) 
		{
			Logger2.logError("SynoVia", "sms " + e.getMessage());
		}		
		return content;
	}
	
	/**
	 * Same template approach as buildSmsMessage, using waypoint.txt. Coordinates come from the
	 * waypoint's track-point form. %adr takes the description unless it is the "---" placeholder,
	 * which turns into "-". %name is URI-encoded so it can sit inside a link: "Harbor Mouth"
	 * becomes "Harbor%20Mouth". On a read failure the partly built text is returned.
	 */
	public static String buildWaypointMessage(Waypoint wp)
	{
		String content = "";
		File messageFile = new File(StoragePaths.confDir+"waypoint.txt");
		copyAssetIfMissing(messageFile, "waypoint.txt");
		
		try 
		{
			InputStream instream = new FileInputStream(messageFile);
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
		
			while (( line = buffreader.readLine()) != null) 
			{
				content += line;
			}
			buffreader.close();
			instream.close();		
			
			String [] pos = GeoFormat.formatTrackPosition(wp.toTrackPoint(), 8);
			content = content.replaceAll("%lat", pos[0]);				
			content = content.replaceAll("%lon", pos[1]);
			
			if (content.contains("%adr"))
			{
				String loca = "-"; 
				if (!wp.description.equals("---"))
					loca = wp.description;
				
				content = content.replace("%adr", loca);
			}
			if (content.contains("%name"))
			{
				String name = Uri.encode(wp.name);
				
				content = content.replace("%name", name);
			}							
		} 
		catch (FileNotFoundException e) 
		{
			Logger2.logError("SynoVia", "wpt " + e.getMessage());
		}
		catch (IOException e) 
		{
			Logger2.logError("SynoVia", "wpt " + e.getMessage());
		}		
		return content;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
	
	/**
	 * Filled by loadEntries; each element keeps a name, number and message from one JSON entry.
	 */
	public static ArrayList<WaypointLabel> entries = new ArrayList<WaypointLabel>();
	
	/**
	 * Handles the SMS plugin's RECEIVE broadcast, which carries number, name and message extras. A
	 * message with the request keyword from the configured number is answered with the current
	 * NMEA position, and handling stops there. Any other message goes to
	 * WaypointManager.saveWaypoint. If that succeeds and both the sms_resend preference and the
	 * SMS log option are on, the raw message is forwarded through sendPosition.
	 */
	public static BroadcastReceiver smsReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("org.example.synovia.plugin.sms.RECEIVE")) 
			{
				// The extras must be present, and message must be non-null, because contains is
				// called on it directly below.
				String number = intent.getExtras().getString("number");
				String name = intent.getExtras().getString("name"); 
				String message = intent.getExtras().getString("message");
				
				if (message.contains("synovia.getposition()") )
				{
					// PhoneNumberUtils.compare matches numbers loosely, so different formatting of
					// the same number still counts as the configured sender.
					if (PhoneNumberUtils.compare(SMSPrefs.getSmsNumber(context), number))
					{
						SynoVia.sendPosition(context, SynoVia.buildNmeaMessage(context, SynoVia.getNavData()), true);
						
						// Stops delivery to lower-priority receivers; this only has an effect when
						// the plugin sends the broadcast as ordered.
						abortBroadcast();
						return;
					}
				}
				
				if (WaypointManager.saveWaypoint(context, name, message))
				{
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_resend", false))
					{
						if (SMSPrefs.isSmsWithLog(context))
							SynoVia.sendPosition(context, message, true);
					}
				}
			}
		}
	};

	/**
	 * Two digits each for day, month, year, hour, minute and second, read as UTC. The one instance
	 * is shared by every caller, and SimpleDateFormat is not thread-safe, so parses must not run
	 * at the same time.
	 */
	public static final SimpleDateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat("ddMMyyHHmmss");
	
	static {
		// Runs at class load, before any parse can use the formatter.
		COMPACT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Parses from position 0 and does not require the whole string to be consumed, so trailing
	 * characters are ignored. DateFormat parsing is lenient by default, so out-of-range fields
	 * roll over instead of failing. A null result means nothing parsed; it is turned into an
	 * IllegalArgumentException that reports where parsing stopped.
	 */
	public static long parseCompactDate(String time) {
	    ParsePosition pos = new ParsePosition(0);	    
	    java.util.Date value = COMPACT_DATE_FORMAT.parse(time, pos);
	    if (value == null) {
	        throw new IllegalArgumentException(
	                "Invalid dateTime value: '" + time +
	                        "' (at position " + pos.getErrorIndex() + ")");
	    }
	    return value.getTime();
	}
		
	
	/**
	 * Builds a fresh formatter for each call, so no state is shared with other callers. Fields the
	 * pattern lacks default to the epoch day: "12:00:00" with "HH:mm:ss" gives 43,200,000. Quoted
	 * parts of the pattern, such as 'T:', must appear literally in the input.
	 */
	public static long parseDate(String time, String pattern)
	{		
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
	    ParsePosition pos = new ParsePosition(0);	    
	    java.util.Date value = format.parse(time, pos);
	    if (value == null) {
	        throw new IllegalArgumentException(
	                "Invalid dateTime value: '" + time +
	                        "' (at position " + pos.getErrorIndex() + ")");
	    }
	    return value.getTime();
	}
	
	/**
	 * Tries each known layout in a fixed order, and the first branch whose test matches decides
	 * the result. For example, "LAT:" and "LONG:" with colons are caught by the lowercase
	 * "lat:"/"long:" branch before the uppercase branch further down. Values go into newState
	 * through its setters. imei must have at least one slot; it is cleared first and set only when
	 * the message carries an identifier. The method returns true when a branch accepts the
	 * message. It returns false for an unknown layout or a caught parse failure, and newState may
	 * already hold some updated fields by then. Some branches catch only narrow exception types,
	 * or none, so malformed input there can throw out of the method.
	 */
	public static boolean parseIncomingPosition(String msg, GpsState newState, String[] imei)
	{
		// Cleared first so an identifier from an earlier call never carries over.
		imei[0] = null;
		
		// Space-separated fields: token[2] is the time, token[3] the N/S letter, token[4] the
		// latitude, token[5] the E/W letter and token[6] the longitude. Coordinates come in
		// ddmm.mmmm form.
		if (msg.startsWith("OK!") && msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("lon:") )
		{
			try
			{
				String[] token = msg.split(" ");
				
				if (token[4].startsWith("Lat:"))
				{						
					if (token[4].length() > 4)
					{
    					// Drops the four-character "Lat:" prefix and the last character of the
    					// field.
    					String latString = token[4].substring(4, token[4].length()-1);
    					float lat = Float.parseFloat(latString);
    						
    					// The cast truncates, leaving whole degrees; the remainder is minutes. For
    					// 5130.5, dgr is 51 and res is 51 + 30.5/60 = 51.5083.
    					int dgr = (int)(lat / 100.0f); 
    					float res = dgr + (lat - dgr * 100) / 60.0f;
    					
    					newState.setLatitude(token[3].equals("S") ? res*-1.0f : res);
					}
				}	
				
				if (token[6].startsWith("Lon:"))
				{						
					if (token[6].length() > 4)
					{
    					String lonString = token[6].substring(4, token[6].length()-1);
    					float lon = Float.parseFloat(lonString);
    					
    					int dgr = (int)(lon / 100.0f); 
    					float res = dgr + (lon - dgr * 100) / 60.0f;
    					newState.updateLongitude(token[5].equals("W") ? res*-1.0f : res);
					}
				}
				
				// The check needs nine characters, for example "HH:mm:ss" plus one trailing
				// character, which the parse then ignores. Any other length returns true with the
				// position already stored.
				if (token[2].length() == 9)
				{
					long ms = parseDate(token[2], "HH:mm:ss");
					newState.updateTime(ms); 
				}
				else
					return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else if (msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("long:") )
		{
			String msgFix = msg.replace("\n", " ");
			msgFix = msgFix.replace("  ", " ");
			String[] token = msgFix.split(" ");
			// Assigned only on the first sub-layout. The other two return inside the try, so the
			// speed, IMEI and battery pass after it runs only for the "lat:<value>" form.
			boolean valid;
			try
			{
				// First sub-layout, with each value joined to its key, as in "lat:51.5N
				// long:7.2E". The hemisphere letter is stripped for parsing, then the sign is
				// applied by checking the original token.
				if (token[0].startsWith("lat:") && token[0].length() > 4)
				{						
					String lat = token[0].substring(4);
					
					if (lat.endsWith("N") || lat.endsWith("S"))
						lat = lat.substring(0, lat.length()-1);

					newState.setLatitude(Float.parseFloat(lat));
					if (token[0].endsWith("S"))
						newState.setLatitude(newState.getLatitude() * -1.0);
				
					if (token[1].startsWith("long:"))
					{						
						String lon = token[1].substring(5);
						
						if (lon.endsWith("E") || lon.endsWith("W"))
							lon = lon.substring(0, lon.length()-1);
						
						newState.updateLongitude(Float.parseFloat(lon));
						if (token[1].endsWith("W"))
							newState.updateLongitude(newState.getLongitude() * -1.0);
						
						// An eight-character date (dd/MM/yy) followed by a five-character time
						// (HH:mm). A date that fails to parse still calls updateTime, with 0.
						if (token[3].length() == 8 && token[4].length() == 5)
						{
							long ms = 0;
							try
							{
								ms = parseDate(token[3] + token[4], "dd/MM/yyHH:mm");
							}
							catch (Exception e)
							{
								
							}
							newState.updateTime(ms); 
						}
						else if (token[3].length() == 10 && token[4].length() == 5 & token[3].startsWith("T"))
						{
							try
							{
								long ms = parseDate(token[3] + token[4], "'T:'yy/MM/ddHH:mm");
								newState.updateTime(ms); 						
							}	
							catch (Exception e)
							{
								
							}
						}
						valid = true;
					}
					else
						valid = false;
				}
				else if (token[0].equalsIgnoreCase("lat:") && token[2].equalsIgnoreCase("long:"))
				{
					String lat = token[1];
					if (lat.endsWith("N") || lat.endsWith("S"))
						lat = lat.substring(0, lat.length()-1);
					
					String lon = token[3];
					if (lon.endsWith("E") || lon.endsWith("W"))
						lon = lon.substring(0, lon.length()-1);
					
					float latf = Float.parseFloat(lat);
					float lonf = Float.parseFloat(lon);
					
					newState.setLatitude(token[1].endsWith("S") ? latf * -1.0f : latf);
					newState.updateLongitude(token[3].endsWith("W") ? lonf * -1.0f : lonf);
					
					if (token[4].equalsIgnoreCase("speed:"))
						newState.updateSpeed((float) GeoFormat.kmToNauticalMiles(Float.parseFloat(token[5])));
					
					if (token[8].startsWith("F:") || token[8].startsWith("L:"))
						newState.setUpdateLimits(Float.parseFloat(token[8].substring(2, 6)), token[8].startsWith("F:") ? 1 : 2);
					
					if (token[7].length() == 5)
					{
						try
						{
							long ms = parseDate(token[6] + token[7], "dd/MM/yyHH:mm");
							newState.updateTime(ms); 
						}
						catch (Exception e)
						{
							// Retries with a dot between hours and minutes. This fallback is not
							// guarded, so a second failure reaches the outer catch and returns
							// false.
							long ms = parseDate(token[6] + token[7], "dd/MM/yyHH.mm");
							newState.updateTime(ms); 							
						}
					}
					
					int index = -1;
					for (int i = 8; i < token.length; i++)
					{
						if (token[i].toLowerCase().startsWith("imei:"))
						{
							index = i;
							break;
						}
					}
					
					if (index != -1 && token[index].toLowerCase().startsWith("imei:") && token[index].length() > 5)
					{
						imei[0] = token[index].substring(5);
						
						try 
						{
							// Altitude is read two tokens after the IMEI token; if it is absent or
							// not a number, the step is skipped quietly.
							newState.updateAltitude(Float.parseFloat(token[index+2]), true);
						}
						catch (Exception e)
						{
							
						}
					}
					return true;
				}
				else
				{
					// values follow a "lat:" token anywhere in the message
					int latIndex = 0;
					for (int i = 0; i < token.length; i++)
					{
						if (token[i].equalsIgnoreCase("lat:"))
						{
							latIndex = i;
							break;
						}
					}
					
					String lat = token[latIndex+1];
					if (lat.endsWith("N") || lat.endsWith("S"))
						lat = lat.substring(0, lat.length()-1);
					float latf = Float.parseFloat(lat);
					newState.setLatitude(token[latIndex+1].endsWith("S") ? latf * -1.0f : latf);
					
					String lon = token[latIndex+3];
					if (lon.endsWith("E") || lon.endsWith("W"))
						lon = lon.substring(0, lon.length()-1);
					float lonf = Float.parseFloat(lon);
					newState.updateLongitude(token[latIndex+3].endsWith("W") ? lonf * -1.0f : lonf);
					
					// The altitude is reset to 0 first, so a message without an IMEI still leaves
					// a defined altitude.
					newState.updateAltitude(0.0, true);
					
					if (token[latIndex+4].equalsIgnoreCase("speed:"))
						newState.updateSpeed((float) GeoFormat.kmToNauticalMiles(Float.parseFloat(token[latIndex+5])));
					
					if (token[latIndex+7].length() == 5)
					{
						long ms = parseDate(token[latIndex+6] + token[latIndex+7], "dd/MM/yyHH:mm");
						newState.updateTime(ms);
					}
					
					if (token[latIndex+8].startsWith("F:") || token[latIndex+8].startsWith("L:"))
						newState.setUpdateLimits(Float.parseFloat(token[latIndex+8].substring(2, 6)), token[latIndex+8].startsWith("F:") ? 1 : 2);
					
					int index = -1;
					// Unlike the offsets above, this search starts at absolute index 9, not at
					// latIndex + 9.
					for (int i = 9; i < token.length; i++)
					{
						if (token[i].toLowerCase().startsWith("imei:"))
						{
							index = i;
							break;
						}
					}
					
					if (index == -1 || !token[index].toLowerCase().startsWith("imei:") || token[index].length() <= 5)
						return true;
					
					imei[0] = token[index].substring(5);
					
					try 
					{
						newState.updateAltitude(Float.parseFloat(token[index+2]), true);
					}
					catch (Exception e)
					{
						
					}
					return true;
				}
			}
			catch (Exception e)
			{
				return false;
			}
				
			// Optional fields for the first sub-layout. Any failure in this block is swallowed, so
			// it never changes the result, which comes from valid.
			try 
			{
				if (token[2].startsWith("speed:"))
				{		
					if (token[2].length() > 6)
					{
						// Drops the six-character "speed:" prefix; the value then goes through
						// kmToNauticalMiles.
						String speedString = token[2].substring(6);
						float knots = (float) GeoFormat.kmToNauticalMiles(Float.parseFloat(speedString));
						newState.updateSpeed(knots);
					}
				}
				
				int index = -1;
				for (int i = 4; i < token.length; i++)
				{
					if (token[i].toLowerCase().startsWith("imei:"))
					{
						index = i;
						break;
					}
				}
				
				if (index != -1 && token[index].toLowerCase().startsWith("imei:") && token[index].length() > 5)
				{
					imei[0] = token[index].substring(5);
					
					try 
					{
						// In this layout the altitude is the token right after the IMEI, not two
						// tokens after it as in the other layouts.
						newState.updateAltitude(Float.parseFloat(token[index+1]), true);
					}
					catch (Exception e)
					{
						
					}
				}

				index = -1;
				for (int i = 4; i < token.length; i++)
				{
					// Uses the first token from index 4 that starts with "bat". The three prefix
					// checks below exclude one another: "battery:" has no colon at position 4, so
					// it does not match "batt:". For example, "batt:85%" gives 85.
					if (token[i].toLowerCase().startsWith("bat"))
					{
						index = i;
						break;
					}
				}
				
				if (index != -1)
				{
					if (token[index].toLowerCase().startsWith("batt:") && token[index].contains("%"))
					{
						float bat = Float.parseFloat(token[index].substring(5, token[index].indexOf('%')));
						// The mode comes from token[5], not from the battery token itself: 3 if it
						// contains "%,", otherwise 0.
						newState.setUpdateLimits(bat, token[5].contains("%,") ? 3 : 0);				
					}
					
					if (token[index].toLowerCase().startsWith("bat:") && token[index].contains("%"))
					{
						float bat = Float.parseFloat(token[index].substring(4, token[index].indexOf('%')));
						newState.setUpdateLimits(bat, token[5].contains("%,") ? 3 : 0);				
					}
					
					if (token[index].toLowerCase().startsWith("battery:") && token[index].contains("%"))
					{
						float bat = Float.parseFloat(token[index].substring(8, token[index].indexOf('%')));
						newState.setUpdateLimits(bat, token[5].contains("%,") ? 3 : 0);				
					}
				}
			}
			catch (Exception e)
			{
			}
			return valid;
		}	
		else if (msg.toLowerCase().contains("location") == false && msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("lon:") )
		{
			try
			{
				String msgFix = msg.replace("  ", " ");
				String[] token = msgFix.split(" ");
				float lat = Float.parseFloat(msg.substring(4, msg.indexOf("lon:")));
				float lon = Float.parseFloat(msg.substring(msg.indexOf("lon:")+4, msg.indexOf("speed")));			
				
				newState.setLatitude(lat);
				newState.updateLongitude(lon);					
				newState.updateAltitude(0.0, true);
				
				// Either token[2] is "T:" followed by a five-character HH:mm, or the third line
				// holds "T:" plus yy/MM/dd and a time.
				if (token[2].startsWith("T:"))
				{					
					if (token[3].length() == 5)
					{
						long ms = parseDate(token[3], "HH:mm");
						newState.updateTime(ms); 
					}
				}
				else
				{
					String [] lines = msg.split("\n");
					
					String tk[] = lines[2].split(" ");
					
					long ms = parseDate(lines[2], "'T:'yy/MM/dd' 'HH:mm");
					newState.updateTime(ms);
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}		
		else if (msg.toLowerCase().contains("location") && msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("lon:") )
		{
			try
			{
				String msgFix = msg.replace("\n", " ");
				msgFix = msgFix.replace("  ", " ");

				String[] token = msgFix.split(" ");
		
				if (token[4].toLowerCase().startsWith("lat:"))
				{
					float lat = Float.parseFloat(token[4].substring(4).trim());
					newState.setLatitude(lat);
				}
				if (token[5].toLowerCase().startsWith("lon:"))
				{
					float lon = Float.parseFloat(token[5].substring(4).trim());
					newState.updateLongitude(lon);
				}
				
				newState.updateAltitude(0.0, true);

				long ms = parseDate(token[2] + token[3], "yyyy/MM/ddHH:mm:ss");
				newState.updateTime(ms); 
				
				if (token[8].toLowerCase().startsWith("batt:"))
				{
					float bat = Float.parseFloat(token[8].substring(5).trim());

					// Large readings are scaled down by magnitude: 4150 becomes 4.15, 415 becomes
					// 4.15, and 85 stays 85.
					if (bat > 1000)
					{
						bat = bat / 1000;
					}
					else if (bat > 100)
					{
						bat = bat / 100;
					}
					
					newState.setUpdateLimits(bat, token[8].contains("%,") ? 3 : 0);				
				}
			}
			catch (Exception e)
			{
				return false;
			}
			
		}
		else if (
				(msg.split(",").length == 10 || msg.split(",").length == 9))
		{
			// 1,20060425080326103,0.000000,9.245313,519.710022,2.601250,0,0,0,0
			try
			{
				// Longitude comes before latitude. With the example above, the latitude is
				// 9.245313, the longitude 0.0 and the altitude 2.60125. That example's time field
				// has 17 characters, not 14, so the current time is used.
				String[] token = msg.split(",");
				
				float lat = Float.parseFloat(token[3].trim());
				float lon = Float.parseFloat(token[2].trim());
				float alt = Float.parseFloat(token[5].trim());
				
				newState.setLatitude(lat);
				newState.updateLongitude(lon);					
				newState.updateAltitude(alt, true);
				
				if (token[1].length() == 14)
				{
					// Only NumberFormatException is caught here, so an unparsable 14-character
					// time throws out of the method.
					long ms = parseDate(token[1], "yyyyMMddHHmmss");
					newState.updateTime(ms); 
				}
				else
					newState.updateTime(System.currentTimeMillis());
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if (msg.startsWith("DATE:"))
		{
			String[] token = msg.split(",");
			
			try
			{
				// Field 4 carries the latitude after "&q="; field 5 is the longitude. substring(5)
				// below strips the "DATE:" and "TIME:" prefixes before the date and time are
				// joined.
				String ctok = token[4].split("&q=")[1];
				float lat = Float.parseFloat(ctok.trim());
				float lon = Float.parseFloat(token[5].trim());
				
				newState.setLatitude(lat);
				newState.updateLongitude(lon);					
				newState.updateAltitude(0.0, true);
				
				if (token[1].startsWith("TIME:"))
				{
					long ms = parseDate(token[0].substring(5) + token[1].substring(5), "yy/MM/ddHH/mm/ss");
					newState.updateTime(ms);
				}
				else
					newState.updateTime(System.currentTimeMillis());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if (msg.contains("maps.google.com"))
		{
			try
			{
				if (msg.contains("%2c"))
				{
					String geo = "";
					
					int cut=0;
					
					// The link ends at the first no-break space (character 160) or at the first
					// normal space. One more character before that separator is also dropped, so
					// "...q=1.5%2c2.5, rest" keeps "...q=1.5%2c2.5".
					if (msg.indexOf((char)160) != -1)
					{
						cut =  msg.trim().indexOf((char) 160);					
						geo = msg.trim().substring(0, cut-1).trim();
					}
					else
					{
						cut = msg.trim().indexOf(" ");					
						geo = msg.trim().substring(0, cut-1).trim();						
					}					
					
					String[] tok = geo.split("q=");
					if (tok.length==2)
					{
						int idx = tok[1].indexOf("%2c");
						String lat = tok[1].substring(0, idx);					
						String lon = tok[1].substring(tok[1].indexOf("%2c")+3).trim();						

						float dlat = Float.parseFloat(lat);
						float dlon = Float.parseFloat(lon);
						
						newState.setLatitude(dlat);
						newState.updateLongitude(dlon);
						newState.updateAltitude(0.0, true);
						newState.updateTime(System.currentTimeMillis());						
					}
					
					// The text after the first space is split on commas: a "v:" marker, a
					// timestamp, an optional battery field and the identifier, as the comment
					// below shows.
					String addName = msg.trim().substring(msg.trim().indexOf(" ")+1);
					tok = addName.trim().split(",");
					if (tok[0].toLowerCase().startsWith("v:"))
					{		
						long ms = parseDate(tok[1], "yyyy-MM-dd' 'HH:mm:ss");
						newState.updateTime(ms);	
						
						// v: yyyy-MM-dd HH:mm:ss, bat: 84%, IMEI
						
						if (tok[2].toLowerCase().startsWith("bat:"))
						{
							float bat = 0.0f;
							String val = tok[2].substring(4).trim();
							boolean gfx = tok[2].contains("%");
							// "bat: 84%" gives "84%" after trimming; the last character is cut
							// off, leaving 84, and the mode is 3 because a percent sign was
							// present.
							if (gfx)
								bat = Float.parseFloat(val.substring(0, val.length()-1));
							else
								bat = Float.parseFloat(val);
							
							if (bat > 1000)
							{
								bat = bat / 1000;
							}
							else if (bat > 100)
							{
								bat = bat / 100;
							}
							
							newState.setUpdateLimits(bat, gfx ? 3 : 0);			
						}
						imei[0] = tok[3];

					}
				}
				else
				{
					// Works on the text after the first "q=", dropping a four-character "loc:"
					// prefix and cutting at "&" or "(". For example, "q=loc:3.913532,-65.316443
					// (Boat)" gives latitude 3.913532, and the longitude is cut at the space,
					// giving -65.316443.
					String[] token2 = msg.split("q=");
					if (token2[1].contains("loc:"))
						token2[1] = token2[1].substring(4);				
					if (token2[1].contains("&"))
						token2[1] = token2[1].substring(0, token2[1].indexOf("&"));
					if (token2[1].contains("("))
						token2[1] = token2[1].substring(0, token2[1].indexOf("("));
					
					String[] token = token2[1].split(","); // 3.913532, -65.316443
					if (token.length == 1) // try other separator: 9.955545%2c-84.006361
						token = token2[1].split("%2c");
					float lat = Float.parseFloat(token[0].trim());
					
					int space = token[1].indexOf(" ");
					if (space != -1)
						token[1] = token[1].substring(0, space);
					
					float lon = Float.parseFloat(token[1].trim());
					
					newState.setLatitude(lat);
					newState.updateLongitude(lon);
					newState.updateAltitude(0.0, true);
					newState.updateTime(System.currentTimeMillis());
					
					if (msg.contains("imei="))
					{
						String[] imeitoken = msg.split("imei=");
						int and = imeitoken[1].indexOf("&");
						if (and == -1)
							imei[0] = imeitoken[1];
						else
							imei[0] = imeitoken[1].substring(0, and);	
					}					
					
					// When both identifier forms appear, this one runs last and wins.
					if (msg.contains("imei:"))
					{
						String[] imeitoken = msg.split("imei:");
						int and = imeitoken[1].indexOf(" ");
						if (and == -1)
							imei[0] = imeitoken[1];
						else
							imei[0] = imeitoken[1].substring(0, and);	
					}	
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if (msg.toLowerCase().contains(";(good)"))
		{
			try
			{
				// The second-to-last semicolon field holds longitude first, then latitude, each
				// led by its hemisphere letter. The hemisphere test reads the untrimmed field, so
				// the letter must be its very first character.
				String[] token = msg.split(";");
				String[] pos = token[token.length-2].split(",");
				
				float lat = Float.parseFloat(pos[1].trim().substring(1));
				float latf = pos[1].startsWith("S") ? lat * -1.0f : lat;
				float lon = Float.parseFloat(pos[0].trim().substring(1));
				float lonf = pos[0].startsWith("W") ? lon * -1.0f : lon;
				
				newState.setLatitude(latf);
				newState.updateLongitude(lonf);
				newState.updateAltitude(0.0, true);
				newState.updateTime(System.currentTimeMillis());
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else if (msg.toLowerCase().contains("latitude = ") && msg.toLowerCase().contains("longitude = ") )
		{
			// degrees, minutes and seconds with hemisphere letter
			String[] token = msg.split(" ");
			double lat = 0.0;
			// Case-sensitive here, although the branch test ignores case. "Latitude = 51 30 15.0N"
			// gives 51 + 30/60 + 15/3600 = 51.5042. Any final letter other than N makes the value
			// negative.
			if (token[0].startsWith("Latitude"))
			{
				try
				{
					float deg = Float.parseFloat(token[2]);
					float min = Float.parseFloat(token[3]);				
					lat += deg + min/60.0;
					
					float sec = Float.parseFloat(token[4].substring(0, token[4].length()-1));
					lat += sec/3600.0;
					if (token[4].charAt(token[4].length()-1) != 'N')
						lat *= -1.0;
				}
				catch (Exception e)
				{
					return false;
				}
			}
			
			double lon = 0.0;
			if (token[5].startsWith("Longitude"))
			{
				try
				{
					float deg = Float.parseFloat(token[7]);
					float min = Float.parseFloat(token[8]);				
					lon += deg + min/60.0;
					
					// A trailing comma after the seconds is cut off before the last remaining
					// character is read as the hemisphere letter; anything other than E makes the
					// value negative.
					int len = token[9].length();
					if (token[9].contains(","))
						len = token[9].indexOf(',');
					
					float sec = Float.parseFloat(token[9].substring(0, len-1));				
					lon += sec/3600.0;
					if (token[9].charAt(len-1) != 'E')
						lon *= -1.0;
				}
				catch (Exception e)
				{
					return false;
				}
			}	
			
			// token[11] is read outside any try. A five-character HH:mm in its third comma part
			// gets ":00" appended, and the time is updated even when the method then returns
			// false.
			if (token[11].length() > 0)
			{
				String[] tok2 = token[11].split(",");
				if (tok2[2].length() == 5)
				{
					long ms = parseDate(tok2[2]+":00", "HH:mm:ss");
					newState.updateTime(ms);	
				}
			}
			
			// A latitude of exactly 0, also the result when no "Latitude" token is present,
			// rejects the message.
			if (lat == 0.0)
				return false;
			
			newState.setLatitude(lat);
			newState.updateLongitude(lon);
			
			newState.updateAltitude(0.0, true);
		}
		else if (msg.startsWith("!LOC_"))
		{
			// Underscore-separated fields: token[6] is N/S plus "deg.min.sec", token[7] is E/W
			// plus the same, and token[8]/token[9] hold dd.MM.yyyy and HH:mm:ss.
			String[] token = msg.split("_");
			double lat = 0.0;
			if (token[6].startsWith("N") || token[6].startsWith("S"))
			{
				String lats = token[6].substring(1);
				String[] s = lats.split("\\.");
				try
				{
					// "N51.30.15,5" splits into "51", "30" and "15,5"; after the comma becomes a
					// dot, this gives 51 + 0.5 + 15.5/3600 = 51.5043. A parse failure is only
					// printed and keeps whatever was summed before it.
					lat = Integer.parseInt(s[0]);
					int min = Integer.parseInt(s[1]);
					lat += min/60.0f;
					
					if (s[2].contains(","))
						s[2] = s[2].replace(',', '.');	
					
					float sec = Float.parseFloat(s[2]);
					lat += sec/3600.0f;
					
					if (token[6].startsWith("S"))
						lat *= -1.0;
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
					
			double lon = 0.0;
			if (token[7].startsWith("E") || token[7].startsWith("W"))
			{
				String lons = token[7].substring(1);
				String[] s = lons.split("\\.");
				try
				{
					lon = Integer.parseInt(s[0]);
					int min = Integer.parseInt(s[1]);
					lon += min/60.0f;					

					if (s[2].contains(","))
						s[2] = s[2].replace(',', '.');	
					
					float sec = Float.parseFloat(s[2]);
					lon += sec/3600.0f;
					
					if (token[7].startsWith("W"))
						lon *= -1.0;
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}	
	
			if (token[9].length() == 8)
			{						
				long ms = parseDate(token[8]+token[9], "dd.MM.yyyyHH:mm:ss");
				newState.updateTime(ms);								
			}
			
			if (lat == 0.0)
				return false;
		
			newState.setLatitude(lat);
			newState.updateLongitude(lon);
			
			newState.updateAltitude(0.0, true);
		}
		else if (msg.startsWith("!TRC"))
		{
			// Same decoding as the "!LOC_" form, with every field two places later: latitude at 8,
			// longitude at 9, date at 10 and time at 11.
			String[] token = msg.split("_");
			double lat = 0.0;
			if (token[8].startsWith("N") || token[8].startsWith("S"))
			{
				String lats = token[8].substring(1);
				String[] s = lats.split("\\.");
				try
				{
					lat = Integer.parseInt(s[0]);
					int min = Integer.parseInt(s[1]);
					lat += min/60.0f;
					
					if (s[2].contains(","))
						s[2] = s[2].replace(',', '.');	
					
					float sec = Float.parseFloat(s[2]);
					lat += sec/3600.0f;
					
					if (token[8].startsWith("S"))
						lat *= -1.0;
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
					
			double lon = 0.0;
			if (token[9].startsWith("E") || token[9].startsWith("W"))
			{
				String lons = token[9].substring(1);
				String[] s = lons.split("\\.");
				try
				{
					lon = Integer.parseInt(s[0]);
					int min = Integer.parseInt(s[1]);
					lon += min/60.0f;					

					if (s[2].contains(","))
						s[2] = s[2].replace(',', '.');	
					
					float sec = Float.parseFloat(s[2]);
					lon += sec/3600.0f;
					
					if (token[9].startsWith("W"))
						lon *= -1.0;
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}	
			
			if (token[11].length() == 8)
			{						
				long ms = parseDate(token[10]+token[11], "dd.MM.yyyyHH:mm:ss");
				newState.updateTime(ms);								
			}
			
			if (lat == 0.0)
				return false;
			
			newState.setLatitude(lat);
			newState.updateLongitude(lon);
			
			newState.updateAltitude(0.0, true);
		}
		else if (msg.startsWith("MVGSMS,0"))
		{
			try
			{
				// Comma fields 4, 5 and 6 are latitude, longitude and altitude; the time is set to
				// now.
				String[] token = msg.split(",");
				float lat = Float.parseFloat(token[4]);
				float lon = Float.parseFloat(token[5]);
				float alt = Float.parseFloat(token[6]);
				
				newState.setLatitude(lat);
				newState.updateLongitude(lon);
				newState.updateAltitude(alt, true);
				newState.updateTime(System.currentTimeMillis());
			}
			catch (Exception e)
			{
				return false;
			}			
		}
		else if (msg.startsWith("@") && msg.split(";").length >= 3)
		{
			// token[1] is a compact timestamp, and each later field is "A" or "V" followed by
			// latitude, then a comma and the longitude.
			String[] token = msg.split(";");
			
			try
			{
				long ms = parseCompactDate(token[1]);	
				
				CopyOnWriteArrayList<ExtendedLocation> track = new CopyOnWriteArrayList<ExtendedLocation>();
				
				// one point per entry, spaced 5 seconds apart ending at the given time
				for (int i = 2; i < token.length; i++)
				{
					String[] loc = token[i].split(",");
					if (loc[0].startsWith("A") || loc[0].startsWith("V")) 
					{
						double lat = Float.parseFloat(loc[0].substring(1));
						double lon = Float.parseFloat(loc[1]);						
						double alt = 0;
					
						ExtendedLocation eloc = new ExtendedLocation("sms");
						eloc.setLatitude(lat);
						eloc.setLongitude(lon);
						eloc.setAltitude(alt);	
						// Field i is stamped (token.length-1-i)×5 s before the given time. With
						// five fields, indices 2, 3 and 4 get ms-10000, ms-5000 and ms. Skipped
						// fields still count in this spacing.
						eloc.setTime(ms - (token.length-1-i) * 5000);
						track.add(eloc);
					}
				}
				
				if (track.size() > 0)
				{
					// The newest point becomes the current location, and the whole list becomes
					// the route.
					newState.setLocation(track.get(track.size()-1));
					newState.setRoute(track);
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else if (msg.toLowerCase().contains("m.geodog.de"))
		{
			// m.geodog.de/?lat=<lat>&lng=<lon>&...
			try
			{
				// Splits on "=", then takes each value up to the next "&". So
				// "?lat=1.5&lng=2.5&z=9" gives latitude 1.5 and longitude 2.5; the first two
				// parameters must be latitude and longitude.
				String[] token2 = msg.split("=");
				String[] token = token2[1].split("&");
				float lat = Float.parseFloat(token[0].trim());
				token = token2[2].split("&");
				float lon = Float.parseFloat(token[0].trim());
				
				newState.setLatitude(lat);
				newState.updateLongitude(lon);
				newState.updateAltitude(0.0, true);
				newState.updateTime(System.currentTimeMillis());
			}
			catch (Exception e)
			{
				return false;
			}
		}	
		else if (msg.toLowerCase().contains("maps.blackberry.com"))
		{
			try
			{
				// Same parameter-order rule as the previous branch.
				String[] token2 = msg.split("=");
				float lat = Float.parseFloat(token2[1].split("&")[0].trim());
				float lon = Float.parseFloat(token2[2].split("&")[0].trim());
				
				newState.setLatitude(lat);
				newState.updateLongitude(lon);
				newState.updateAltitude(0.0, true);
				newState.updateTime(System.currentTimeMillis());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if ( (msg.contains("BREITE") && msg.contains("LAENGE")) || (msg.contains("LAT") && msg.contains("LONG") )  )
		{
			try
			{
				String[] token = msg.split("\n");
				String[] lat = token[2].split(" ");
				float latf = 0.0f; 
				float lonf = 0.0f;
				
				if (lat.length == 1)
				{
					latf = Float.parseFloat(lat[0].trim());					
					lonf = Float.parseFloat(token[4].split(" ")[0].trim());
				}
				else if (lat.length == 4)
				{
					int dgr = Integer.parseInt(lat[0].trim());
					float min = Float.parseFloat(lat[1].trim()) / 60.0f;
					float sec = Float.parseFloat(lat[2].trim()) / 3600.0f;
					latf = dgr + min + sec;					
					if (lat[3].equals("S"))
						latf *= -1.0f;
					
					String[] lon = token[4].split(" ");
					int lonDgr = Integer.parseInt(lon[0].trim());
					float lonMin = Float.parseFloat(lon[1].trim()) / 60.0f;
					float lonSec = Float.parseFloat(lon[2].trim()) / 3600.0f;					
					lonf = lonDgr + lonMin + lonSec;		
					if (lon[3].equals("W"))
						lonf *= -1.0f;
				}
				else
					return false;
				
				newState.setLatitude(latf);
				newState.updateLongitude(lonf);					
				newState.updateAltitude(0.0, true);
				newState.updateTime(System.currentTimeMillis());
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else if (msg.split("\n").length >= 3)
		{
			try
			{
				String[] token = msg.split("\n");
				long ms = parseCompactDate(token[1]);	
				
				CopyOnWriteArrayList<ExtendedLocation> track = new CopyOnWriteArrayList<ExtendedLocation>();
				
				for (int i = 2; i < token.length; i++)
				{
					String[] loc = token[i].split(",");
					if (loc[0].startsWith("A") || loc[0].startsWith("V")) 
					{
						double lat = Float.parseFloat(loc[0].substring(1));
						double lon = Float.parseFloat(loc[1]);						
						double alt = 0;
					
						ExtendedLocation eloc = new ExtendedLocation("sms");
						eloc.setLatitude(lat);
						eloc.setLongitude(lon);
						eloc.setAltitude(alt);	
						eloc.setTime(ms - (token.length-1-i) * 5000);
						track.add(eloc);
					}
				}
				
				if (track.size() > 0)
				{
					newState.setLocation(track.get(track.size()-1));
					newState.setRoute(track);
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else if (msg.startsWith("+CTSDSR"))
		{
			//+CTSDSR: 139,E21747EDAF6D6CCC244E77A56252FD
			String[] token = msg.split(",");
			// The last comma field is converted by TileMath.characterToBinary and passed to
			// decodeBinaryPosition. This branch reports false and writes nothing to newState.
			decodeBinaryPosition(TileMath.characterToBinary(token[token.length-1]));
			return false;
		}
		else
			return false;
        			
		return true;
	}
	
	/**
	 * Uses a plugin when either plugin package is installed: it broadcasts the number and text
	 * with no checks and keeps no record. Otherwise it sends through SmsManager and registers a
	 * one-time receiver for the sent result. That receiver stores the message in TrackDatabase
	 * when sending fails.
	 */
	public static void sendSms(final Context context, String smsNumber, String smsMessage)
	{
        boolean hasTimedSender = false;
        hasTimedSender = AppUtils.isPackageInstalled(context, "org.example.synovia.plugin.smsd");
        
        boolean hasSender = false;
        if (hasTimedSender)
        	hasSender = hasTimedSender;
        else
        	hasSender = AppUtils.isPackageInstalled(context, "org.example.synovia.plugin.sms");   	

		if (hasSender)
		{
			Intent intent = new Intent();
			intent.setAction("org.example.synovia.plugin.sms.SEND");
			intent.putExtra("number", smsNumber);
			intent.putExtra("message", smsMessage);
			context.sendBroadcast(intent);
		}
		else
		{
			// Final so the sent callback can reach it. Its fields are filled further down, before
			// sending, so the callback always sees the finished record.
			final WaypointRecord rec = new WaypointRecord();

			SmsManager sms = SmsManager.getDefault();
			// Apps targeting API 31 or later must give a mutability flag, and FLAG_IMMUTABLE
			// exists from API 23.
			final int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			// getBroadcast returns the same token for equal intents with request code 0, so every
			// send reuses one "SMS_SENT" PendingIntent.
			final PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), piFlags);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), piFlags);

			BroadcastReceiver sentReceiver = new BroadcastReceiver(){
			    @Override
			    public void onReceive(Context arg0, Intent arg1) {
			    	
			    	if (sender == null)
						sender = new TrackDatabase(context);
			        // The result code carries the outcome SmsManager reported. RESULT_OK and any
			        // code not listed store nothing.
			        switch (getResultCode())
			        {
			            case Activity.RESULT_OK:
			                break;
			            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:                
			            	Logger2.logError("SynoVia SE","sms generic failure");
							sender.insertMessage(rec);
			                break;
			            case SmsManager.RESULT_ERROR_NO_SERVICE:        
			            	Logger2.logError("SynoVia SE","sms no service");
							sender.insertMessage(rec);
			                break;
			            case SmsManager.RESULT_ERROR_NULL_PDU:            
			            	Logger2.logError("SynoVia SE","sms PDU NULL");
							sender.insertMessage(rec);
			                break;
			            case SmsManager.RESULT_ERROR_RADIO_OFF:
			            	Logger2.logError("SynoVia SE","sms radio off");
							sender.insertMessage(rec);
			            	break;
			        }
			        // Unregisters after the first result, so each receiver handles exactly one
			        // sent broadcast.
			        context.unregisterReceiver(this);
			    }
			};
			// Registered as not exported, so only broadcasts from this app, through its
			// PendingIntent, reach the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));

			// An empty or malformed number ends the send here, after the result receiver has
			// already been registered.
			if (smsNumber.equalsIgnoreCase(""))
				return;
				
			if (!PhoneNumberUtils.isWellFormedSmsAddress(smsNumber)) 
			{
				Logger2.logError("SynoVia SE","sms wrong number " + smsNumber);
				return;
			}
			
			{
				rec.type = 0;
				rec.phone = smsNumber;
				rec.message = smsMessage;
				rec.timestamp = System.currentTimeMillis();
			}
			
			try 
			{
				// divideMessage splits text that is too long for one SMS. Only the single-part
				// call passes sentPI, so only single-part sends can report a failure and be
				// stored.
				ArrayList<String> msgList = sms.divideMessage(rec.message);
				if (msgList.size() > 1)
					sms.sendMultipartTextMessage(rec.phone, null, msgList, null, null);					
				else
					sms.sendTextMessage(rec.phone, null, rec.message, sentPI, null);
			}
			catch (IllegalArgumentException e)
			{
				Logger2.logError("SynoVia SE","sms "+e);				
			}
			catch (Exception e)
			{
				Logger2.logError("SynoVia SE","sms "+e);				
			}
		}
	}
	
	/**
	 * Sends to the configured number. An empty number shows a toast only when retry is false. With
	 * retry true, an empty number still reaches sendSms, which returns early on the SmsManager
	 * path but broadcasts it on the plugin path.
	 */
	public static void sendToDefaultNumber(Context context, String msg, boolean retry)
	{
		String number = SMSPrefs.getSmsNumber(context);
		if (retry == false && number.length() == 0)
		{
			Logger2.showToast(context, "No Number");			
		}
		else
			SmsTracker.sendSms(context, number, msg);
	}

	
	/**
	 * Expects {"params":[{"name","number","message"},...]}, mapped to state, title and subtitle.
	 * The list is cleared first. On a JSONException it keeps the entries added before the bad
	 * element.
	 */
	public static void loadEntries(String json)
	{
		if (SmsTracker.entries != null)
		{
	        SmsTracker.entries.clear();

			JSONObject jsonObject;
			try 
			{
				jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("params");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);

					WaypointLabel lab = new WaypointLabel();
					lab.state = object.getString("name");
					lab.title = object.getString("number");
					lab.subtitle = object.getString("message");

					SmsTracker.entries.add(lab);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a localized help page from the assets in a dialog, with JavaScript and caching turned
	 * off. Link clicks are routed to the SMS, mail, browser or store apps; any other URL is loaded
	 * inside the view.
	 */
	public static void showSmsHelp(final Context context, String msg)
	{
		WebView vi = new WebView(context);
		
		WebSettings wsettings = vi.getSettings();
		wsettings.setJavaScriptEnabled(false);   	
		wsettings.setDatabaseEnabled(false);	
		wsettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		vi.setWebViewClient(new WebViewClient() 
	    {
	    	@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
	    	{
            	if( url.startsWith("smsto:") )
                {  
            		try
           		    {
            			// The number runs from the first ":" to "?", and the body is everything
            			// after "body=", taken as is without decoding. "smsto:123?body=hi" gives
            			// "123" and "hi". A URL with no "?" throws; the error is swallowed and
            			// nothing opens.
            			String smsTo = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
            			String smsBody = url.substring(url.indexOf("body=") + "body=".length());
            			
            			final Intent intent;
            			// From KITKAT on, the default SMS app is targeted directly. If it cannot
            			// be started, the intent is sent again with no package so any matching app
            			// can take it.
            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            			{
            				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            				Uri smsUri = Uri.parse("smsto:" + smsTo);
	                		Intent i = new Intent(Intent.ACTION_SEND);
	                		i.setDataAndType(smsUri, "text/plain");
	                		i.putExtra(Intent.EXTRA_TEXT, smsBody);
	                		i.putExtra("sms_body", smsBody);
    	        			i.putExtra("address", smsTo);
	                		
	                		if (defaultSmsPackageName != null)
	                		{ 
	                			i.setPackage(defaultSmsPackageName);
	                		}
	                		try
	                		{
	                			context.startActivity(i);
	                		}
	                		catch (Exception e)
	                		{
	                			e.printStackTrace();
	                			i.setPackage(null);
	                			context.startActivity(i);
	                		}
            			}
            			else
            			{	
	            			intent = new Intent(Intent.ACTION_VIEW);
	            			intent.setType("vnd.android-dir/mms-sms");
	            			intent.putExtra("address", smsTo);
	            			intent.putExtra("sms_body", smsBody);
	            			context.startActivity(intent);
            			}
           		    } 
           		    catch (Exception ex) 
           		    {
           		    }
               		return true;
                }
                else if( url.startsWith("mailto:") )
                {  
            		try
           		    {
                		final Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                		context.startActivity(mailIntent);
           		    } 
           		    catch (Exception ex) 
           		    {
           		    }
               		return true;
                }
                else if( url.startsWith("http") )
                {  
            		try
           		    {
                		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                		context.startActivity(browserIntent);
           		    } 
           		    catch (Exception ex) 
           		    {
           		    }
   
               		return true;
                }
            	else if( url.startsWith("market://") )
                {  
            		try
           		    {
                		final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                		context.startActivity(market);
           		    } 
           		    catch (Exception ex) 
           		    {
           		    }
               		return true;
                }
            	else
            	{
	                // Anything else, such as a relative link between help pages, is loaded in
	                // place.
	                view.loadUrl(url);
	                return true;
            	}		    
	    	}
			
		});
			
		String manualPage;

		Locale locale = SynoVia.getAppContext().getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		// Only German gets the German page; every other language falls back to the default page.
		if (lang.equalsIgnoreCase("de"))
		{
			manualPage = "manual_de/sms_info_de.html";
			
		}
		else
		{
			manualPage = "manual/sms_info.html";		
		}
		
		String strText = AppUtils.readAssetText(manualPage);
		
		// String.replace swaps every occurrence of the page's two placeholder strings, for the
		// configured number and for msg. Without msg, the SMS link is reduced to plain text.
		if (msg != null)
		{
			String smsNumber = SMSPrefs.getSmsNumber(SynoVia.getAppContext());
			strText = strText.replace("4711", smsNumber);				
			strText = strText.replace("xyz", msg);
		}
		else			
			strText = strText.replace("<a href=\"smsto:4711?body=xyz\">SMS App</a>", "SMS App");
		
		vi.loadData(strText, "text/html; charset=UTF-8", null);	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(vi);
		builder.setTitle(R.string.sms_install_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{   	
						dialog.dismiss();
					}   
				});

		AlertDialog dia = builder.create();
		dia.show();
	}
	
	/**
	 * Reads both fields as unsigned binary and scales them: the longitude as value×360/2^25 and
	 * the latitude as value×180/2^24. For example, a longitude field of 2^24 gives 180.0 and a
	 * latitude field of 2^23 gives 90.0, so results fall in [0, 360) and [0, 180). The input needs
	 * at least 61 characters. The result holds the latitude at index 0 and the longitude at index
	 * 1.
	 */
	public static double [] decodeBinaryPosition(String binary)
	{
		double[] pos = new double[2];

		// bits 12..36 hold the longitude, bits 37..60 the latitude
		String lonstring = binary.substring(12, 37);
		String latstring = binary.substring(37, 61);
		
		double lon = Double.valueOf( Long.parseLong(lonstring, 2) ) * 360.0 / Math.pow(2.0, 25.0);
		double lat = Double.valueOf( Long.parseLong(latstring, 2) ) * 180.0 / Math.pow(2.0, 24.0);
		
		pos[0] = lat;
		pos[1] = lon;
		
		return pos;
	}
	
}
