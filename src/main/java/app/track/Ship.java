package app.track;

/**
 * One row of the AIS ship cache (table ships): the static data that AisManager keeps by MMSI.
 */
public class Ship {
	public String mmsi = "";
	public String name = "";
	public String callsign = "";
	public int type = 0;
	public int length = 0;
	public int width = 0;
	public int grp = 0;
	public long time = 0;
}
