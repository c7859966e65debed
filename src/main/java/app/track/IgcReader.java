package app.track;

import android.text.format.DateFormat;

import app.files.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads an IGC stream into a new track row, batching points in a 512-slot buffer before bulk
 * inserts to the store.
 */
public class IgcReader {
	/**
	 * No time zone is set, so times parse in the device default zone. The pattern joins the ddMMyy
	 * flight date with the HHmmss of each B record.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");

	public Track header;
	public TrackPoint lastPoint;
	public BufferedReader reader;
	public TrackDatabase store;
	public String flightDate;
	public int phase;
	public boolean pendingSave;
	public TrackRecorder stats;
	public TrackPoint[] pointBuffer = new TrackPoint[512];
	public int bufferCount = 0;
	public int pointCount = 0;

	public IgcReader(TrackDatabase cache, InputStream source) {
		// initialize data fields
		store = cache;
		reader = new BufferedReader(new InputStreamReader(source));
		header = new Track();
		header.state = 1;
		pointCount = 0;

		// The track row is created before any point is read, so buffered points have an id to
		// attach to. The id is the last path segment of the returned URI.
		header.id = Long.parseLong(store.insertTrack(header).getLastPathSegment());
		// While this is set, the error and empty paths delete the row instead of keeping it.
		pendingSave = true;
		// Today's date is the fallback when the file has no HFDT line.
		flightDate = (String) DateFormat.format("ddMMyy", System.currentTimeMillis());
	}

	public static long[] readTrack(InputStream source, TrackDatabase store, String filePath) {
		// instantiate reader
		IgcReader r = new IgcReader(store, source);
		String fileName = new File(filePath).getName();
		// Drops the extension: "flight.igc" gives "flight". A name whose only dot is at index 0 is
		// kept whole.
		String name = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		r.header.name = name;

		// read track points from the file
		ArrayList<Integer> counts = new ArrayList<Integer>();
		r.phase = 1;
		try {
			long first = -1;
			TrackPoint point;
			while ((point = r.readPoint()) != null) {
				long time = point.timestamp;
				if (first == -1)
					first = time;
				// update segment statistics
				if (r.stats == null)
					r.stats = new TrackRecorder(time);

				r.stats.addLocation(point, point.timestamp);
				r.pointBuffer[r.bufferCount] = point;
				// The buffer is flushed when full, so at most 512 points wait in memory.
				if (++r.bufferCount >= r.pointBuffer.length) {
					r.flushBuffer();
				}
				r.pointCount++;

				// update segment metadata
				if (r.lastPoint == null) {
					// The first point is written at once so its stored id can become startTime.
					if (r.phase == 1) {
						r.flushBuffer();
						r.header.startTime = r.store.getLastTrackPointId(r.header.id);
					}
				}
				// update last point
				r.lastPoint = point;

				counts.add(null);
			}
		} catch (Exception e) {
			// malformed input: remove the track if it is still pending
			Logger2.logWarning("IgcReader", "Malformed IGC file - ignoring error");
			// Any parse or read error drops the whole track, but its id is still returned.
			if (!r.pendingSave) {
				return new long[]{r.header.id};
			}
			r.store.deleteTrack(r.header.id);
			r.pendingSave = false;
			return new long[]{r.header.id};
		}

		// finalize track segment
		if (r.lastPoint != null) {
			// Remaining points must be stored before the last point id is read for endTime.
			r.flushBuffer();
			// Stats are paused at the last point's time before they are read below.
			r.stats.pause(r.lastPoint.timestamp);

			r.flushBuffer();
			r.header.endTime = r.store.getLastTrackPointId(r.header.id);
			r.header.pointCount = r.pointCount;
			r.header.stats = r.stats.getStats();
			r.header.centerLat = ProgressMathLow.computeProgress(r.stats, r.stats.getStats().getMaxLatitude(), 2,
					r.stats.getStats().getMaxLatitude());
			r.header.centerLon = ProgressMathHigh.computeProgress(r.stats, r.stats.getStats().getMaxLongitude(), 2,
					r.stats.getStats().getMinLongitude());
			r.store.updateTrack(r.header);

			// reset state
			r.pendingSave = false;
			r.lastPoint = null;
			r.stats = null;
		} else if (!r.pendingSave) {
			return new long[]{r.header.id};
		} else {
			// remove empty track
			r.store.deleteTrack(r.header.id);
			r.pendingSave = false;
		}

		// return track ID
		return new long[]{
				r.header.id};
	}

	/**
	 * Does nothing when the buffer is empty. Only the count is reset; old slots are overwritten by
	 * later points.
	 */
	public final void flushBuffer() {
		if (bufferCount <= 0)
			return;
		store.bulkInsertTrackPoints(pointBuffer, bufferCount, header.id, 1L);
		bufferCount = 0;
	}

