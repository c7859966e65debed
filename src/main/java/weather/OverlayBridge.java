package weather;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import de.dortetia.synovia.display.MapFragmentBase;
import synovia.services.OverlayServiceConnection2;

/**
 * Joins an overlay plugin app (e.g. a UV index service) with the map: sends it the position that
 * the map shows and keeps the results that it sends back, as text for the weather dialog.
 */
public class OverlayBridge {
    public static OverlayServiceConnection2 connection;
    /** The last results of the plugin, null when there are none. */
    public static JSONObject overlay;
    public static String infoText = "";
    public static int routeColor = Color.MAGENTA;

    public static void updatePosition(double lat, double lon, long time) {
        sendPosition(lat, lon, 0, time);
    }

    public static void sendOverlayPosition(double lat, double lon, int altitude) {
        sendPosition(lat, lon, altitude, System.currentTimeMillis());
    }

    public static void sendPosition(double lat, double lon, int altitude, long time) {
        OverlayServiceConnection2 c = connection;
        if (c == null) return;
        c.sendData("{\"lat\":" + lat + ",\"lon\":" + lon + ",\"alt\":" + altitude + "}", time);
    }

    /** Takes the plugin's results: {"wpt":[{"name":…,"desc":…}], "color":"#rrggbb"}. */
    public static void applyWaypointJson(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONObject results = new JSONObject(json);
            JSONArray wpt = results.optJSONArray("wpt");
            for (int i = 0; wpt != null && i < wpt.length(); i++) {
                JSONObject w = wpt.optJSONObject(i);
                if (w == null) continue;
                text.append(w.optString("name", "")).append(": ").append(w.optString("desc", "")).append("<br/>");
            }
            if (results.has("color")) routeColor = Color.parseColor(results.getString("color"));
            overlay = wpt != null && wpt.length() > 0 ? results : null;
        } catch (Exception e) {
            overlay = null;
        }
        infoText = text.toString();
        MapFragmentBase.refreshMap();
    }

    public static void applyOverlayResults(String json) {
        applyWaypointJson(json);
    }
}
