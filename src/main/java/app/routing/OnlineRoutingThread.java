/*
 * Sends the drawn points to an OSRM route request, parses the GeoJSON geometry of the first route,
 * and stores it with RouteHelper.buildRoute. While the request runs, OnlineRouting.active is true.
 * Both active and running are cleared on every path, success or failure, before the handler is
 * told the result.
 */
package app.routing;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.files.Logger2;
import app.settings.AppSettings;
import app.track.TrackDatabase;
import app.track.TrackPoint;
import de.dortetia.synovia.SynoVia;

/**
 * Routes the drawn points with an OSRM server (routing site 3, setting "osrm_server") and stores
 * the route it returns. The handler gets the new route's id, or -1 when no route came back.
 */
public class OnlineRoutingThread extends Thread {
    public final int profile;
    public final List<TrackPoint> points;
    public final TrackDatabase database;
    public final Handler handler;

    public OnlineRoutingThread(int profile, List<TrackPoint> points, TrackDatabase database, Handler handler) {
        super("OSRM online");
        this.profile = profile;
        this.points = points;
        this.database = database;
        this.handler = handler;
    }

    /** OSRM's profile for a routing type: 3 bicycle, 4 to 6 car, else foot. */
    public static String profileName(int profile) {
        if (profile == 3) return "bike";
        if (profile >= 4 && profile <= 6) return "car";
        return "foot";
    }

    /** The points of the first route of an OSRM reply; a reply whose code is not "Ok" throws. */
    public static ArrayList<TrackPoint> parseRoute(String json) throws Exception {
        // Any reply whose "code" is not "Ok" throws, with "message" if present and the code
        // otherwise. So a reply without routes never gets past this check.
        JSONObject reply = new JSONObject(json);
        if (!"Ok".equals(reply.optString("code"))) throw new Exception(reply.optString("message", reply.optString("code")));
        JSONObject route = reply.getJSONArray("routes").getJSONObject(0);
        JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
        ArrayList<TrackPoint> result = new ArrayList<>();
        for (int i = 0; i < coordinates.length(); i++) {
            TrackPoint p = new TrackPoint();
            // GeoJSON stores positions as [longitude, latitude], so index 0 is the longitude.
            p.longitude = coordinates.getJSONArray(i).getDouble(0);
            p.latitude = coordinates.getJSONArray(i).getDouble(1);
            result.add(p);
        }
        return result;
    }

    @Override
    public void run() {
        // Stays -1 unless buildRoute returns an id, so any exception before that reports "no
        // route".
        long id = -1;
        OnlineRouting.active = true;
        try {
            StringBuilder coordinates = new StringBuilder();
            for (TrackPoint p : points) {
                if (coordinates.length() > 0) coordinates.append(';');
                // Locale.US keeps the decimal point, so two points give
                // "8.500000,47.300000;8.600000,47.400000" in the URL path.
                coordinates.append(String.format(Locale.US, "%.6f,%.6f", p.longitude, p.latitude));
            }
            String server = AppSettings.getString(SynoVia.getAppContext(), "osrm_server", OnlineRouting.OSRM_SERVER);
            String json = OnlineRouting.fetch(server + "/route/v1/" + profileName(profile) + "/" + coordinates
                    + "?overview=full&geometries=geojson");
            // The first route's duration is scaled by 1000, e.g. 754.3 becomes 754300; a missing
            // value gives 0.
            long duration = (long) (new JSONObject(json).getJSONArray("routes").getJSONObject(0).optDouble("duration", 0) * 1000);
            id = RouteHelper.buildRoute(parseRoute(json), profile, "OSRM", duration, 0, null, database, null);
        } catch (Exception e) {
            Logger2.logError("OnlineRoutingThread", "OSRM: " + e);
        } finally {
            // Clearing both flags in finally lets a new routing request start even after a failed
            // fetch or parse.
            OnlineRouting.active = false;
            OnlineRouting.running = false;
        }
        // The id is narrowed to int for the message's what field, so -1 reaches the handler
        // unchanged.
        handler.sendEmptyMessage((int) id);
    }
}
