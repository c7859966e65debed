/*
 * Plain holder for a stored message record; id defaults to -1.
 */
package app.track;

public class WaypointRecord {
	public long id = -1;
	public long timestamp;
	public int type;
	public String phone;
	public String message;
}
