package geo;

/** Map centre and zoom level. */
public class TileRef {

    public final GeoCoord center;
    public final byte zoomLevel;

    public TileRef(GeoCoord center, byte zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }
}
