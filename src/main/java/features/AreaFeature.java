package features;

import java.util.List;

import geo.GeoCoord;
import geo.KeyValuePair;

/**
 * A line or area of vector map data: its drawing layer, its tags and its coordinate rings.
 */
public class AreaFeature {
    public final byte layer;
    public final List<KeyValuePair> tags;
    /** The outer ring first, then any inner rings. */
    public final GeoCoord[][] coordinates;
    /** Where the label goes, or null for the renderer's choice. */
    public final GeoCoord labelPosition;

    public AreaFeature(byte layer, List<KeyValuePair> tags, GeoCoord[][] coordinates, GeoCoord labelPosition) {
        this.layer = layer;
        this.tags = tags;
        this.coordinates = coordinates;
        this.labelPosition = labelPosition;
    }
}
