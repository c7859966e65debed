package mapreader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import datastore.MapDataStore;
import geo.BoundingBox;
import geo.GeoCoord;
import geo.TileCoord;
import geo2.StringTokens;
import mapinfo.MapFileInfo;

/**
 * Stand-in for the vector map renderer's reader of .map files (the binary format of OpenStreetMap
 * vector maps). It reads the header: bounds, tile size, start position and zoom, languages. The
 * way and point data of the tiles is not decoded, so a tile holds no features and is drawn plain.
 */
public class MapDataReader extends MapDataStore {
    public static final String MAGIC = "mapsforge binary OSM";

    /** The header as read. */
    public static class Header {
        public final MapFileInfo info = new MapFileInfo();
    }

    public final Header header = new Header();
    public InputStream input;

    public MapDataReader(File file, String language) throws FileNotFoundException {
        this(new FileInputStream(file), language);
    }

    public MapDataReader(FileInputStream in, String language) {
        this((InputStream) in, language);
    }

    /** Throws IllegalArgumentException for a stream that holds no map header. */
    public MapDataReader(InputStream in, String language) {
        this.input = in;
        this.preferredLanguage = language;
        try {
            readHeader(new DataInputStream(in));
        } catch (IOException | RuntimeException e) {
            dispose();
            throw new IllegalArgumentException("not a readable map file: " + e.getMessage(), e);
        }
    }

    public void readHeader(DataInputStream in) throws IOException {
        byte[] magic = new byte[MAGIC.length()];
        in.readFully(magic);
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IOException("not a map file");
        }
        MapFileInfo info = header.info;
        in.readInt(); // header size
        info.fileVersion = in.readInt();
        in.readLong(); // file size
        in.readLong(); // date of creation
        int minLat = in.readInt(), minLon = in.readInt(), maxLat = in.readInt(), maxLon = in.readInt();
        info.boundingBox = new BoundingBox(minLat / 1E6, minLon / 1E6, maxLat / 1E6, maxLon / 1E6);
        info.tileSize = in.readUnsignedShort();
        readString(in); // projection
        int flags = in.readUnsignedByte();
        if ((flags & 0x40) != 0) {
            int lat = in.readInt(), lon = in.readInt();
            info.startPosition = new GeoCoord(lat / 1E6, lon / 1E6);
        }
        if ((flags & 0x20) != 0) {
            info.startZoomLevel = in.readByte();
        }
        if ((flags & 0x10) != 0) {
            info.languagesPreference = readString(in);
        }
        if ((flags & 0x08) != 0) {
            info.comment = readString(in);
        }
    }

    /** A string: its length as a variable-length unsigned number, then UTF-8. */
    public static String readString(DataInputStream in) throws IOException {
        int length = 0;
        int shift = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            length |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The languages the map holds names in, or null. */
    public String[] getMapLanguages() {
        String languages = header.info.languagesPreference;
        return languages == null || languages.isEmpty() ? null : languages.split(",");
    }

    @Override
    public BoundingBox getBounds() {
        return header.info.boundingBox;
    }

    @Override
    public void dispose() {
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public long getValidity(TileCoord tileCoord) {
        return 0;
    }

    @Override
    public StringTokens queryFeatures(TileCoord tileCoord) {
        return new StringTokens();
    }

    @Override
    public GeoCoord getCoverage() {
        GeoCoord start = header.info.startPosition;
        return start != null ? start : getBounds().getCenterPoint();
    }

    @Override
    public Byte getZoomLevel() {
        byte zoom = header.info.startZoomLevel;
        return zoom >= 0 ? zoom : null;
    }

    @Override
    public boolean supportsTile(TileCoord tileCoord) {
        return tileCoord.getBoundingBox().intersects(getBounds());
    }
}
