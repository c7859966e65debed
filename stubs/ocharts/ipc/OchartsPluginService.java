package ocharts.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the oCharts plugin app (package org.ocharts.mapplugin, action
 * ocharts.ipc.IOchartsService), which renders licensed charts and is not rebuilt. It serves the
 * chart set that the app configures when that is a zip of ready tiles ("zoom/x/y.png"): query
 * gives the set's zoom range and extent (minZoom, maxZoom, tlat, tlon, blat, blon lines) as the
 * tiles it holds span them, getTile a tile's bytes. Anything else holds no charts.
 */
public class OchartsPluginService extends Service {

    public ZipFile charts;
    public String chartSet;

    public final OchartsService.Stub binder = new OchartsService.Stub() {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setConfig(String set) {
            chartSet = set;
            try {
                charts = new ZipFile(set);
            } catch (IOException e) {
                charts = null;
            }
        }

        @Override
        public String query(String chartName) {
            if (charts == null) {
                return null;
            }
            int minZoom = 99, maxZoom = -1;
            int[] range = null;
            for (Enumeration<? extends ZipEntry> e = charts.entries(); e.hasMoreElements(); ) {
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
            if (range == null) {
                return null;
            }
            return "minZoom=" + minZoom + "\nmaxZoom=" + maxZoom + "\ntlat=" + lat(range[1], maxZoom) + "\ntlon="
                    + lon(range[0], maxZoom) + "\nblat=" + lat(range[3] + 1, maxZoom) + "\nblon=" + lon(range[2] + 1, maxZoom) + "\n";
        }

        @Override
        public String getInfo() {
            return chartSet;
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
