/*
 * Writes a track as IGC text through the TrackStore callbacks. exportTrack must come first because
 * it creates the PrintWriter that every other method prints to. insertPoint then writes the H
 * header records, start writes an LXFT line and a G line, and addPoint writes one B record per
 * point. stop writes a closing line and close closes the writer. An MD5 digest is seeded with
 * "AF1B2x" and fed the date and pilot headers, each B record and the stop line; calling digest()
 * in start also resets it.
 */
package app.track;

import android.content.Context;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.IGCPrefs;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class IgcWriter implements TrackStore {

	/**
	 * Both formats are static and shared by every writer. The quoted 'B' puts the record letter in
	 * front of HHmmss.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("'B'HHmmss");
	public PrintWriter out;
	public int recordCount;
	public int updates = 0;
	public MessageDigest digest = null;
	public String checksumSeed = "AF1";
	public String gliderType;
	public String gliderId;
	public String pilot;
	public String competitionId;
	public String competitionClass;

	static {
		// UTC keeps the written dates and times independent of the device time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public IgcWriter() {
		final Context context = SynoVia.getAppContext();
		int defaultMode = IGCPrefs.defaultMode;
		pilot = PreferenceManager.getDefaultSharedPreferences(context).getString("igcname", "me");
		gliderType = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("igcglidertype", "aGlider");
		gliderId = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("igcgliderid", "gId");
		competitionId = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("igccompetitionid", "none");
		competitionClass = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("igccompetitionclass", "none");
		// The seed becomes "AF1B2x" and is the first data fed to the digest.
		this.checksumSeed = this.checksumSeed + "B2x";
		try {
			this.digest = MessageDigest.getInstance("MD5");
			this.digest.reset();
			this.updateDigest(this.checksumSeed);
		} catch (NoSuchAlgorithmException nsae) {
			// With no MD5, updateDigest does nothing and start writes "hasherror" in place of the
			// checksum.
			this.digest = null;
		}
	}

	@Override
	public void setListener(Waypoint l) {

	}

	@Override
	public void exportTrack(Track header, OutputStream output) {
		out = new PrintWriter(output);
		recordCount = 0;
	}

	@Override
	public void insertPoint(TrackPoint point) {
		/* flight date */
		String s;
		// Only this date line and the pilot line below go into the digest; the glider, competition
		// and datum lines are printed without it.
		s = "HFDTE" + dateFormat.format(new Date(point.timestamp)) + "\r\n";
		this.updateDigest(s);
		out.print(s);
		s = "HOPLTPILOT" + ": " + pilot + "\r\n";
		this.updateDigest(s);
		out.print(s);
		s = "HOGTYGLIDERTYPE" + ": " + gliderType + "\r\n";
		out.print(s);
		s = "HOGIDGLIDERID" + ": " + gliderId + "\r\n";
		out.print(s);
		s = "HOCIDCOMPETITIONID" + ": " + competitionId + "\r\n";
		out.print(s);
		s = "HOCCLCOMPETITION CLASS" + ": " + competitionClass + "\r\n";
		out.print(s);
		out.print("HODTM100GPSDATUM" + ": " + "WGS-84\r\n");
	}

	@Override
	public void start() {
		// Printed but not digested.
		out.print("LXFT SynoVia 1.12.9\r\n");
		String checksum;
		if (this.digest == null) {
			checksum = "hasherror";
		} else {
		/* encode the digest as a hexadecimal string */
			byte[] getdigest = this.digest.digest();
			StringBuffer outbuf = new StringBuffer();
			// Bytes 0x00 to 0x0F get a leading zero so that each byte gives two hex digits. The
			// mask turns negative bytes into 0 to 255, so 0x0A gives "0a" and -1 gives "ff".
			for (int i = 0; i < getdigest.length; i++)
				if (getdigest[i] <= 0x0F && getdigest[i] >= 0x00)
					outbuf.append("0").append(Integer.toHexString(getdigest[i] & 0xFF));
				else
					outbuf.append(Integer.toHexString(getdigest[i] & 0xFF));

			checksum = outbuf.toString().toUpperCase();
		}

		// The G record carries whatever was digested before this call.
		String s = "G" + checksum + "\r\n";
		out.print(s);
	}

	@Override
	public void addPoint(TrackPoint point) {
		TrackPoint copy = point;
		if (recordCount > Integer.MAX_VALUE)
			return;

		recordCount++;
		int d, m;
		double f;
		String s;
		String sign;
		s = timeFormat.format(new Date(copy.timestamp));
		// latitude
		d = (int) Math.abs(copy.latitude);
		// f is the whole-degree part, and m is the leftover minutes times 1000. For -33.5 this
		// gives d=33 and m=30000, which prints as "3330000S".
		f = (int) copy.latitude;
		m = (int) Math.abs((f - copy.latitude) * 60000.0);
		sign = point.latitude < 0.0 ? "S" : "N";
		s += String.format("%02d%05d%s", d, m, sign);
		// longitude
		d = (int) Math.abs(copy.longitude);
		f = (int) copy.longitude;
		m = (int) Math.abs((f - copy.longitude) * 60000.0);
		sign = point.longitude < 0.0 ? "W" : "E";
		// Longitude uses three degree digits, so 8.25 prints as "00815000E".
		s += String.format("%03d%05d%s", d, m, sign);
		// altitude
		s += String.format("A%010d", (int) copy.altitude);
		s += "\r\n";
		// The line is digested before it is printed.
		this.updateDigest(s);

		out.print(s);

	}

	@Override
	public void stop() {
		this.updateDigest("AXFT SynoVia 1.12.9\r\n");
		out.print("AXFT SynoVia 1.12.9\r\n");
	}

	@Override
	public void close() {
		// Closing the PrintWriter also closes the stream passed to exportTrack.
		out.close();
	}

	@Override
	public void updatePoint(TrackPoint point) {

	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {
		updates++;
	}

	/**
	 * Updates the running digest with another line's data.
	 *
	 * @param line Line to add.
	 */
	public final void updateDigest(final String line) {
		if (this.digest != null) {
			// getBytes uses the platform default charset.
			this.digest.update(line.getBytes());
		}
	}

}
