/*
 * Reads an MBTiles metadata table from a cursor into one MbTilesMetadata, checked against a chosen
 * specification version. parse first gathers every name/value row into a map keyed by the trimmed,
 * lower-cased name. It then fails with MetadataException when a row that the version requires is
 * missing. Finally it copies the known rows over the field defaults and parses bounds and zoom
 * levels as numbers.
 */
package mbtiles;

import android.database.Cursor;

import java.util.HashMap;

/**
 * The metadata table of an MBTiles file (name/value rows) read for one version of the MBTiles
 * specification. Each version names the rows it requires; rows that are absent get the
 * specification's defaults (type baselayer, format png, empty description and attribution).
 */
public class MbTilesMetadata {

    public String name;
    public String type = "baselayer";
    public String version;
    public String description = "";
    public String format = "png";
    public String attribution = "";
    /** left, bottom, right, top in degrees, or null when the file gives none. */
    public double[] bounds;
    /**
     * -1 marks a zoom level the file does not give; parse changes it only when a minzoom or
     * maxzoom row is present.
     */
    public int minZoom = -1;
    public int maxZoom = -1;

    public static class MetadataException extends Exception {
        public MetadataException(String message) {
            super(message);
        }
    }

    public static class MetadataVersion {
        public final String name;
        public final String[] required;

        MetadataVersion(String name, String... required) {
            this.name = name;
            this.required = required;
        }
    }

    /**
     * The versions differ only in their required rows: 1.0 needs name, 1.1 adds format, and 1.2
     * adds bounds.
     */
    public static class MetadataVersionConstants {
        public static final MetadataVersion VERSION_1_0 = new MetadataVersion("1.0", "name");
        public static final MetadataVersion VERSION_1_1 = new MetadataVersion("1.1", "name", "format");
        public static final MetadataVersion VERSION_1_2 = new MetadataVersion("1.2", "name", "format", "bounds");
    }

    public static MbTilesMetadata parse(Cursor cursor, int nameColumn, int valueColumn, MetadataVersion version)
            throws MetadataException {
        HashMap<String, String> rows = new HashMap<>();
        // Reads every remaining row. Rows with a null name are dropped, and a later row with the
        // same normalised name replaces an earlier one, so " Name " and "name" collide.
        while (cursor.moveToNext()) {
            String key = cursor.getString(nameColumn);
            if (key != null) {
                rows.put(key.trim().toLowerCase(), cursor.getString(valueColumn));
            }
        }
        // A row that is present but has a null value counts as absent here, because get returns
        // null in both cases.
        for (String key : version.required) {
            if (rows.get(key) == null) {
                throw new MetadataException("MBTiles " + version.name + " metadata lacks " + key);
            }
        }
        MbTilesMetadata m = new MbTilesMetadata();
        m.name = rows.containsKey("name") ? rows.get("name") : "";
        m.version = rows.get("version");
        if (rows.get("type") != null) {
            m.type = rows.get("type");
        }
        if (rows.get("description") != null) {
            m.description = rows.get("description");
        }
        if (rows.get("format") != null) {
            m.format = rows.get("format");
        }
        if (rows.get("attribution") != null) {
            m.attribution = rows.get("attribution");
        }
        try {
            if (rows.get("bounds") != null) {
                String[] parts = rows.get("bounds").split(",");
                // A bounds value such as "-10, 40, 5, 55" splits into four parts and is kept,
                // while three or five parts fail. This MetadataException is not caught by the
                // NumberFormatException handler below, so it reaches the caller unchanged.
                if (parts.length != 4) {
                    throw new MetadataException("bounds need four values: " + rows.get("bounds"));
                }
                m.bounds = new double[4];
                for (int i = 0; i < 4; i++) {
                    m.bounds[i] = Double.parseDouble(parts[i].trim());
                }
            }
            if (rows.get("minzoom") != null) {
                m.minZoom = Integer.parseInt(rows.get("minzoom").trim());
            }
            if (rows.get("maxzoom") != null) {
                m.maxZoom = Integer.parseInt(rows.get("maxzoom").trim());
            }
        } catch (NumberFormatException e) {
            throw new MetadataException("bad number in metadata: " + e.getMessage());
        }
        return m;
    }
}
