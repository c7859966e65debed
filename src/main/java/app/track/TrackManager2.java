package app.track;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.files.Logger2;
import app.geo.GeoMath;
import app.overlay.TrackOverlay;
import app.settings.AppSettings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the areas: rows of the tracks table with type_id 2 (and above), loaded by AreaLoader. The
 * area type is the track's state.
 */
public class TrackManager2 {
	public static Context appContext;
	public static TrackDatabase database;
	public static ArrayList<Track> tracks;
	/** Position in tracks; -1 means no area is selected. */
	public static long currentTrackIndex = -1;
	public static long currentTrackId = -1;
	public static TrackSegmentRef currentTrackHolder;
	public static boolean loaded = false;
	public static boolean loading = false;
	/** False until the areas are drawn into storage; cleared whenever the areas change. */
	public static boolean loadComplete = false;
	public static Handler uiHandler;
	public static TrackOverlay storage;

	public TrackManager2(Context context, Handler handler) {
		appContext = context;
		uiHandler = handler;
		openDatabase();
	}

	/** Opens the database and loads the areas, unless they are loaded; again once storage can be written. */
	public void openDatabase() {
		database = new TrackDatabase(appContext);
		if (!database.database.ready || tracks != null)
			return;
		tracks = new ArrayList<Track>();
		new AreaLoader(this, "TrackManager2-Thread", new ProgressHandler(this)).start();
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static Track getCurrentTrack() {
		return currentTrackHolder == null ? null : currentTrackHolder.target;
	}

	public static String getTrackName(int index) {
		if (tracks != null && tracks.size() > 0 && index != -1)
			return tracks.get(index).name;
		return "None";
	}

	/**
	 * Loads the points of the area at index and makes it the current one.
	 */
	public static void selectTrack(long index) {
		if (tracks == null || index < 0 || index >= tracks.size())
			return;
		Track t = tracks.get((int) index);
		t.clear();
		database.loadTrackPoints(t, 0, false);
		currentTrackIndex = index;
		currentTrackId = t.id;
		currentTrackHolder = new TrackSegmentRef(t, 1);
		AppSettings.setLastAreaId(appContext, currentTrackId);
		AppSettings.setLastAreaSelection(appContext, currentTrackIndex);
		loadComplete = false;
	}

	/**
	 * Inserts a new empty area of the given type and selects it. Returns its id, or -1 when the
	 * insert fails.
	 */
	public static long createTrack(String name, int type) {
		Track track = new Track();
		track.name = name;
		track.state = type;
		Uri uri = database.insertTrack(track);
		if (uri == null)
			return -1;
		track.id = Long.parseLong(uri.getLastPathSegment());
		tracks.add(track);
		selectTrack(tracks.size() - 1);
		return track.id;
	}

	/**
	 * Adds the points to the current area and stores them with its new statistics.
	 */
	public static void appendPoints(List<TrackPoint> points) {
		Track track = getCurrentTrack();
		if (track == null)
			return;
		TrackRecorder recorder = null;
		for (TrackPoint p : points)
			track.addPoint(p);
		for (TrackPoint p : track.points) {
			if (recorder == null)
				recorder = new TrackRecorder(p.timestamp);
			recorder.addLocation(p, p.timestamp);
		}
		if (recorder != null)
			track.stats = recorder.getStats();
		track.area = GeoMath.computeArea(track.points) / 1.e6;
		database.updateTrack(track);
		database.saveTrackPoints(track);
		loadComplete = false;
	}

	public static void exportTrack(int index, int format, String targetFile) {
		if (tracks != null && index >= 0 && index < tracks.size())
			// the areas' choices are format_to without OVL, IGC and TCX: the fourth, GeoJSON, is format 6
			TrackManager.exportTrack(tracks.get(index), format == 3 ? 6 : format, 0, targetFile);
	}

	/** Imports the placemarks of a KML file as areas of the given type; returns their point count. */
	public static int importKmlFile(String fileName, int type) {
		try (InputStream in = new FileInputStream(fileName)) {
			return addImported(KmlParser.parseTrackIds(in, database), type);
		} catch (Exception e) {
			Logger2.logErrorWithException("SynoVia SE", "Exception kml area import", e);
			return 0;
		}
	}

	/** Imports the tracks and routes of a GPX file as areas of the given type; returns their point count. */
	public static int importTrackFile(String fileName, int type) {
		try (InputStream in = new FileInputStream(fileName)) {
			return addImported(GpxParser.parseTrackIds(in, database), type);
		} catch (Exception e) {
			Logger2.logErrorWithException("SynoVia SE", "Exception gpx area import", e);
			return 0;
		}
	}

	public static int addImported(long[] ids, int type) {
		int count = 0;
		for (long id : ids) {
			Track area = database.findTrack(id);
			// the points are stored under the track's type: read under the import's, rewritten under the area's
			database.loadTrackPoints(area, 0, false);
			area.state = type;
			area.area = GeoMath.computeArea(area.points) / 1.e6;
			database.updateTrack(area);
			database.saveTrackPoints(area);
			tracks.add(area);
			count += area.pointCount;
		}
		if (ids.length > 0)
			selectTrack(tracks.size() - 1);
		return count;
	}

	/**
	 * Draws the areas into the overlay once after each change: the selected one alone or all of
	 * them, as the overlay shows them.
	 */
	public static void refreshOverlay(TrackOverlay overlay) {
		storage = overlay;
		if (!loaded || loadComplete || tracks == null)
			return;
		overlay.tracks.clear();
		synchronized (tracks) {
			for (Track t : tracks) {
				if (t.points.size() == 0 && t.pointCount > 0)
					database.loadTrackPoints(t, 0, false);
				for (TrackPoint p : t.points)
					overlay.addFix(t.id, p);
			}
		}
		loadComplete = true;
	}
}
