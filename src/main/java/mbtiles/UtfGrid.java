package mbtiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * UTFGrid of an MBTiles tile: rows of characters, each naming the feature (an index into keys)
 * under a block of pixels.
 */
public final class UtfGrid {

    public static final class Grid {
        public final String[] rows;
        public final String[] keys;

        public Grid(String[] rows, String[] keys) {
            this.rows = rows;
            this.keys = keys;
        }
    }

    /** Reads the grid JSON, zlib-compressed as MBTiles stores it, or plain. */
    public static Grid decode(byte[] data) throws IOException, JSONException {
        InputStream in = new ByteArrayInputStream(data);
        if (data.length > 0 && data[0] != '{') {
            in = new InflaterInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        JSONArray grid = json.getJSONArray("grid");
        JSONArray keys = json.getJSONArray("keys");
        String[] rows = new String[grid.length()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = grid.getString(i);
        }
        String[] names = new String[keys.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = keys.getString(i);
        }
        return new Grid(rows, names);
    }

    /**
     * The key index under pixel (x, y) of a tile of tileSize pixels whose grid has one character
     * per resolution pixels. Characters count from 32, skipping '"' (34) and '\' (92).
     */
    public static int getKeyIndex(int tileSize, int x, int y, Grid grid, int resolution) {
        int row = Math.min(y / resolution, grid.rows.length - 1);
        String line = grid.rows[row];
        int code = line.codePointAt(line.offsetByCodePoints(0, Math.min(x / resolution, tileSize / resolution - 1)));
        if (code >= 93) {
            code--;
        }
        if (code >= 35) {
            code--;
        }
        return code - 32;
    }
}
