package map.bitmap;

/**
 * Links a lat/lon point to a bitmap column and row; scale starts at 1.0.
 */
public class MapPosition {
	// Lat/Lon position on map
	public double latitude;
	public double longitude;


	// Bitmap position and size
	public int column;
	public int row;
	public double scale = 1.0d;
}
