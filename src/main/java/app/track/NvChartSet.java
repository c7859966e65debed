/*
 * Plain record of a chart set, with public mutable fields and a content URI naming the collection.
 */
package app.track;

import android.net.Uri;

public class NvChartSet 
{
	public static final Uri CONTENT_URI = Uri.parse("content://de.example.synovia.sailtimer/nvchartsets");

	public String name;
	public int type;
	public long time;
	/**
	 * Starts at -1; neither constructor sets it.
	 */
	public long rowId = -1;
	public String callsign;
	public int grp;
	
	public NvChartSet(String name, int type, long time, String callsign, int grp)
	{
		this.name = name;
		this.type = type;
		this.time = time;
		this.callsign = callsign;
		this.grp = grp;
	}
	
	public NvChartSet() { }
}
