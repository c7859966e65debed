package app.routing;

import app.files.StoragePaths;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;

/**
 * Ground elevation from the SRTM height files in StoragePaths.srtmDir (N47E008.hgt: big-endian
 * 16-bit metres, rows from north to south, 1201 or 3601 samples a side). NaN when the file for
 * the position is missing or the sample is a void. Opened files stay in cache until it is cleared.
 */
public class ElevationSampler {
    public static HashMap<String, RandomAccessFile> cache = new HashMap<>();

    public static synchronized double getElevation(double latitude, double longitude) {
        int latFloor = (int) Math.floor(latitude);
        int lonFloor = (int) Math.floor(longitude);
        String name = String.format(Locale.US, "%s%02d%s%03d.hgt", latFloor < 0 ? "S" : "N", Math.abs(latFloor),
                lonFloor < 0 ? "W" : "E", Math.abs(lonFloor));
        try {
            RandomAccessFile in = cache.get(name);
            if (in == null) {
                File file = new File(StoragePaths.srtmDir, name);
                if (!file.exists())
                    return Double.NaN;
                in = new RandomAccessFile(file, "r");
                cache.put(name, in);
            }
            int size = (int) Math.round(Math.sqrt(in.length() / 2.0));
            int row = (int) Math.round((latFloor + 1 - latitude) * (size - 1));
            int col = (int) Math.round((longitude - lonFloor) * (size - 1));
            in.seek(2L * ((long) row * size + col));
            short height = in.readShort();
            return height == Short.MIN_VALUE ? Double.NaN : height;
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
