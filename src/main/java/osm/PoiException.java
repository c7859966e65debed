package osm;

/***
 * Exception class for POI issues
 */
public class PoiException extends Exception {
	
}
