/*
 * Decodes a GeoTIFF chart into one bitmap and turns its georeference into calibration text.
 * loadBitmap reads the whole file into data, then readDirectory parses the first image directory
 * into tags and doubles. decode then walks the strips or tiles, running each through uncompress,
 * or lzw for LZW, and writes rows into an RGB_565 bitmap. getCalibration needs a successful
 * loadBitmap first, since it reads both bitmap and doubles.
 */
package de.dortetia.synovia.map.direct;

import android.graphics.Bitmap;
import android.os.Handler;

import app.files.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A GeoTIFF chart: a baseline TIFF (8-bit grey, RGB(A) or palette samples, in strips or tiles,
 * uncompressed, LZW, Deflate or PackBits) decoded into one bitmap, and its georeference
 * (tie point with pixel scale, or the model transformation) given as calibration text.
 */
public class GeoTiffImage extends ChartImage {

    public Handler callback;
    /**
     * The whole file; every offset taken from the directory indexes into this array.
     */
    private byte[] data;
    /**
     * Byte order for read, set once by readDirectory before any other field is parsed.
     */
    private boolean little;
    /**
     * First directory's BYTE, SHORT and LONG entries by tag number, each value widened to an
     * unsigned long.
     */
    private final HashMap<Integer, long[]> tags = new HashMap<>();
    /**
     * DOUBLE entries by tag number; only the georeference tags are read back.
     */
    private final HashMap<Integer, double[]> doubles = new HashMap<>();

    public GeoTiffImage(Handler callback) {
        this.callback = callback;
    }

    /**
     * Any I/O, inflate or runtime error, or running out of memory, is logged and leaves bitmap
     * null, so the boolean result is the only failure signal.
     */
    @Override
    public boolean loadBitmap(String filePath) {
        try {
            data = Files.readAllBytes(Paths.get(filePath));
            readDirectory();
            bitmap = decode();
        } catch (IOException | RuntimeException | DataFormatException e) {
            Logger2.logError("GeoTiffImage", "loadBitmap " + filePath + " " + e);
            bitmap = null;
        } catch (OutOfMemoryError e) {
            Logger2.logError("GeoTiffImage", "OutOfMemoryError " + filePath);
            bitmap = null;
        }
        return bitmap != null;
    }

