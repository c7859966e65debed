/*
 * Holds a chart file's name and size, along with the content URI of the nvchartfiles collection.
 */
package app.track;

import android.net.Uri;

public class NvChartFileRecord {
	public static final Uri CONTENT_URI = Uri.parse("content://de.example.synovia.sailtimer" + "/nvchartfiles");
	
	public String name;
	public int size;
	
	public NvChartFileRecord(String name, int size) {
		this.name = name;
		this.size = size;
	}
}
