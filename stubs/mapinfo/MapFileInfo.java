package mapinfo;

import geo.BoundingBox;
import geo.GeoCoord;

/**
 * Stand-in for the vector map renderer's map file info: what the header of a .map file says.
 */
public class MapFileInfo {
    public BoundingBox boundingBox;
    /** null when the file names none */
    public GeoCoord startPosition;
    /** -1 when the file names none */
    public byte startZoomLevel = -1;
    /** comma separated, null when the file names none */
    public String languagesPreference;
    /** the map's comment (its source or copyright), empty when the file names none */
    public String comment = "";
    public int fileVersion;
    public int tileSize;
}
