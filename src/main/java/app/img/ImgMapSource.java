/*
 * Checks whether a file is a readable IMG map and, if so, fills in the layer's title and bounds.
 * Every byte is read through read, which seeks and undoes the XOR. supportsFile checks the header
 * signature, takes the block size and title, then scans the 512-byte directory entries. The first
 * used entry of type TRE with part 0 supplies the block holding the bounds, which degrees turns
 * into degrees. Returns false on a wrong signature, on I/O errors or when no such entry exists.
 */
package app.img;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import app.zalmelin.SqliteMapSource;

/**
 * Layer over a Garmin IMG map: the header names the map, the TRE part of the image its extent.
 * The bytes of the file are XORed with its first byte.
 */
public class ImgMapSource extends SqliteMapSource {

    public ImgMapSource(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public boolean supportsFile(String filepath) {
        this.path = filepath;
        File file = new File(filepath);
        this.lastModified = file.lastModified();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // This first byte is the XOR key; read then seeks back to 0, so the header is decoded
            // from its start.
            int xor = in.read();
            byte[] header = read(in, 0, 0x200, xor);
            if (!new String(header, 0x10, 6, StandardCharsets.US_ASCII).equals("DSKIMG")) {
                return false;
            }
            // Two to the sum of the two bytes: 9 and 3 give 1 << 12 = 4096 bytes per block.
            int blockSize = 1 << ((header[0x61] & 0xff) + (header[0x62] & 0xff));
            this.title = (new String(header, 0x49, 20, StandardCharsets.ISO_8859_1)
                    + new String(header, 0x65, 31, StandardCharsets.ISO_8859_1)).trim();
            // the directory: entries of 512 bytes after the header, flag 1 for a used one
            for (long entry = 0x200; entry + 0x200 <= in.length() && entry < 0x200 * 256; entry += 0x200) {
                byte[] fat = read(in, entry, 0x200, xor);
                String type = new String(fat, 9, 3, StandardCharsets.US_ASCII);
                // A little-endian 16-bit part number; only part 0 of a TRE entry is used.
                int part = (fat[0x10] & 0xff) | (fat[0x11] & 0xff) << 8;
                if (fat[0] != 1 || !type.equals("TRE") || part != 0) {
                    continue;
                }
                int block = (fat[0x20] & 0xff) | (fat[0x21] & 0xff) << 8;
                // The cast to long keeps block × blockSize from overflowing int: block 3 of 4096
                // bytes starts at byte 12288.
                byte[] tre = read(in, (long) block * blockSize, 0x21, xor);
                this.top = degrees(tre, 0x15);
                this.right = degrees(tre, 0x18);
                this.bottom = degrees(tre, 0x1B);
                this.left = degrees(tre, 0x1E);
                this.centerLat = (this.top + this.bottom) / 2;
                this.centerLon = (this.left + this.right) / 2;
                // The zoom range is fixed, whatever the map holds; the view starts at zoom 13 on
                // the centre.
                this.minZoom = 2;
                this.maxZoom = 22;
                this.name = file.getName();
                this.cache.setCenterAndZoom((int) (this.centerLat * 1000000.0d), (int) (this.centerLon * 1000000.0d), 13);
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        // No used TRE entry with part 0 was found within the scanned directory.
        return false;
    }

    public static byte[] read(RandomAccessFile in, long offset, int length, int xor) throws IOException {
        byte[] b = new byte[length];
        in.seek(offset);
        in.readFully(b);
        for (int i = 0; i < length; i++) {
            b[i] ^= xor;
        }
        return b;
    }

    /** A coordinate in map units (three bytes, little endian, signed) of 360 / 2^24 degrees. */
    public static double degrees(byte[] b, int at) {
        // The top byte is not masked, so its sign carries: bytes 00 00 80 give -8388608 units,
        // -180 degrees, and 00 00 40 give 90 degrees.
        int units = (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | b[at + 2] << 16;
        return units * 360.0 / (1 << 24);
    }
}
