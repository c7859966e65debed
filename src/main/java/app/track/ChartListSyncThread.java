/*
 * Runs on its own thread to reconcile a JSON chart list with the maps in MapManager.maps whose
 * source ends with ".ochart". Listed charts whose file is already known are skipped and struck
 * from a lookup of known files. New charts get a bounding box, centre and zoom range from their
 * "maps" entries, are inserted into the map database and appended to MapManager.maps. Known files
 * left unlisted are then removed, and the handler receives the processed count as the message
 * code.
 */
package app.track;

import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.files.Logger2;

public class ChartListSyncThread extends Thread {
    public final String json;
    public final Handler handler;
    public int          processed = 0;

    public ChartListSyncThread(String threadName, String json, Handler handler) {
        super(threadName);
        this.json = json;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // Maps each known chart file path to its route id; entries still here after the loop
            // belong to charts the JSON no longer lists.
            HashMap<String, Long> existing = new HashMap();

            for (RouteArea area : MapManager.maps)
                if (area.source.endsWith(".ochart"))
                    existing.put(area.source, Long.valueOf(area.routeId));
            JSONArray   charts    = new JSONArray(json);

            for (int i = 0; i<charts.length(); i++) {
                JSONObject  chart= charts.getJSONObject(i);
                JSONArray   maps;

                String  filePath = chart.optString("file", null);
                // Entries without a "file" count as processed but create nothing; already known
                // files count as neither, and removing them from the lookup keeps them from
                // deletion below.
                if (filePath  != null) {
                    Long    mapId = existing.get(filePath);
                    if (mapId != null) {
                        existing.remove(filePath);
                        continue;
                    }
                }
                else {
                    processed++;
                    continue;
                }
                String  name     = chart.optString("name", null);
                String  copyright= chart.optString("copyright", null);
                chart.optInt("type", 1);
                long    date     = chart.optLong("date", 0l);
                maps = chart.getJSONArray("maps");

                // Extremes start inverted so the first map replaces every bound; with an empty
                // "maps" array the area keeps minLat 90e6 above maxLat -90e6.
                double mapTopLat = -90;
                double mapBottomLat = 90;
                double mapLeftLon = 180;
                double mapRightLon = -180;
                int maxZoom = 0;
                int minzoom = 99;
                for (int j = 0; j < maps.length(); j++) {
                    JSONObject  map  = maps.getJSONObject(j);
                    maxZoom = Math.max(maxZoom, map.optInt("maxzoom", 1));
                    minzoom = Math.min(minzoom, map.optInt("minzoom", 1));
                    mapTopLat = Math.max(mapTopLat, map.optDouble("toplat", 0));
                    mapLeftLon = Math.min(mapLeftLon, map.optDouble("leftlon", 0));
                    mapBottomLat = Math.min(mapBottomLat, map.optDouble("buttomlat", 0));
                    mapRightLon = Math.max(mapRightLon, map.optDouble("rightlon", 0));
                }
                RouteArea   area = new RouteArea();
                area.name = name;
                area.source = filePath;
                // Degrees are stored as int microdegrees, e.g. 54.5 becomes 54500000.
                area.minLat = (int)(mapBottomLat  *1e6);
                area.minLon = (int)(mapLeftLon  *1e6);
                area.maxLat = (int)(mapTopLat  *1e6);
                area.maxLon = (int)(mapRightLon  *1e6);
                area.maxZoom = maxZoom;
                area.minZoom = minzoom;
                // mapRange gives (top - bottom) / 2 + bottom, the middle latitude: top 54 and
                // bottom 50 give 52, stored as 52000000.
                double count = RangeMapper.mapRange(mapTopLat, mapBottomLat, 2, mapBottomLat);
                area.count = (int)(count*1e6);
                // Middle longitude: left 8 and right 12 give 10.
                count = mapLeftLon + (mapRightLon - mapLeftLon)/2;
                area.visibleCount = (int)(count*1e6);
                area.enable(true);
                area.label = copyright;
                area.index = 0;
                area.timeMillis = date;
                // A zoom range spanning 2 is clipped to start there, e.g. 1..5 becomes 2..5.
                if (area.maxZoom > 2 && area.minZoom < 2)
                    area.minZoom = 2;
                area.scale = 1.0;
                area.tileCount = 0;
                area.selected = 0;
                area.pointCount = 0;
                area.lastUpdate = 0l;
                // The new row id is parsed from the last path segment of the Uri returned by the
                // insert.
                area.routeId = Long.parseLong(MapManager.mapDatabase.database.insert(RouteArea.MAPS_URI, MapManager.mapDatabase.mapValues(area)).getLastPathSegment());
                MapManager.maps.add(area);
                processed++;
            }
            // charts no longer listed are removed
            for (long id : existing.values()) {
                MapManager.removeMap(id);
            }

        }
        catch (JSONException ex) {
            Logger2.logErrorWithException("MapManager", "Exception.", ex);

        }
        // Also sent after a JSON error, which skips the removal pass; processed then counts only
        // the charts handled before it.
        handler.sendEmptyMessage(processed);
    }
}
