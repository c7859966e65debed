/*
 * Matches photos in one directory to recorded track points on a background thread, using each
 * file's modification time. A file whose shifted time lies strictly inside the range is tied to
 * the first point, in list order, timestamped after it. The file path joins that point's tags, the
 * point's extension data is written through the shared TrackManager database, GPS EXIF tags are
 * optionally added, and the overlay is flagged for redraw. The number of matched files is then
 * sent to the result handler as the message's what value.
 */
package app.track;

import android.os.Handler;
import android.text.format.DateFormat;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import app.geo.RationalFormatter;
import app.map.NullSafeStrings;

public class PhotoGeotagger extends Thread {

	public final TrackManager owner;
	public final int maxAgeHours;
	public final File photoDir;
	public final long rangeStart;
	public final long rangeEnd;
	public final ArrayList points;
	public final long timeOffset;
	public final long duration;
	public final boolean writeExif;
	public final Handler resultHandler;

	public PhotoGeotagger(TrackManager owner, String threadName, int maxAgeHours, File photoDir,
			long rangeStart, long rangeEnd, ArrayList points, long timeOffset,
			long duration, boolean writeExif, Handler resultHandler) {
		super(threadName);

		this.owner = owner;
		this.maxAgeHours = maxAgeHours;
		this.photoDir = photoDir;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.points = points;
		this.timeOffset = timeOffset;
		this.duration = duration;
		this.writeExif = writeExif;
		this.resultHandler = resultHandler;
	}


	@Override
	public void run() {

		int fileCount = 0;
		// Shift applied to every file time, in milliseconds; e.g. maxAgeHours 2 gives 7,200,000
		// ms, so a file modified at 10:00 is compared as 12:00.
		long rangeDuration = 60 * 60 * 1000 * maxAgeHours;
		File[] filesObj = photoDir.listFiles();
		// listFiles returns null for a missing or unreadable directory; the empty array makes the
		// loop do nothing, so the handler receives 0.
		if (filesObj == null) {
			filesObj = new File[0];
		}

		for (File loopFile : filesObj) {
			String loop = loopFile.getAbsolutePath();
			/* timestamp from file meta-data
			 */
			long ts = loopFile.lastModified();

			/* optionally add offset files written in the camera tz */
			ts += rangeDuration;

			/* is within time range?
			 */
			if ((ts > rangeStart) && (ts < rangeEnd)) {

				loopFile.getName();
				NullSafeStrings.toStringIfPresent(DateFormat.format("yyyy.MM.dd HH:mm:ss", new Date(ts)));
				NullSafeStrings.toStringIfPresent(DateFormat.format("yyyy.MM.dd HH:mm:ss", new Date(rangeEnd)));

				/* first position entry up in time
				 */
				TrackPoint currentFix = null;

				/* search through fixes
				 */
				Iterator iterator = points.iterator();
				// Stops at the first point later than the shifted file time; if no point is later,
				// the file is skipped and not counted.
				while (iterator.hasNext()) {
					TrackPoint candidate = (TrackPoint) iterator.next();
					if (candidate.timestamp > ts) {
						currentFix = candidate;
						break;
					}
				}

				if (currentFix != null) {

					/* update tags in memory
					 */
					if (currentFix.tags == null) {
						currentFix.tags = new HashSet<String>();
					}
					currentFix.tags.add(loop);
					TrackManager.database.insertTrackPointExtensions(currentFix, PhotoGeotagger.this.timeOffset,
							duration,
							currentFix.sequence);

					boolean modified = false;

					/* update photo meta data in .jpg file headers
					 */
					if (writeExif) {
                        modified = exifTag(loop, currentFix.latitude, currentFix.longitude,
                                currentFix.altitude, currentFix.timestamp);
                    }
					if (modified) {
                        // Saving EXIF changes the file's modification time, so the original value
                        // (shifted time minus the same offset) is put back.
                        loopFile.setLastModified(ts - rangeDuration);
                    }

					TrackManager.overlayDirty = true;

					++fileCount;
				}
			}

		}

		// The match count travels in msg.what, the field ImportHandler reads as its count.
		resultHandler.sendEmptyMessage(fileCount);
	}

	private static String formatUtc(String pattern, long timeMsec) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date(timeMsec));
	}

	/**
	 * Adds GPS position, UTC date and time, and altitude only where the photo lacks them, and
	 * saves only if something was set. Returns true only after a save; a null name or any
	 * IOException, including one from saving, gives false.
	 */
	private static boolean exifTag(String filename, double latitude,
                               double longitude,
                               double altitude,
                               long timeMsec) {
		if (filename == null) {
            return false;
        }

		try {
			ExifInterface exif = new ExifInterface(filename);

			/* store position data only where none is present yet */
			boolean modified = false;
			float[] latlon = { 0f, 0f };
			// getLatLong returns false when no position is stored, so existing coordinates are
			// kept; the hemisphere goes into the REF tags and the absolute value into
			// degree-minute-second rationals.
			if (!exif.getLatLong(latlon)) {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
						latitude >= 0 ? "N" : "S");
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
						RationalFormatter.toRationalDms(Math.abs(latitude)));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
						longitude >= 0 ? "E" : "W");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
						RationalFormatter.toRationalDms(Math.abs(longitude)));
				exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
						formatUtc("yyyy:MM:dd", timeMsec));
				exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
						formatUtc("HH:mm:ss", timeMsec));
				modified = true;
			}

			double exifalt = exif.getAltitude(-1);
			// -1 is the default returned when no altitude is stored. The value is cut toward zero
			// to whole metres, e.g. -12.7 becomes 12/1 with ref 1.
			if (exifalt == -1) {
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
						String.format(Locale.US, "%d/1", Math.abs((int)altitude)));
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude < 0 ? "1" : "0");
				modified = true;
			}

			if (modified) {
				exif.saveAttributes();
			}
			return modified;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
