/*
 * Loads saved tracks on a low-priority thread and restores the previously selected one as the
 * active track. It reads all type 0 tracks into TrackManager.tracks, takes the saved selection
 * from preferences, loads that track's points and rewrites its stored statistics when they
 * disagree with the loaded points. The track then becomes the active segment reference and its id
 * is saved. Whether loading succeeds or throws, the handler then gets empty message 0.
 */
package app.track;

import android.database.Cursor;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;

import app.files.Logger2;
import app.settings.AppSettings;

import java.util.ArrayList;

public class TrackLoader
    extends Thread
{
    public final Handler handler;

    public void run()
    {
        int trackCount;
        // 19 is the lowest Android thread priority, keeping this load behind UI work.
        Process.setThreadPriority(19);
        int pointCount;
        try
        {
            Cursor cursor = TrackManager.database.queryTracks("type_id=0");
            ArrayList<Track> list;
            // A null or empty cursor still leaves tracks as an empty list, never null.
            if(cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<Track>(cursor.getCount());
                do
                {
                    list.add(TrackManager.database.trackFromCursor(cursor));
                } while(cursor.moveToNext());
                cursor.close();
            } else {
                if(cursor != null)
                {
                    cursor.close();
                }
                list = new ArrayList<Track>();
            }
            TrackManager.tracks = list;
            TrackManager.activeTrackId = AppSettings.getLastTrackId(SynoVia.getAppContext());
            TrackManager.selectedIndex = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong("lasttrackselection", 0L);
            if(TrackManager.tracks != null) {
                trackCount = TrackManager.tracks.size();
            } else {
                trackCount = 0;
            }
            // A saved index of -1 skips restoring any track; an index past the end, e.g. 5 with 3
            // tracks, falls back to 0.
            if(TrackManager.selectedIndex != -1L && trackCount > 0)
            {
                if(TrackManager.selectedIndex >= (long)trackCount)
                {
                    TrackManager.selectedIndex = 0L;
                }
                Track track = TrackManager.tracks.get((int)TrackManager.selectedIndex);
                TrackManager.activeTrackId = track.id;
                // Captured before the points load, so it can be compared with what loadTrackPoints
                // produced.
                pointCount = track.pointCount;
                TrackManager.database.loadTrackPoints(track, 0, false);
                if(pointCount > 0 && track.stats.lastTime == -1L)
                {
                    track.stats.lastTime = track.points.get(track.points.size() - 1).timestamp;
                }
                if(pointCount > 0 || track.points.size() > 0)
                {
                    // Stats are rewritten only when the stored count, distance, max speed or last
                    // time differ from the values derived from the loaded points.
                    if(pointCount != track.points.size() || TrackManager.tracks.get((int)TrackManager.selectedIndex).stats.distance != track.totalDistance || track.stats.lastTime == -1L || track.stats.maxSpeed != track.maxSpeed)
                    {
                        track.stats.distance = track.totalDistance;
                        track.stats.maxSpeed = track.maxSpeed;
                        // Duration is recomputed from the last loaded point only in this case, and
                        // moving time is capped so it never exceeds the new duration.
                        if(track.stats.lastTime == -1L && track.points.size() > pointCount)
                        {
                            track.lastTime = track.points.get(track.points.size() - 1).timestamp;
                            track.stats.lastTime = track.lastTime;
                            track.duration = track.stats.lastTime - track.stats.startTime;
                            track.stats.duration = track.duration;
                            if(track.stats.movingDuration > track.duration)
                            {
                                track.stats.movingDuration = track.duration;
                            }
                        }
                        TrackManager.database.updateTrack(track);
                    }
                }
                TrackManager.tracks.set((int)TrackManager.selectedIndex, track);
                TrackManager.activeTrack = new TrackSegmentRef(track, 1);
                RouteManager.simplifyTrack(track, SynoVia.lastAnchorDistance);
                TrackManager.updateTrackName(track);
                // The id is read back from the segment reference and saved, so the next load
                // reopens the same track.
                TrackManager.activeTrackId = TrackManager.activeTrack.getId();
                AppSettings.setLastTrackId(SynoVia.getAppContext(), TrackManager.activeTrackId);
                TrackManager.activeTrack.target.maxSpeed = track.stats.maxSpeed;
                TrackManager.activeTrack.target.averageSpeed = track.getAverageSpeed();
            }
        } catch(Exception exception1) {
            // Any exception is only logged, and the handler is still signalled below.
            Logger2.logError("SynoVia", (new StringBuilder()).append("Track manager loadTracksFromDatabase ").append(exception1.getLocalizedMessage()).toString());
        }
        handler.sendEmptyMessage(0);
    }

    public TrackLoader(TrackManager trackmanager, String name, Handler handler)
    {
        super(name);
        this.handler = handler;
    }
}
