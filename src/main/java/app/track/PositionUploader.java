/*
 * Builds an HTTP GET URL that reports one location to a server, taking host, port, path, parameter
 * names and credentials from HTTPPrefs, then hands it to an SmsLogTask on a new thread. The
 * password is sent plain, as an MD5 or SHA-1 hex digest, or through mirrorAlphanumeric. Position
 * data is either a GPRMC sentence or separate latitude, longitude, altitude, speed, bearing, time
 * and text parameters. fetchResponseCode performs a GET, following one redirect, and returns the
 * status; the two shift helpers rotate printable ASCII by 13 in opposite directions.
 */
package app.track;

import android.content.Context;
import android.location.Location;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.HTTPPrefs;

import app.files.Logger2;
import app.geo.DeviceId;
import app.gps.SentenceParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

public class PositionUploader {

	public static TrackDatabase tracker = null;
	
	/**
	 * recipient grows in order: scheme and host, optional port, path, id parameter, password
	 * parameter name; components then adds the encoded password and the position fields. silent is
	 * passed on to the upload task.
	 */
	public static void sendPosition (Context act, Location loc, String infoText, String id, boolean silent) {

			// URL PART 1
			String recipient = "https://"+HTTPPrefs.getHttpPrefs(act).getString("httpurl", "www.whererya.com");

			// URL PART 1b
			if( HTTPPrefs.getHttpPort(act)!=80)
				recipient = recipient +":"+HTTPPrefs.getHttpPort(act);
			recipient = recipient + HTTPPrefs.getHttpPrefs(act).getString("httpfile", "/addposition.aspx");

			// URL PART 2
			if (recipient.contains("?")) {
				// A path that already has a query string gets the id parameter joined with &
				// instead of a second ?.
				recipient = recipient + "&"; 
			} else {
				recipient = recipient + "?"; 
			}
			recipient = recipient + HTTPPrefs.getHttpPrefs(act).getString("httpkeyid", "id");

			// URL PART 3 + "="
			if( HTTPPrefs.getHttpPrefs(act).getBoolean("httpkeyidvalue_toggle", true) && id==null) {
				// With the toggle on, its default, a null id falls back to the device id and a
				// given id is used as is; with it off, the fixed id from preferences is sent and
				// the id argument is ignored.
				recipient = recipient + "="+encodeQueryValue(DeviceId.getDeviceId(act));
			}else if( HTTPPrefs.getHttpPrefs(act).getBoolean("httpkeyidvalue_toggle", true)) {
				recipient = recipient + "="+encodeQueryValue(id);
			} else {
				recipient = recipient + "="+encodeQueryValue(HTTPPrefs.getHttpPrefs(act).getString("httpkeyidvalue", "me"));
			}

			// URL PART 4 + "="
			recipient = recipient + "&" + HTTPPrefs.getHttpPrefs(act).getString("httpkeypwd", "pass") + "=";

			// URL PART 5 (process)
			String pass = HTTPPrefs.getHttpPrefs(act).getString("httpkeypwdvalue", "ABCDEFG");
			String crypt = HTTPPrefs.getHttpPrefs(act).getString("httpkeypwdencryption", "none");
			// Names are matched ignoring case; an unknown name leaves crypt_nr at 0 and the
			// password plain. If MD5, SHA-1 or UTF-8 is unavailable, the exception is swallowed
			// and the plain password is sent.
			int crypt_nr = 0;
			if( crypt.equalsIgnoreCase("md5") )
				crypt_nr = 1;
			if( crypt.equalsIgnoreCase("sha1") )
				crypt_nr = 2;
			if( crypt.equalsIgnoreCase("gpsgate") )
				crypt_nr = 3;

			switch( crypt_nr ) {
			case 0: { // none
			}; break; 
			case 1: { // md5
				try {
					MessageDigest messageDigest = MessageDigest.getInstance("MD5");
					messageDigest.reset();
					try {
						messageDigest.update(pass.getBytes("UTF-8"));

						BigInteger bi = new BigInteger(1, messageDigest.digest() );

						// %032x restores leading zeros that BigInteger drops, so the result is
						// always 32 lowercase hex digits.
						pass = String.format("%032x", bi);
					} catch (UnsupportedEncodingException e) {

					}

				} catch (NoSuchAlgorithmException e) {
				} break; 
			}
			case 2: { // sha1
				try {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
					try {
						byte[] passB = messageDigest.digest(pass.getBytes("UTF-8"));
						messageDigest.reset();

						StringBuilder string = new StringBuilder();
						for (byte b : passB) {
						    // Each digest byte becomes two uppercase hex digits, giving 40
						    // characters; a negative byte such as -1 prints as FF because the
						    // formatter treats bytes as unsigned.
						    String h = String.format("%02X", b);
						    string.append(h);
						}
						pass = string.toString();
					} catch (UnsupportedEncodingException e) {

					}

				} catch (NoSuchAlgorithmException e) {
				} break; 
			}
			case 3: { // gpsgate uses custom mirror chars
				pass = mirrorAlphanumeric(pass);
			}; break; 
			}


			String components = recipient + encodeQueryValue(pass) + "";

			// URL PART 6
			if (HTTPPrefs.getHttpPrefs(act).getBoolean("httpusegprmc", false)) {
				// In GPRMC mode only the sentence, a fixed code parameter and an optional altitude
				// are sent; speed, bearing, time and text are left out.
				String gprmc = SentenceParser.formatSentence(loc, 0);

				// URL PART 6 EXTENDED
				components += "&code=0xF020&gprmc="+gprmc;

				String alt_of_fix = HTTPPrefs.getHttpPrefs(act).getString("httpkeyalt", "alt");
	            if(loc.hasAltitude() && alt_of_fix.length()>0) {
					// URL PART 6 EXTENDED
	            	components += "&"+alt_of_fix+"="+(int)loc.getAltitude();
	            }

			} else {
				// URL PART 6 EXTENDED
				components += "&" + HTTPPrefs.getHttpPrefs(act).getString("httpkeylat", "lat") + "=" + (float)loc.getLatitude();
				// Coordinates are narrowed to float before printing, and altitude, speed and
				// bearing are truncated to int, e.g. speed 4.9 sends 4.
				components += "&" + HTTPPrefs.getHttpPrefs(act).getString("httpkeylon", "lon") + "=" + (float)loc.getLongitude();

				String alt_of_fix = HTTPPrefs.getHttpPrefs(act).getString("httpkeyalt", "alt");
	            if(loc.hasAltitude() && alt_of_fix.length()>0) {
					// URL PART 6 EXTENDED
	            	components += "&"+alt_of_fix+"="+(int)loc.getAltitude();
	            }

				String speed_of_fix = HTTPPrefs.getHttpPrefs(act).getString("httpkeyspeed", "speed");
	            if(loc.hasSpeed() && speed_of_fix.length()>0) {
					// URL PART 6 EXTENDED
	            	components += "&"+speed_of_fix+"="+(int)loc.getSpeed();
	            }

				String dir_of_fix = HTTPPrefs.getHttpPrefs(act).getString("httpkeydir", "dir");
	            if(loc.hasBearing() && dir_of_fix.length()>0) {
					// URL PART 6 EXTENDED
	            	components += "&"+dir_of_fix+"="+(int)loc.getBearing();
	            }



				// URL PART 6 EXTENDED
				components += "&"+HTTPPrefs.getHttpPrefs(act).getString("httpkeytime", "time")+"=";
				SimpleDateFormat jdf = null;

				try {
					// A pattern that SimpleDateFormat rejects falls back to the default pattern;
					// both format the fix time in UTC.
					jdf = new SimpleDateFormat( HTTPPrefs.getHttpPrefs(act).getString("httpkeytimeformat","yyyy-MM-dd'T'HH:mm:ss"));
					jdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				} catch (Exception e) {
					jdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					jdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				try {
					components += URLEncoder.encode( jdf.format( new Date(loc.getTime()) ), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}


				// URL PART 6 EXTENDED
				String text_of_fix = HTTPPrefs.getHttpPrefs(act).getString("httpkeytext", "");
	            // Text is added only when both the parameter name and infoText are non-empty; the
	            // default name is empty, so it is off unless configured.
	            if(text_of_fix.length()>0 && infoText.length()>0) {
					components += "&"+text_of_fix+"=";
					try {
						components += URLEncoder.encode( infoText , "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	            }
			}
		 

			// execute the thing 
            try {
              // The request runs on a separate thread, so this method returns before it is made;
              // only a RuntimeException while starting the thread is caught here.
              Thread t = new Thread(new SmsLogTask(components, act, silent));
              t.start();
            } catch (RuntimeException ex) {
    			Logger2.logError("SynoVia SE", "http get:" + ex);	          
            }
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding; if UTF-8 were
	 * unsupported, the raw text is returned.
	 */
	private static String encodeQueryValue(String value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Reverses the string and mirrors each character within its class: digits 0 to 9 become 9 to
	 * 0, a to z become Z to A, A to Z become z to a, and other characters are dropped. E.g. "aB1"
	 * is read as 1, B, a and gives "8yZ"; null in gives null out.
	 */
	public static String mirrorAlphanumeric(String sequence) { // US-ASCII

		/* write mirror to new string */
		StringBuilder mirror = null;
		if (sequence != null) {
		mirror = new StringBuilder();
		int length = sequence.length();

		/* copy chars in reverse order */
		for (int i = length - 1; i >= 0; i--) {

			int translated = 0;

			/* get char to mirror */
			char c = sequence.charAt(i);

			/* get mirror index in character table; letters also swap case */
			if (c >= '0' && c <= '9') { // '0' .. '9'
                translated = (int) '0' + (('9' - c));
			} else if (c >= 'a' && c <= 'z') { // 'a' .. 'z'
                translated = (int) 'A' + (('z' - c));
			} else if (c >= 'A' && c <= 'Z') { // 'A' .. 'Z'
                translated = (int) 'a' + (('Z' - c));
			} else { // no mirror found
				continue;
			}

			/* add char to array */
			mirror.append((char) translated);
		}
		}

		/*
		 * convert array to string
		 */
		String mirrored = null;
		if (mirror != null) {
		mirrored = mirror.toString();
		}
		return mirrored;
	}

	/**
	 * Rotates each printable ASCII character (32 to 126, 95 values) forward by 13, wrapping past
	 * ~, and copies others unchanged; e.g. A becomes N, and ~ (126) becomes 139 - 95 = 44, a
	 * comma.
	 */
	public static String shiftCharsForward(CharSequence in) { // Build new String
		StringBuilder outp = new StringBuilder();

		for (int i = 0, n=in.length() ; i < n; i++) {
		   char c = in.charAt(i); // get next char
		   if (c >= 32 && c <= 126) { // printable ASCII
		      c += 13;
		      if (c > '~') {
		         c -= 95;
		      }
		   }
		   outp.append(c);
		}

		return outp.toString();
	}

	public static String shiftCharsBack(CharSequence in) { // Build new String
		StringBuilder outp = new StringBuilder();

		for (int i = 0, n=in.length() ; i < n; i++) {
		   char c = in.charAt(i); // get next char
		   if (c >= 32 && c <= 126) { // printable ASCII
		      c -= 13;
		      // Inverse wrap: a comma (44) drops to 31, below space, and adding 95 gives ~ (126),
		      // so shiftCharsBack undoes shiftCharsForward.
		      if (c < ' ') {
		         c += 95;
		      }
		   }
		   outp.append(c);
		}

		return outp.toString();
	}


	/**
	 * Sends a GET with a fixed User-Agent and returns the HTTP status, or -1 when the URL is
	 * malformed, the connection cannot be opened, or an exception comes before a status is read.
	 * Unless silent, failures and non-200 codes are shown as toasts.
	 */
	public static int fetchResponseCode(String location, boolean silent) {
		int retValue = -1;

		// the URLConnection to come
		HttpURLConnection urlConnection = null;
		// connect to the server, set some properties, response code
		try {
			URL url = new URL(location);
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch (IOException ex) {
				ex.printStackTrace();
				return retValue;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return retValue;
		}

		// The SSLException handlers must come before IOException because SSLException is its
		// subclass; the finally block disconnects even after the early returns.
		try {
			// identify yourself
			urlConnection.setRequestProperty("User-Agent", "SynoVia");

			// Set the http method type to get
			urlConnection.setRequestMethod("GET");
			try {
				// and do it
				urlConnection.connect();
			} catch (SSLException txx) {
				Logger2.logError( "SynoVia SE", "HTTP0 get: doLongAndComplicatedTask error " + location+" "+txx.getMessage()+txx.toString());
				if(!silent) {
					Logger2.showToast(SynoVia.getAppContext(), txx.getLocalizedMessage());
				}
				return retValue;
			}

			// receive: result, codes ...
			retValue = urlConnection.getResponseCode();
			urlConnection.getResponseMessage();

			// if moved/redirected/alias/whatever cont link with other loc
			if (retValue == 301 || retValue == 302) {
				// Only one 301 or 302 redirect is followed, to the Location header; if that hop
				// fails, the redirect status itself is returned.
				try {
					String redirectLocation = urlConnection.getHeaderField("Location");
					urlConnection = (HttpURLConnection) new URL(redirectLocation).openConnection();
					// identify yourself
					urlConnection.setRequestProperty("User-Agent", "SynoVia");

					// and do it
					urlConnection.connect();

					retValue = urlConnection.getResponseCode();
				} catch (Exception e) {
					// do nothing
				}
			}

			// rest status code + message
			if (retValue != 200) {
				if(!silent) {
					Logger2.showToast( SynoVia.getAppContext(), retValue+": "+urlConnection.getResponseMessage());
				}
			}

		}  catch (SSLException tx) {
			Logger2.logError( "SynoVia SE", "HTTP1 get: doLongAndComplicatedTask error " + location+" "+tx.getMessage()+" e: "+tx.toString());
			if(!silent) {
				Logger2.showToast(SynoVia.getAppContext(), tx.getLocalizedMessage());
			}
			return retValue;
		}  catch(IOException ex) {
			Logger2.logError("SynoVia SE", "HTTP2 get: doLongAndComplicatedTask error "+location+" "+ex.getMessage()+" e: "+ex.toString());
			if(!silent) {
				Logger2.showToast( SynoVia.getAppContext(), ex.getLocalizedMessage());
			}
			return retValue;
		}  catch (Exception tx) {
			Logger2.logError( "SynoVia SE", "HTTP3 get: doLongAndComplicatedTask error "+location+" "+tx.getMessage()+" e: "+tx.toString());
			if(!silent) {
				Logger2.showToast(SynoVia.getAppContext(), tx.getLocalizedMessage());
			}
			return retValue;
		}  finally {
			urlConnection.disconnect();
		}

		return retValue;
	}

}
