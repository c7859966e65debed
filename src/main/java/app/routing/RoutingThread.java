package app.routing;

import android.os.Handler;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import app.files.Logger2;
import app.model.MapGroup;
import app.settings.AppSettings;
import app.track.TrackPoint;
import de.dortetia.synovia.SynoVia;

/**
 * Routes the drawn points with the BRouter web server (routing site 2, setting "brouter_server"):
 * it asks for a GeoJSON track, which RouteHelper parses and stores as a new route. The handler
 * gets the new route's id, or -1 when no route came back. Ways, countries and the reference track
 * are not sent: the web server takes none of them.
 */
public class RoutingThread extends Thread {
    public final List<TrackPoint> points;
    public final int profile;
    public final RouteHelper.RouteStats stats;
    public final Handler handler;

    public RoutingThread(List<TrackPoint> points, List<TrackPoint> ways, List<TrackPoint> countries, List<TrackPoint> reference,
                         int profile, RouteHelper.RouteStats stats, Handler handler) {
        super("BRouter online");
        this.points = points;
        this.profile = profile;
        this.stats = stats;
        this.handler = handler;
    }

    /** The web server's profile for a routing type: as the built-in engine, 3 bicycle, 4 to 6 car, else foot. */
    public static String profileName(int profile) {
        if (profile == 3) return "trekking";
        if (profile >= 4 && profile <= 6) return "car-fast";
        return "hiking-mountain";
    }

    @Override
    public void run() {
        long id = -1;
        RouteHelper.routingInProgress = true;
        try {
            StringBuilder lonlats = new StringBuilder();
            for (TrackPoint p : points) {
                if (lonlats.length() > 0) lonlats.append('|');
                lonlats.append(String.format(Locale.US, "%.6f,%.6f", p.longitude, p.latitude));
            }
            String server = AppSettings.getString(SynoVia.getAppContext(), "brouter_server", OnlineRouting.BROUTER_SERVER);
            String json = OnlineRouting.fetch(server + "/brouter?lonlats=" + URLEncoder.encode(lonlats.toString(), "UTF-8")
                    + "&profile=" + profileName(profile) + "&alternativeidx=0&format=geojson");
            MapGroup group = new MapGroup();
            RouteHelper.parseGeoJson(group, json, stats);
            id = RouteHelper.buildRoute(group.items, profile, "BRouter", group.timestamp, group.scale, group.description,
                    RouteHelper.trackHost, stats);
        } catch (Exception e) {
            Logger2.logError("RoutingThread", "BRouter online: " + e);
        } finally {
            RouteHelper.routingInProgress = false;
            RouteHelper.running = false;
        }
        handler.sendEmptyMessage((int) id);
    }
}
