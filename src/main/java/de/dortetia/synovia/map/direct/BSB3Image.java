package de.dortetia.synovia.map.direct;

import android.graphics.Bitmap;
import android.os.Handler;

import app.files.Logger2;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BSB/KAP raster chart: the text header (REF, PLY, WPX, palettes, ...) and the run-length
 * coded rows after it, decoded into one bitmap with the palette that the colour mode picks.
 * Encrypted .eap charts need a chart key (initNvcChart), which this build does not hold.
 */
public class BSB3Image extends ChartImage {

    /** Palettes by colour mode: 0 RGB (day), then DAY, DSK (dusk), NGT (night), NGR, GRY. */
    private static final String[] PALETTES = {"RGB", "DAY", "DSK", "NGT", "NGR", "GRY"};

    public Handler callback;
    public int colorMode;
    public String header = "";
    public int depth;
    private double[][] geoRef;

    public BSB3Image(Handler callback, int colorMode) {
        this.callback = callback;
        this.colorMode = colorMode;
    }

    private static BSB3Image instance;

    /** The instance shared by map plugin tiles, which need no chart file. */
    public static synchronized BSB3Image getInstance() {
        if (instance == null) {
            instance = new BSB3Image(null, 0);
        }
        return instance;
    }

    /**
     * The key that a map plugin saves and reads a tile under: its path in the plugin's store,
     * map name, zoom, column and row ("charts/11/612/1322.png").
     */
    public String getTileKey(String tilePath) {
        return tilePath.replace('\\', '/');
    }

    /** The header, one record a line; continuation lines are joined to their record. */
    public String getCalibration() {
        return header;
    }

    @Override
    public boolean loadBitmap(String filePath) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            readHeader(in);
            bitmap = decode(in);
        } catch (IOException | RuntimeException e) {
            Logger2.logError("BSB3Image", "loadBitmap " + filePath + " " + e);
            bitmap = null;
        } catch (OutOfMemoryError e) {
            Logger2.logError("BSB3Image", "OutOfMemoryError " + filePath);
            bitmap = null;
        }
        return bitmap != null;
    }

    private void readHeader(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) != 0x1a) {
            if (c < 0) {
                throw new IOException("no end of header");
            }
            text.append((char) c);
        }
        StringBuilder joined = new StringBuilder();
        for (String line : text.toString().split("\r?\n")) {
            if (line.startsWith(" ") && joined.length() > 0) {
                joined.append(',').append(line.trim());
            } else if (!line.startsWith("!") && !line.trim().isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('\n');
                }
                joined.append(line.trim());
            }
        }
        header = joined.toString();
        depth = in.read();
        if (depth == 0) {
            depth = in.read();
        }
        if (depth < 1 || depth > 7) {
            throw new IOException("bad bit depth " + depth);
        }
    }

    private int[] palette() {
        String[] lines = header.split("\n");
        int start = colorMode >= 0 && colorMode < PALETTES.length ? colorMode : 0;
        for (String name : new String[]{PALETTES[start], "RGB"}) {
            int[] colors = new int[128];
            boolean found = false;
            for (String line : lines) {
                if (line.startsWith(name + "/")) {
                    String[] v = line.substring(name.length() + 1).split(",");
                    int index = Integer.parseInt(v[0].trim());
                    if (index >= 0 && index < colors.length && v.length >= 4) {
                        colors[index] = 0xff000000 | Integer.parseInt(v[1].trim()) << 16
                                | Integer.parseInt(v[2].trim()) << 8 | Integer.parseInt(v[3].trim());
                        found = true;
                    }
                }
            }
            if (found) {
                return colors;
            }
        }
        throw new IllegalStateException("no palette");
    }

    /** Image size from the RA= field of the BSB (or NOS) record. */
    private int[] size() {
        for (String line : header.split("\n")) {
            int ra = line.indexOf("RA=");
            if ((line.startsWith("BSB/") || line.startsWith("NOS/")) && ra > 0) {
                String[] v = line.substring(ra + 3).split(",");
                return new int[]{Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim())};
            }
        }
        throw new IllegalStateException("no RA= size in header");
    }

    private Bitmap decode(InputStream in) throws IOException {
        int[] colors = palette();
        int[] wh = size();
        int w = wh[0], h = wh[1];
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        int[] row = new int[w];
        int shift = 7 - depth;
        int countMask = (1 << shift) - 1;
        // rows are numbered from 1, or from 0 in some files: the first row tells
        int base = -1;
        for (int y = 0; y < h; y++) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            int rowNumber = c & 0x7f;
            while (c >= 0 && (c & 0x80) != 0) {
                c = in.read();
                rowNumber = (rowNumber << 7) | (c & 0x7f);
            }
            int x = 0;
            while ((c = in.read()) > 0) {
                int color = colors[(c & 0x7f) >> shift];
                int count = c & countMask;
                while (c >= 0 && (c & 0x80) != 0) {
                    c = in.read();
                    count = (count << 7) | (c & 0x7f);
                }
                for (int k = 0; k <= count && x < w; k++) {
                    row[x++] = color;
                }
            }
            if (base < 0) {
                base = rowNumber == 0 ? 0 : 1;
            }
            int target = rowNumber - base;
            if (target >= 0 && target < h) {
                result.setPixels(row, 0, w, 0, target, w, 1);
            }
        }
        return result;
    }

    /**
     * Opens an encrypted (.eap) chart with a chart key. The key check stays in force and no key
     * is held here, so every key is refused: -1.
     */
    public int initNvcChart(int type, String url, String name, String keyType, String signature) {
        Logger2.logError("BSB3Image", "no chart key for " + name);
        return -1;
    }

    /**
     * Takes the polynomial georeference (WPX, PWX, WPY, PWY) from the header; true when all four
     * are given.
     */
    public boolean applyGeoRef() {
        String[] tags = {"WPX/", "PWX/", "WPY/", "PWY/"};
        double[][] refs = new double[4][];
        for (String line : header.split("\n")) {
            for (int i = 0; i < 4; i++) {
                if (line.startsWith(tags[i])) {
                    String[] v = line.substring(4).split(",");
                    refs[i] = new double[12];
                    for (int k = 1; k < v.length && k <= 12; k++) {
                        try {
                            refs[i][k - 1] = Double.parseDouble(v[k].trim());
                        } catch (NumberFormatException e) {
                            refs[i][k - 1] = 0;
                        }
                    }
                }
            }
        }
        for (double[] r : refs) {
            if (r == null) {
                return false;
            }
        }
        geoRef = refs;
        return true;
    }

    /** One of the georeference sets that applyGeoRef took: 0 WPX, 1 PWX, 2 WPY, 3 PWY. */
    public double[] getGeoRef(int which) {
        return geoRef[which];
    }
}
