package ocharts.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the oCharts plugin app (package org.ocharts.mapplugin, action
 * ocharts.ipc.IOchartsService), which renders licensed charts and is not rebuilt. Its chart sets
 * are zips of ready tiles ("zoom/x/y.png") in its files' "ocharts" folder, named
 * name.kind.scheme.ochart: getInfo lists them as the app's chart list (file, name, date and the
 * zooms and extent that their tiles span), setConfig opens one by its file name, query gives the
 * open set's zooms and extent (minZoom, maxZoom, tlat, tlon, blat, blon lines), getTile a tile's
 * bytes. Anything else holds no charts.
 */
public class OchartsPluginService extends Service {

    public ZipFile charts;

    public final OchartsService.Stub binder = new OchartsService.Stub() {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setConfig(String set) {
            try {
                charts = new ZipFile(new File(new File(getFilesDir(), "ocharts"), set));
            } catch (IOException e) {
                charts = null;
            }
        }

        @Override
        public String query(String chartName) {
            int[] e = charts == null ? null : extent(charts);
            if (e == null) {
                return null;
            }
            return "minZoom=" + e[0] + "\nmaxZoom=" + e[1] + "\ntlat=" + lat(e[3], e[1]) + "\ntlon="
                    + lon(e[2], e[1]) + "\nblat=" + lat(e[5] + 1, e[1]) + "\nblon=" + lon(e[4] + 1, e[1]) + "\n";
        }

        @Override
        public String getInfo() {
            JSONArray list = new JSONArray();
            File[] files = new File(getFilesDir(), "ocharts").listFiles();
            for (File file : files == null ? new File[0] : files) {
                try (ZipFile set = new ZipFile(file)) {
                    int[] e = extent(set);
                    if (e == null || !file.getName().endsWith(".ochart")) {
                        continue;
                    }
                    list.put(new JSONObject().put("file", file.getName()).put("name", file.getName().split("\\.")[0])
                            .put("date", file.lastModified()).put("maps", new JSONArray().put(new JSONObject()
                                    .put("minzoom", e[0]).put("maxzoom", e[1]).put("toplat", lat(e[3], e[1]))
                                    .put("leftlon", lon(e[2], e[1])).put("buttomlat", lat(e[5] + 1, e[1]))
                                    .put("rightlon", lon(e[4] + 1, e[1])))));
                } catch (IOException | JSONException ex) {
                    // not a chart set
                }
            }
            return list.toString();
        }

        @Override
        public String getVersion() {
            return "stand-in";
        }

        @Override
        public byte[] getTile(int x, int y, int zoom) {
            ZipEntry entry = charts == null ? null : charts.getEntry(zoom + "/" + x + "/" + y + ".png");
            if (entry == null) {
                return null;
            }
            try (InputStream in = charts.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }
    };

    /** Minimum and maximum zoom and, at the maximum zoom, the first and last tile column and row. */
    public static int[] extent(ZipFile set) {
        int minZoom = 99, maxZoom = -1;
        int[] range = null;
        for (Enumeration<? extends ZipEntry> e = set.entries(); e.hasMoreElements(); ) {
            String[] p = e.nextElement().getName().replace(".png", "").split("/");
            if (p.length != 3) {
                continue;
            }
            int z = Integer.parseInt(p[0]), x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
            minZoom = Math.min(minZoom, z);
            if (z > maxZoom) {
                maxZoom = z;
                range = new int[]{x, y, x, y};
            } else if (z == maxZoom) {
                range = new int[]{Math.min(range[0], x), Math.min(range[1], y), Math.max(range[2], x), Math.max(range[3], y)};
            }
        }
        return range == null ? null : new int[]{minZoom, maxZoom, range[0], range[1], range[2], range[3]};
    }

    public static double lon(int x, int zoom) {
        return x / Math.pow(2, zoom) * 360.0 - 180.0;
    }

    public static double lat(int y, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / Math.pow(2, zoom)))));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
