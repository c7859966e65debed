package plugin.map;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a map plugin app (another app that the app binds with action
 * synovia.intent.action.PICK_PLUGIN and category synovia.intent.category.MAP_PLUGIN). It answers
 * from what the app hands it: setViewport(name, tile url, max zoom, min zoom, north, west, south,
 * east, ...) defines a map, saveTile stores a downloaded tile under its key (in the service's files)
 * and readTile gives it back; getMapJson and getMapDefinition describe the maps so defined (the
 * definition under the plugin's own name covers all of them), a map counting as downloaded once one
 * of its tiles is stored. It fetches nothing itself.
 */
public class MapPluginService extends Service {

    public final Map<String, double[]> maps = new LinkedHashMap<>();
    public final Map<String, String> urls = new LinkedHashMap<>();
    public final Map<String, Boolean> downloaded = new LinkedHashMap<>();
    public String selected;
    public String lastMessage;
    public MapServiceCallback callback;

    public File tileFile(String key) {
        return new File(new File(getFilesDir(), "tiles"), key.replace("..", ""));
    }

    public final MapService.Stub binder = new MapService.Stub() {
        @Override
        public String getName() {
            return "Map plugin";
        }

        @Override
        public void sendMessage(String text) {
            lastMessage = text;
        }

        @Override
        public boolean setViewport(String name, String url, int maxZoom, int minZoom, double north, double west,
                                   double south, double east, int full) {
            maps.put(name, new double[]{minZoom, maxZoom, north, west, south, east});
            urls.put(name, url);
            if (!downloaded.containsKey(name)) {
                downloaded.put(name, false);
            }
            return true;
        }

        @Override
        public void selectMap(String name) {
            selected = name;
        }

        @Override
        public void registerCallback(MapServiceCallback cb) {
            callback = cb;
        }

        @Override
        public boolean saveTile(String title, String source, String path, byte[] content) {
            File file = tileFile(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            } catch (IOException e) {
                return false;
            }
            downloaded.put(title, true);
            return true;
        }

        @Override
        public void downloadFinished() {
            lastMessage = null;
        }

        @Override
        public String getMapJson() {
            try {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, double[]> map : maps.entrySet()) {
                    double[] m = map.getValue();
                    list.put(new JSONObject().put("name", map.getKey()).put("minzoom", (int) m[0]).put("maxzoom", (int) m[1])
                            .put("coordinates", new JSONArray().put(m[2]).put(m[3]).put(m[4]).put(m[5]))
                            .put("downloaded", Boolean.TRUE.equals(downloaded.get(map.getKey()))));
                }
                return new JSONObject().put("name", getName()).put("maps", list).toString();
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String getMapDefinition(String name) {
            double[] m = maps.get(name);
            if (getName().equals(name)) {
                // the plugin as a whole: the zooms and the area of all its maps
                for (double[] map : maps.values()) {
                    m = m == null ? map.clone() : new double[]{Math.min(m[0], map[0]), Math.max(m[1], map[1]),
                            Math.max(m[2], map[2]), Math.min(m[3], map[3]), Math.min(m[4], map[4]), Math.max(m[5], map[5])};
                }
            }
            if (m == null) {
                return null;
            }
            return "minZoom=" + (int) m[0] + "\nmaxZoom=" + (int) m[1] + "\ntlat=" + m[2] + "\ntlon=" + m[3]
                    + "\nblat=" + m[4] + "\nblon=" + m[5] + "\nurl=" + urls.get(name) + "\n";
        }

        @Override
        public byte[] readTile(String key) {
            File file = tileFile(key);
            try {
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } catch (IOException e) {
                return null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
