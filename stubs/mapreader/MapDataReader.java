package mapreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.reader.MapFile;

import datastore.MapDataStore;
import features.AreaFeature;
import features.PointFeature;
import geo.BoundingBox;
import geo.GeoCoord;
import geo.KeyValuePair;
import geo.TileCoord;
import geo2.StringTokens;
import mapinfo.MapFileInfo;

/**
 * Stand-in for the vector map renderer's reader of .map files (the binary format of OpenStreetMap
 * vector maps). It hands the file to the format's served reader (mapsforge-map-reader), which
 * decodes the header (bounds, tile size, start position and zoom, languages, comment) and the
 * ways and points of interest of a tile; they are handed on as the renderer's areas and points.
 */
public class MapDataReader extends MapDataStore {

    /** The header as read. */
    public static class Header {
        public final MapFileInfo info = new MapFileInfo();
    }

    public final Header header = new Header();
    public final MapFile mapFile;

    public MapDataReader(File file, String language) throws FileNotFoundException {
        this(new FileInputStream(file), language);
    }

    /** Throws IllegalArgumentException for a stream that holds no readable map. */
    public MapDataReader(FileInputStream in, String language) {
        this.preferredLanguage = language;
        try {
            mapFile = new MapFile(in, language);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a readable map file: " + e.getMessage(), e);
        }
        org.mapsforge.map.reader.header.MapFileInfo read = mapFile.getMapFileInfo();
        MapFileInfo info = header.info;
        info.fileVersion = read.fileVersion;
        info.boundingBox = new BoundingBox(read.boundingBox.minLatitude, read.boundingBox.minLongitude,
                read.boundingBox.maxLatitude, read.boundingBox.maxLongitude);
        info.tileSize = read.tilePixelSize;
        if (read.startPosition != null) {
            info.startPosition = coord(read.startPosition);
        }
        if (read.startZoomLevel != null) {
            info.startZoomLevel = read.startZoomLevel;
        }
        info.languagesPreference = read.languagesPreference;
        if (read.comment != null) {
            info.comment = read.comment;
        }
    }

    /** The languages the map holds names in, or null. */
    public String[] getMapLanguages() {
        return mapFile.getMapLanguages();
    }

    @Override
    public BoundingBox getBounds() {
        return header.info.boundingBox;
    }

    @Override
    public void dispose() {
        mapFile.close();
    }

    @Override
    public long getValidity(TileCoord tileCoord) {
        return 0;
    }

    /** The ways of the tile as areas (items of separator), its points of interest as points (items). */
    @Override
    public StringTokens queryFeatures(TileCoord tileCoord) {
        StringTokens features = new StringTokens();
        MapReadResult read = mapFile.readMapData(new Tile(tileCoord.tileX, tileCoord.tileY, tileCoord.zoomLevel, tileCoord.tileSize));
        if (read == null) {
            return features;
        }
        for (Way way : read.ways) {
            GeoCoord[][] rings = new GeoCoord[way.latLongs.length][];
            for (int i = 0; i < rings.length; i++) {
                rings[i] = new GeoCoord[way.latLongs[i].length];
                for (int j = 0; j < rings[i].length; j++) {
                    rings[i][j] = coord(way.latLongs[i][j]);
                }
            }
            ((List<AreaFeature>) features.separator).add(new AreaFeature(way.layer, tags(way.tags), rings,
                    way.labelPosition != null ? coord(way.labelPosition) : null));
        }
        for (PointOfInterest poi : read.pois) {
            ((List<PointFeature>) features.items).add(new PointFeature(poi.layer, tags(poi.tags), coord(poi.position)));
        }
        return features;
    }

    public static GeoCoord coord(LatLong latLong) {
        return new GeoCoord(latLong.latitude, latLong.longitude);
    }

    public static List<KeyValuePair> tags(List<Tag> tags) {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (Tag tag : tags) {
            pairs.add(new KeyValuePair(tag.key, tag.value));
        }
        return pairs;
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