	/**
	 * Reads lines until the next IGC B record and returns it as a point. Header lines for the
	 * flight date, the pilot and the glider type update the reader state on the way.
	 *
	 * @return the next point, or null at the end of the input
	 */
	public TrackPoint readPoint() throws IOException {
		TrackPoint result = null;
		String line;
		while ((line = reader.readLine()) != null) {
			// flight date header
			if (line.startsWith("HFDT")) {
				// Keeps the ddMMyy after "HFDTE", or after the colon in the "HFDTEDATE:ddMMyy,NN" form.
				String value = line.indexOf(':') >= 0 ? line.substring(line.indexOf(':') + 1).trim() : line.substring(5);
				flightDate = value.length() > 6 ? value.substring(0, 6) : value;
				continue;
			}

			// check for pilot name
			if (line.startsWith("HOPLTPILOT:")) {
				// Needs exactly one colon, so a value that itself contains ':' is skipped.
				String[] parts = line.split(":");
				if (parts.length != 2)
					continue;

				header.description = parts[1].trim();
				continue;
			}

			// check for glider type
			if (line.startsWith("HOGTYGLIDERTYPE:")) {
				String[] parts = line.split(":");
				if (parts.length != 2)
					continue;

				header.description += " - " + parts[1].trim();
				continue;
			}

			// check for B-type entry
			if (line.startsWith("B")) {
				// fields read from the B record (0-based offsets): time 1-7,
				// latitude 7-15 (DDMMmmm + N/S), longitude 15-24 (DDDMMmmm + E/W),
				// pressure altitude 25-30, GPS altitude 30-35

				// build timestamp
				String date = flightDate + line.substring(1, 7);

				// setup latitude parser
				final int latDegree = Integer.parseInt(line.substring(7, 9));
				final int latMinute = Integer.parseInt(line.substring(9, 11));
				final int latMillis = Integer.parseInt(line.substring(11, 14));
				final char latMarker = line.charAt(14);

				// setup longitude parser
				final int lonDegree = Integer.parseInt(line.substring(15, 18));
				final int lonMinute = Integer.parseInt(line.substring(18, 20));
				final int lonMillis = Integer.parseInt(line.substring(20, 23));
				final char lonMarker = line.charAt(23);

				// parse the GPS altitude, which IgcWriter writes (its pressure altitude is 0)
				final int gAlt = Integer.parseInt(line.substring(30, 35));

				// calculate latitude
				double lat = (latMinute + latMillis / 1000.0) / 60.0 + (double) latDegree;
				// Minutes with thousandths become degrees: 47, 30, 500 gives 47 + 30.5/60 =
				// 47.508333. Any marker other than 'N' makes it negative.
				lat *= (latMarker == 'N') ? 1 : -1;

				// calculate longitude
				double lon = (lonMinute + lonMillis / 1000.0) / 60.0 + (double) lonDegree;
				// Same conversion. Any marker other than 'E' makes it negative.
				lon *= (lonMarker == 'E') ? 1 : -1;

				// parse date
				Date d = new Date();
				// If the stamp fails to parse, the point keeps the current wall-clock time.
				try {
					d = dateFormat.parse(date);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// build final waypoint
				result = new TrackPoint();
				result.altitude = gAlt;
				result.altitudeValid = true;
				result.timestamp = d.getTime();
				result.latitude = (lat);
				result.longitude = (lon);
				break;
			}
		}

		// Null only at end of input. Header lines never end the loop.
		return result;
	}
}
