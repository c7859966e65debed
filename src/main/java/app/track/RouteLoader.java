/*
 * Background thread that loads all tracks of type 1 from RouteManager's database into
 * RouteManager.routes, then picks a current route and loads its points. The first route is chosen
 * when no index is set; otherwise the stored index is used if it is in range. It ends by sending
 * empty message 0 to handler, even after a failure.
 */
package app.track;

import android.database.Cursor;
import android.os.Handler;
import android.os.Process;

import app.files.Logger2;
import de.dortetia.synovia.SynoVia;

import java.util.ArrayList;

public class RouteLoader extends Thread {   
    public final Handler handler;

    public RouteLoader(String name, Handler handler) {
        super(name);
        this.handler = handler;
    }
    @Override
    public void run() {
        // Only cleared here, at the start of the load.
        RouteManager.routeReady = false;
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        try {
            TrackDatabase db = RouteManager.routeDatabase;
            Cursor c = db.queryTracks("type_id=1");
            ArrayList<Track> list;
            // A null or empty cursor still replaces routes, with an empty list.
            if(c != null && c.moveToFirst()){
                list = new ArrayList <Track>(c.getCount());
                do {
                    list.add(db.trackFromCursor(c));
                } while (c.moveToNext());
                c.close();
            }else{
                if(c != null) c.close();
                list = new ArrayList <Track>();
            }
            RouteManager.routes = list;
            final int cnt = list.size();
            // Sets index 0, then loads the points of that route and takes its id.
            if(RouteManager.currentRouteIndex == -1 && cnt > 0){
                // no route selected yet - use first route
                RouteManager.currentRouteIndex = 0;
                Track route = RouteManager.routes.get((int)RouteManager.currentRouteIndex);
                RouteManager.routeDatabase.loadTrackPoints(route, route.pointCount, false);
                RouteManager.currentRoute = new TrackSegmentRef(route, 0);
                RouteManager.currentRouteId = RouteManager.currentRoute.getId();
            } else if(RouteManager.currentRouteIndex != -1 && cnt > RouteManager.currentRouteIndex) {
                // pending route request
                Track route = RouteManager.routes.get((int)RouteManager.currentRouteIndex);
                RouteManager.routeDatabase.loadTrackPoints(route, route.pointCount, false);
                RouteManager.currentRoute = new TrackSegmentRef(route, 0);
                boolean activityReady = SynoVia.activityReady;
                // Only this branch simplifies the track, with a tolerance of 0.0.
                RouteManager.simplifyTrack(route, 0.0);
                RouteManager.currentRouteId = RouteManager.currentRoute.getId();
            } 
        } catch (Exception e) {
            // Errors are logged and the list or selection may be left half updated, but the
            // handler is still notified below.
            Logger2.logError("SynoVia", "Route manager loadRoutesFromDatabase "+e.getMessage());
        }
        handler.sendEmptyMessage(0);
    }
}