    /**
     * Builds an unsigned value from size bytes. For big-endian, bytes are taken from the end, so
     * 00 2A gives byte 2A at i=0 and the result 42; little-endian 2A 00 also gives 42.
     */
    private long read(long offset, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            int b = data[(int) offset + (little ? i : size - 1 - i)] & 0xff;
            v |= (long) b << (8 * i);
        }
        return v;
    }

    private void readDirectory() throws IOException {
        // "II" marks little-endian; anything else is treated as big-endian ("MM").
        little = data[0] == 'I';
        if (read(2, 2) != 42) {
            throw new IOException("not a TIFF file");
        }
        // Only the first directory is read; any directories chained after it are not followed.
        long ifd = read(4, 4);
        int count = (int) read(ifd, 2);
        // Byte size of each TIFF field type by type number (BYTE 1, SHORT 2, LONG 4, RATIONAL 8,
        // DOUBLE 12 …); index 0 is a placeholder.
        int[] sizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
        for (int i = 0; i < count; i++) {
            // Entries are 12 bytes each, after the 2-byte entry count.
            long entry = ifd + 2 + 12L * i;
            int tag = (int) read(entry, 2), type = (int) read(entry + 2, 2);
            int n = (int) read(entry + 4, 4);
            int size = type < sizes.length ? sizes[type] : 1;
            // Values that fit in 4 bytes sit inline in the entry; larger ones hold an offset.
            // Three SHORTs take 6 bytes, so their values are read from the offset.
            long at = size * (long) n > 4 ? read(entry + 8, 4) : entry + 8;
            if (type == 12) {
                double[] d = new double[n];
                for (int k = 0; k < n; k++) {
                    d[k] = Double.longBitsToDouble(read(at + 8L * k, 8));
                }
                doubles.put(tag, d);
            } else if (type == 3 || type == 4 || type == 1) {
                long[] v = new long[n];
                for (int k = 0; k < n; k++) {
                    v[k] = read(at + (long) size * k, size);
                }
                tags.put(tag, v);
            }
        }
    }

    /**
     * First value of a tag, or fallback when the file lacks it.
     */
    private long tag(int tag, long fallback) {
        long[] v = tags.get(tag);
        return v == null ? fallback : v[0];
    }

    private Bitmap decode() throws IOException, DataFormatException {
        // Width 256, length 257, samples per pixel 277, bits per sample 258, compression 259,
        // photometric 262 and predictor 317, with the TIFF defaults as fallbacks.
        int w = (int) tag(256, 0), h = (int) tag(257, 0);
        int samples = (int) tag(277, 1), bits = (int) tag(258, 8);
        int compression = (int) tag(259, 1), photometric = (int) tag(262, 1), predictor = (int) tag(317, 1);
        // Planar configuration 284 must be 1, meaning each pixel's samples are stored together.
        if (bits != 8 || tag(284, 1) != 1) {
            throw new IOException("only 8-bit interleaved samples are read");
        }
        // TileOffsets 324 selects tiles (TileByteCounts 325); otherwise StripOffsets 273 and
        // StripByteCounts 279 are used.
        boolean tiled = tags.containsKey(324);
        long[] offsets = tags.get(tiled ? 324 : 273), counts = tags.get(tiled ? 325 : 279);
        int blockW = tiled ? (int) tag(322, w) : w;
        // Strips span the full width, with rows per strip 278 capped at the image height.
        int blockH = tiled ? (int) tag(323, h) : (int) Math.min(tag(278, h), h);
        // Blocks per row, rounded up: w=1000 with 256-pixel tiles gives 4, the last one partly
        // outside the image.
        int across = (w + blockW - 1) / blockW;
        // Palette 320: red, green and blue tables of 256 16-bit values each, one after the other.
        long[] map = tags.get(320);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        int[] row = new int[blockW];
        for (int b = 0; b < offsets.length; b++) {
            byte[] raw = uncompress(compression, (int) offsets[b], (int) counts[b], blockW * blockH * samples);
            // Block b=5 with across=4 starts at x0=256, y0=blockH. Strips have across=1, so x0
            // stays 0.
            int x0 = (b % across) * blockW, y0 = (b / across) * blockH;
            // Padding rows of the last strip or bottom tiles below the image are skipped.
            for (int y = 0; y < blockH && y0 + y < h; y++) {
                int p = y * blockW * samples;
                // Horizontal differencing: each byte adds the same sample of the pixel to its
                // left. Byte addition wraps mod 256, which undoes the encoder's subtraction.
                if (predictor == 2) {
                    for (int k = samples; k < blockW * samples && p + k < raw.length; k++) {
                        raw[p + k] += raw[p + k - samples];
                    }
                }
                // Edge tiles are cut to the image: w=1000 and x0=768 leave 232 pixels.
                int width = Math.min(blockW, w - x0);
                // Stops early when the decoded block is shorter than a full block.
                for (int x = 0; x < width && p + samples <= raw.length; x++, p += samples) {
                    int v = raw[p] & 0xff;
                    // Only the first three samples are read, so any alpha is ignored.
                    if (photometric == 2 && samples >= 3) {
                        row[x] = 0xff000000 | v << 16 | (raw[p + 1] & 0xff) << 8 | (raw[p + 2] & 0xff);
                    } else if (photometric == 3 && map != null) {
                        // Palette entries are 16-bit, so >> 8 keeps their top 8 bits.
                        row[x] = 0xff000000 | (int) (map[v] >> 8) << 16 | (int) (map[256 + v] >> 8) << 8 | (int) (map[512 + v] >> 8);
                    } else {
                        // Photometric 0 (WhiteIsZero) inverts the grey value.
                        int g = photometric == 0 ? 255 - v : v;
                        row[x] = 0xff000000 | g << 16 | g << 8 | g;
                    }
                }
                // Stride is blockW because row is sized for a whole block.
                result.setPixels(row, 0, blockW, x0, y0 + y, width, 1);
            }
        }
        return result;
    }

    /**
     * Compression 1 is none, 8 and 32946 are Deflate, 32773 is PackBits, and 5 is LZW.
     */
    private byte[] uncompress(int compression, int offset, int count, int expected) throws IOException, DataFormatException {
        switch (compression) {
            case 1:
                // Clipped to the file's end.
                byte[] plain = new byte[Math.min(count, data.length - offset)];
                System.arraycopy(data, offset, plain, 0, plain.length);
                return plain;
            case 8:
            case 32946:
                Inflater inflater = new Inflater();
                inflater.setInput(data, offset, count);
                byte[] out = new byte[expected];
                int n = 0;
                // Stops when the block is full, the stream ends or input runs out. A short stream
                // leaves the rest of out zero.
                while (n < expected && !inflater.finished() && !inflater.needsInput()) {
                    n += inflater.inflate(out, n, expected - n);
                }
                inflater.end();
                return out;
            case 32773:
                ByteArrayOutputStream bits = new ByteArrayOutputStream(expected);
                for (int i = offset; i < offset + count && bits.size() < expected; ) {
                    int c = data[i++];
                    // PackBits header: 0..127 copies the next c+1 bytes as they are; -1..-127
                    // repeats the next byte 1-c times (c=-3 gives 4 copies); -128 is skipped.
                    if (c >= 0) {
                        bits.write(data, i, c + 1);
                        i += c + 1;
                    } else if (c != -128) {
                        for (int k = 0; k < 1 - c; k++) {
                            bits.write(data[i]);
                        }
                        i++;
                    }
                }
                return bits.toByteArray();
            case 5:
                return lzw(offset, count, expected);
            default:
                throw new IOException("compression " + compression + " is not read");
        }
    }

    /** TIFF LZW: codes of 9 to 12 bits, most significant bit first, the width growing early. */
    private byte[] lzw(int offset, int count, int expected) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(expected);
        byte[][] table = new byte[4096][];
        // Codes 256 (clear) and 257 (end) are reserved, so new strings start at 258.
        int next = 258, width = 9;
        long bitPos = 8L * offset, end = 8L * (offset + count);
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[]{(byte) i};
        }
        byte[] previous = null;
        while (bitPos + width <= end) {
            int code = 0;
            for (int i = 0; i < width; i++, bitPos++) {
                // Takes one bit at a time from the high end of each byte.
                code = (code << 1) | ((data[(int) (bitPos >> 3)] >> (7 - (bitPos & 7))) & 1);
            }
            if (code == 257) {
                break;
            }
            if (code == 256) {
                for (int i = 0; i < 256; i++) {
                    table[i] = new byte[]{(byte) i};
                }
                next = 258;
                width = 9;
                previous = null;
                continue;
            }
            byte[] entry;
            // A code not yet in the table is the string just being defined: previous plus its own
            // first byte.
            if (code < next && table[code] != null) {
                entry = table[code];
            } else {
                entry = new byte[previous.length + 1];
                System.arraycopy(previous, 0, entry, 0, previous.length);
                entry[previous.length] = previous[0];
            }
            out.write(entry, 0, entry.length);
            // Each code after the first adds previous plus the current entry's first byte, up to
            // 4096 entries.
            if (previous != null && next < 4096) {
                byte[] added = new byte[previous.length + 1];
                System.arraycopy(previous, 0, added, 0, previous.length);
                added[previous.length] = entry[0];
                table[next++] = added;
            }
            previous = entry;
            // Width grows one code early: when next reaches 511, next+1 equals 512 and the width
            // becomes 10.
            if (next + 1 >= (1 << width) && width < 12) {
                width++;
            }
        }
        return out.toByteArray();
    }

    /**
     * The georeference as DirectMap reads it: w= and h=, then three corners as tNx/tNy (pixel)
     * and pNx/pNy (longitude, latitude). Empty when the file has none.
     */
    public String getCalibration() {
        if (bitmap == null) {
            return "";
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        double[] a;
        // Tags 33922 (model tie point), 33550 (pixel scale) and 34264 (model transformation).
        double[] tie = doubles.get(33922), scale = doubles.get(33550), matrix = doubles.get(34264);
        // a holds x = a0 + a1·i + a2·j and y = a3 + a4·i + a5·j, taken from the top two rows of
        // the row-major 4×4 matrix.
        if (matrix != null && matrix.length >= 8) {
            a = new double[]{matrix[3], matrix[0], matrix[1], matrix[7], matrix[4], matrix[5]};
        } else if (tie != null && tie.length >= 6 && scale != null && scale.length >= 2) {
            // Tie (0,0,0,10,50,0) with scale (0.01,0.01) maps pixel (100,200) to x=11, y=48. y
            // subtracts because rows go down.
            a = new double[]{tie[3] - tie[0] * scale[0], scale[0], 0, tie[4] + tie[1] * scale[1], 0, -scale[1]};
        } else {
            return "";
        }
        StringBuilder sb = new StringBuilder("w=" + w + "\nh=" + h + "\n");
        // Top left, bottom right and top right pixels; the model x and y of each become pNx and
        // pNy.
        int[][] corners = {{0, 0}, {w - 1, h - 1}, {w - 1, 0}};
        for (int i = 0; i < 3; i++) {
            int x = corners[i][0], y = corners[i][1];
            sb.append("t").append(i + 1).append("x=").append(x).append("\nt").append(i + 1).append("y=").append(y)
                    .append("\np").append(i + 1).append("x=").append(a[0] + a[1] * x + a[2] * y)
                    .append("\np").append(i + 1).append("y=").append(a[3] + a[4] * x + a[5] * y).append('\n');
        }
        return sb.toString();
    }
}
