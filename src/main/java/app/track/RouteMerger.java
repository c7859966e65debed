/*
 * Merges every route listed in RouteManager.importedIds into the first one, off the UI thread.
 * doInBackground seeds a TrackRecorder from the first route's stored stats and appends the points
 * of each later route to that track, feeding the recorder and deleting each merged route. It then
 * saves the track with new stats and centre and puts it back at the first route's position in
 * RouteManager.routes. importedIds must be non-empty and the first route must hold at least one
 * point, because its first id and last point are read without checks.
 */
package app.track;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

public class RouteMerger extends AsyncTask<Void, TrackPoint, Void>
{
    public final Context context;
    public final Handler handler;
    private boolean failed;

    public RouteMerger(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onPreExecute()
    {
        long roundStart = System.currentTimeMillis();
    }

    @Override
    public Void doInBackground(Void... params)
    {
        // The worker thread gets a name and the lowest priority, so the merge yields to foreground
        // work.
        Thread.currentThread().setName("Route AsyncMerger");
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        RouteManager.pendingRouteId = RouteManager.importedIds[0];
        TrackRecorder recorder = null;
        int pointCount = 0;

        double lastLat = 0.0;
        double lastLng = 0.0;

        try {
            for (int i = 0; i < RouteManager.importedIds.length; ++i) {
                long id = RouteManager.importedIds[i];
                Track current;
                
                current = RouteManager.routeDatabase.findTrack(id);
                RouteManager.routeDatabase.loadTrackPoints(current, current.pointCount, false);
                
                int count = 0;
                if (i == 0)
                {
                    // the first imported route receives the points of all others
                    RouteManager.currentRoute = new TrackSegmentRef(current, 0);
                    for (int j = 0; j < RouteManager.routes.size(); ++j)
                        if (RouteManager.routes.get(j).id == id)
                        {
                            RouteManager.currentRouteIndex = j;
                            break;
                        }
                    // The two-argument constructor leaves the recorder paused, so this resume is
                    // what lets addLocation accept the appended points.
                    recorder = new TrackRecorder(RouteManager.currentRoute.target.pointCount, current.stats);
                    recorder.resume(current.lastTime);
                    // Seeding lastLat and lastLng with the first route's end point drops the next
                    // route's first point when it lies at exactly that spot.
                    TrackPoint previous = current.points.get(current.pointCount-1);
                    long sequence = previous.sequence;
                    lastLat = previous.latitude;
                    lastLng = previous.longitude;
                    count = current.pointCount;
                }
                else
                {
                    
                    for (TrackPoint loc : current.points)
                    {
                        // Only consecutive duplicates are skipped: a point equal to the last kept
                        // one, whether that came from this route or from the end of the previous
                        // one.
                        if (lastLat == loc.latitude && lastLng == loc.longitude)
                            continue;
                        lastLng = loc.longitude;

                        if (recorder != null)
                            recorder.addLocation(loc, System.currentTimeMillis());

                        RouteManager.currentRoute.target.addPoint(loc);
                        ++count;
                        lastLat = loc.latitude;
                    }

                    // Each merged route is deleted as soon as its points are copied. If a later
                    // route fails, the points copied up to then are still saved with the merged
                    // track.
                    RouteManager.deleteRoute(id);
                }

                pointCount += count;
            }
            
        }
        catch (Exception ex)
        {
            // If nothing has been counted yet, the merge ends unsaved; otherwise the points merged
            // so far are saved below, and failed only suppresses the toast.
            ex.printStackTrace();
            failed = true;
            if (pointCount == 0)
                return null;
        }
        
        Track track = RouteManager.currentRoute.target;
        track.pointCount = pointCount;
        track.stats = recorder.getStats();
        int value = recorder.getStats().getMaxLatitude();
        track.centerLat = ProgressMathLow
                .computeProgress(recorder,
                        recorder.getStats().getMaxLatitude(),
                        2, value);
        track.centerLon = ProgressMathHigh.computeProgress(
                recorder,
                recorder.getStats()
                .getMaxLongitude(), 2,
                recorder.getStats()
                .getMinLongitude());
        track.crossesDateline = recorder.getStats().crossesDateline;
        TrackSegmentRef active = TrackManager.activeTrack;
        RouteManager.routeDatabase.updateTrack(track);
        RouteManager.routeDatabase.saveTrackPoints(track);
        // The int cast selects List.remove(int), so the entry is removed by position; adding the
        // merged track at the same index replaces the route's old entry.
        RouteManager.routes.remove((int) RouteManager.currentRouteIndex);
        RouteManager.routes.add((int) RouteManager.currentRouteIndex, track);
        RouteManager.openRoute(RouteManager.currentRouteIndex);
        
        RouteManager.needsRedraw = true;
        return null;

    }

    @Override
    public void onPostExecute(Void v)
    {
        // count includes the target route, so merging three routes reports 3.
        int count = RouteManager.importedIds.length;
        
        String title = context.getString(R.string.seg_imported);
        
        if (!failed)
            Toast.makeText(SynoVia.getAppContext(), count + " " + title, Toast.LENGTH_LONG).show();

        // A supplied handler receives the count as the message's what value; without a handler,
        // more than two imported ids switch the map view mode.
        if (handler != null)
            handler.sendEmptyMessage(count);
        else if (count > 2) {
            MapFragmentBase mapFragment = SynoVia.mapFragment;
            MapFragmentBase.setViewMode(7);
        }
    }
}
