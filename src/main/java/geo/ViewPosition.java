package geo;

/** Centre and zoom level of a map view. */
public class ViewPosition extends TileRef {

    public ViewPosition(GeoCoord center, byte zoomLevel) {
        super(center, zoomLevel);
    }
}
