package app.gmef;

import android.content.Context;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.geo2.TileMath;
import app.zalmelin.SqliteMapSource;

/**
 * Layer over a GEMF tile archive: the header names the zoom levels and the tile ranges they hold,
 * which give the map's zoom range and, at the deepest level, its extent.
 */
public class GmefMapSource extends SqliteMapSource {

    public GmefMapSource(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Reads the header (version, tile size, sources, then per range zoom, first and last column
     * and row, source and data offset); false when the file is not a GEMF archive.
     */
    @Override
    public boolean supportsFile(String filepath) {
        this.path = filepath;
        File file = new File(filepath);
        this.lastModified = file.lastModified();
        int minZoom = 99, maxZoom = -1;
        int[][] ranges;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readInt();
            in.readInt();
            int sources = in.readInt();
            for (int i = 0; i < sources; i++) {
                in.readInt();
                in.skipBytes(in.readInt());
            }
            int count = in.readInt();
            // each range record takes 32 bytes: six ints and one long
            if (count < 0 || count > file.length() / 32) {
                return false;
            }
            ranges = new int[count][];
            for (int i = 0; i < ranges.length; i++) {
                ranges[i] = new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()};
                in.readInt();
                in.readLong();
                minZoom = Math.min(minZoom, ranges[i][0]);
                maxZoom = Math.max(maxZoom, ranges[i][0]);
            }
        } catch (IOException e) {
            return false;
        }
        if (maxZoom < 0) {
            return false;
        }
        int xMin = Integer.MAX_VALUE, xMax = -1, yMin = Integer.MAX_VALUE, yMax = -1;
        for (int[] r : ranges) {
            if (r[0] == maxZoom) {
                xMin = Math.min(xMin, r[1]);
                xMax = Math.max(xMax, r[2]);
                yMin = Math.min(yMin, r[3]);
                yMax = Math.max(yMax, r[4]);
            }
        }
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.top = TileMath.tileYToLatitude(yMin, maxZoom);
        this.left = TileMath.tileXToLongitude(xMin, maxZoom);
        this.bottom = TileMath.tileYToLatitude(yMax + 1, maxZoom);
        this.right = TileMath.tileXToLongitude(xMax + 1, maxZoom);
        this.centerLat = (this.top + this.bottom) / 2;
        this.centerLon = (this.left + this.right) / 2;
        this.name = file.getName();
        this.cache.setCenterAndZoom((int) (this.centerLat * 1000000.0d), (int) (this.centerLon * 1000000.0d), maxZoom);
        return true;
    }
}
