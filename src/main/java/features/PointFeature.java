package features;

import java.util.List;

import geo.GeoCoord;
import geo.KeyValuePair;

/**
 * A point of vector map data: its drawing layer, its tags and its position.
 */
public class PointFeature {
    public final byte layer;
    public final List<KeyValuePair> tags;
    public final GeoCoord position;

    public PointFeature(byte layer, List<KeyValuePair> tags, GeoCoord position) {
        this.layer = layer;
        this.tags = tags;
        this.position = position;
    }
}
