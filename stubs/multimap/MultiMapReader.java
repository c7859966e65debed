/*
 * Joins map stores: bounds grow to cover each added reader, start position and zoom come from the
 * last reader added with its flag set, and a tile gets the merged features of every covering
 * reader.
 */
package multimap;

import java.util.ArrayList;
import java.util.List;

import datastore.MapDataStore;
import geo.BoundingBox;
import geo.GeoCoord;
import geo.TileCoord;
import geo2.StringTokens;

/**
 * Stand-in for the vector map renderer's store over several maps: their bounds joined, the
 * features of every map that covers a tile.
 */
public class MultiMapReader extends MapDataStore {
    public final int mergePolicy;
    public final List<MapDataStore> readers = new ArrayList<>();
    public BoundingBox bounds;
    public GeoCoord startPosition;
    public Byte startZoomLevel;

    public MultiMapReader(int mergePolicy) {
        this.mergePolicy = mergePolicy;
    }

    public void addReader(MapDataStore reader, boolean useStartZoomLevel, boolean useStartPosition) {
        readers.add(reader);
        BoundingBox b = reader.getBounds();
        bounds = bounds == null ? b : new BoundingBox(Math.min(bounds.minLatitude, b.minLatitude),
                Math.min(bounds.minLongitude, b.minLongitude), Math.max(bounds.maxLatitude, b.maxLatitude),
                Math.max(bounds.maxLongitude, b.maxLongitude));
        if (useStartPosition) {
            startPosition = reader.getCoverage();
        }
        if (useStartZoomLevel) {
            startZoomLevel = reader.getZoomLevel();
        }
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public void dispose() {
        for (MapDataStore reader : readers) {
            reader.dispose();
        }
    }

    @Override
    public long getValidity(TileCoord tileCoord) {
        return 0;
    }

    @Override
    public StringTokens queryFeatures(TileCoord tileCoord) {
        StringTokens features = new StringTokens();
        for (MapDataStore reader : readers) {
            if (reader.supportsTile(tileCoord)) {
                features.merge(reader.queryFeatures(tileCoord), true);
            }
        }
        return features;
    }

    @Override
    public GeoCoord getCoverage() {
        return startPosition != null ? startPosition : bounds == null ? null : bounds.getCenterPoint();
    }

    @Override
    public Byte getZoomLevel() {
        return startZoomLevel;
    }

    @Override
    public boolean supportsTile(TileCoord tileCoord) {
        for (MapDataStore reader : readers) {
            if (reader.supportsTile(tileCoord)) {
                return true;
            }
        }
        return false;
    }
}
