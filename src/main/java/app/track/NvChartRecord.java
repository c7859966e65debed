/*
 * Plain record for a chart entry with its name, path, type and URL, plus the content URI of the
 * nvcharts collection.
 */
package app.track;

import android.net.Uri;

public class NvChartRecord {
	public static final Uri CONTENT_URI = Uri.parse("content://de.example.synovia.sailtimer" + "/nvcharts");
	
	/**
	 * Stays -1 unless it is set explicitly, since neither constructor assigns it.
	 */
	public long id = -1;
	public String name;
	public String path;
	public String type;
	public String url;
	
	public NvChartRecord() {
	}

	public NvChartRecord(String name, String path, String type, String url) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.url = url;
	}
}
